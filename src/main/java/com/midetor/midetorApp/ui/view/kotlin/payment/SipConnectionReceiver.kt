/*
 * Reacts to a broadcast by reading the account status, status code and online flag from
 * GlobalClass, then updating the EarnFreeCredit screen it was built with. The status string
 * chooses the action: a success resets count, "SipConnecting" restarts the SIP service, and
 * failures show a network error toast, some of them gated by count. Every call then initializes
 * the ads SDK again and loads a new rewarded ad and two interstitial ads into that screen's
 * fields.
 */
package com.midetor.midetorApp.ui.view.kotlin.payment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.midetor.midetorApp.R
import com.midetor.midetorApp.api.GlobalClass
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds

/**
 * Holds the EarnFreeCredit instance whose count, connecting flag, SIP service and ad fields each
 * broadcast updates.
 */
class SipConnectionReceiver(private val earnFreeCredit: EarnFreeCredit) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val gc = GlobalClass.getInstance()
        val accountStatus = gc.accountStatus
        val statusCode = gc.accountStatusCode
        val isOnline = gc.isOnline

        println("Broadcast calling:::::")
        println("Dialpad onRecive : $accountStatus Code : $statusCode isOnline : $isOnline")

        // Online and offline use different branch sets; offline has no "YES" branch, so a "YES"
        // status while offline only reloads the ads.
        if (isOnline) {

            // A null or empty status skips all status handling but still falls through to the ad
            // loading below.
            if (!accountStatus.isNullOrEmpty()) {
                if (accountStatus == "YES") {

                    // For "YES", only code 200 counts as success and resets count; any other code,
                    // e.g. 500, shows the toast on every broadcast, with no count gate.
                    if (statusCode == 200) {
                        earnFreeCredit.count = 0
                    } else
                        Toast.makeText(
                            earnFreeCredit.applicationContext,
                            earnFreeCredit.resources.getString(R.string.err_network),
                            Toast.LENGTH_SHORT
                        ).show()

                } else if (accountStatus == "NO") {

                    // For "NO", code 0 is the failure case and shows the toast; any non-zero code,
                    // such as 200 or 404, resets count.
                    if (statusCode == 0) {
                        Toast.makeText(
                            earnFreeCredit.applicationContext,
                            earnFreeCredit.resources.getString(R.string.err_network),
                            Toast.LENGTH_SHORT
                        ).show()

                    } else {
                        earnFreeCredit.count = 0
                    }
                } else if (accountStatus == "SipConnecting") {
                    // The flag is set before the restart so startSipService is passed true; count
                    // is reset only for code 200, but the restart happens for any code.
                    earnFreeCredit.isconnecting = true
                    println("Test : onrecive Sip conneecting..." + earnFreeCredit.isconnecting)
                    earnFreeCredit.stopSipService()
                    earnFreeCredit.startSipService(earnFreeCredit.isconnecting)
                    if (statusCode == 200) {
                        earnFreeCredit.count = 0
                        println("App is Ready :App is Ready 3")
                    }

                } else if (accountStatus == "SipDisconnecting") {
                    // count works as a one-shot gate: at 0 the toast shows and count becomes 1, so
                    // later broadcasts stay silent until a success path sets it back to 0.
                    if (earnFreeCredit.count == 0) {
                        earnFreeCredit.count = earnFreeCredit.count + 1
                        Toast.makeText(
                            earnFreeCredit.applicationContext,
                            earnFreeCredit.resources.getString(R.string.err_network),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                }
            }
        } else {
            if (!accountStatus.isNullOrEmpty()) {
                // Offline, a connecting status restarts the service with false and resets count
                // whatever the status code is.
                if (accountStatus == "SipConnecting") {
                    earnFreeCredit.stopSipService()
                    earnFreeCredit.startSipService(false)
                    earnFreeCredit.count = 0
                } else if (accountStatus == "SipDisconnecting") {
                    if (earnFreeCredit.count == 0) {
                        earnFreeCredit.count = earnFreeCredit.count + 1
                        Toast.makeText(
                            earnFreeCredit.applicationContext,
                            earnFreeCredit.resources.getString(R.string.err_network),
                            Toast.LENGTH_SHORT
                        ).show();
                    }
                } else if (accountStatus == "NO") {
                    // Offline "NO" uses the same one-shot gate as "SipDisconnecting", unlike the
                    // online "NO" branch, which checks the code.
                    if (earnFreeCredit.count == 0) {
                        earnFreeCredit.count = earnFreeCredit.count + 1
                        Toast.makeText(
                            earnFreeCredit.applicationContext,
                            earnFreeCredit.resources.getString(R.string.err_network),
                            Toast.LENGTH_SHORT
                        ).show();
                    }
                }
            }
        }



        // Runs on every broadcast, so each call initializes the SDK again and replaces the
        // rewarded ad and both interstitials with newly created, newly loaded objects.
        MobileAds.initialize(earnFreeCredit.ctx, earnFreeCredit.getString(R.string.admob_app_id))
        earnFreeCredit.mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(earnFreeCredit.ctx)
        earnFreeCredit.mRewardedVideoAd!!.loadAd(
            earnFreeCredit.getString(R.string.live_admob_reward_video),
            AdRequest.Builder().build()
        )


        MobileAds.initialize(earnFreeCredit.ctx, earnFreeCredit.getString(R.string.admob_app_id))
        earnFreeCredit.interstitialAd = InterstitialAd(earnFreeCredit.ctx);

        earnFreeCredit.interstitialAd!!.adUnitId =
            earnFreeCredit.getString(R.string.live_admob_interstitial)

        var adRequest = AdRequest.Builder().build()
        earnFreeCredit.interstitialAd!!.loadAd(adRequest)


        // A second interstitial with the same ad unit is kept in interstitialAd_tap, so each field
        // holds its own loaded ad.
        earnFreeCredit.interstitialAd_tap = InterstitialAd(earnFreeCredit.ctx);

        earnFreeCredit.interstitialAd_tap!!.adUnitId =
            earnFreeCredit.getString(R.string.live_admob_interstitial)
        val adRequest_tap = AdRequest.Builder().build()
        earnFreeCredit.interstitialAd_tap!!.loadAd(adRequest_tap)

        // Attached after loadAd; only onAdClosed acts, loading a new ad into the same field so one
        // is ready for the next show. The listener for interstitialAd below does the same.
        earnFreeCredit.interstitialAd_tap!!.adListener = object : AdListener() {
            override fun onAdLoaded() {
            }

            override fun onAdFailedToLoad(errorCode: Int) {

            }

            override fun onAdOpened() {

            }

            override fun onAdLeftApplication() {
            }

            override fun onAdClosed() {
                val adRequest_tap = AdRequest.Builder().build()
                earnFreeCredit.interstitialAd_tap!!.loadAd(adRequest_tap)

            }
        }

        earnFreeCredit.interstitialAd!!.adListener = object : AdListener() {
            override fun onAdLoaded() {
            }

            override fun onAdFailedToLoad(errorCode: Int) {

            }

            override fun onAdOpened() {

            }

            override fun onAdLeftApplication() {
            }

            override fun onAdClosed() {
                val adRequest = AdRequest.Builder().build()
                earnFreeCredit.interstitialAd!!.loadAd(adRequest)
            }
        }
    }

}
