package com.midetor.midetorApp.ui.view.kotlin.payment

import com.google.android.gms.ads.AdListener

internal class TapAdListener(private val credit: EarnFreeCredit) : AdListener() {
    override fun onAdLoaded() {
        // Set to true once an ad is ready; onAdClosed sets it back to false.
        credit.initAd = true
    }

    override fun onAdOpened() {


    }

    override fun onAdLeftApplication() {


    }

    override fun onAdClosed() {

        // Cleared on close so the next ad must load before initAd is true again.
        credit.initAd = false
        if (credit.callApiFlag == "tap") {
            credit.addClick("-1", "tap") { credit.getCloseAdd { } }
        } else {
            // Any other close only refreshes the coin count; a tap refreshes it once its click is counted.
            credit.getCloseAdd { }
        }

    }

    override fun onAdFailedToLoad(errorCode: Int) {
        System.out.println("InterstitialAd error:$errorCode")

    }
}
