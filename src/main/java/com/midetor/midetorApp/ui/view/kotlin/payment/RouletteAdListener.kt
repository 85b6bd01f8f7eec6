/*
 * Sets credit.initAd when an ad loads and clears it when the ad closes, then picks the follow-up
 * calls by credit.callApiFlag; for "tap" and "wheel", getCloseAdd is passed as addClick's
 * completion callback.
 */
package com.midetor.midetorApp.ui.view.kotlin.payment

import com.google.android.gms.ads.AdListener

internal class RouletteAdListener(private val credit: EarnFreeCredit) : AdListener() {

    override fun onAdLoaded() {

        credit.initAd = true

    }

    override fun onAdOpened() {


    }

    override fun onAdLeftApplication() {


    }

    override fun onAdClosed() {

        credit.initAd = false
        if (credit.callApiFlag == "tap") {
            credit.addClick("-1", "tap") { credit.getCloseAdd { } }
        } else if (credit.callApiFlag == "wheel") {
            // insertCoin must be set before a wheel ad closes, because !! throws on null.
            credit.addClick(credit.insertCoin!!, "") { credit.getCloseAdd { } }
        } else if (credit.callApiFlag == "") {
            credit.getCloseAdd { }
        }

    }

    override fun onAdFailedToLoad(errorCode: Int) {
        System.out.println("InterstitialAd error:$errorCode")

    }
}
