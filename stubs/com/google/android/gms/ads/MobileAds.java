// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK, old pre-v19 API; not served by Maven Central).
// No ad network: loads succeed at once (reported on the main looper after the call returns) and a shown
// rewarded video runs opened -> started -> rewarded -> closed. One RewardedVideoAd per app, as in the SDK.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class MobileAds {
    private static RewardedVideoAd rewardedVideoAd;

    public static void initialize(Context context, String applicationCode) {
    }

    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (rewardedVideoAd == null) {
            rewardedVideoAd = new RewardedVideo();
        }
        return rewardedVideoAd;
    }

    /** Runs r on the main looper, after the caller's current work returns. */
    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static class RewardedVideo implements RewardedVideoAd {
        private RewardedVideoAdListener listener;
        private boolean loaded;

        @Override
        public void loadAd(String adUnitId, AdRequest request) {
            loaded = true;
            post(() -> {
                if (listener != null) listener.onRewardedVideoAdLoaded();
            });
        }

        @Override
        public void show() {
            if (!loaded) return;
            loaded = false;
            post(() -> {
                if (listener == null) return;
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
                listener.onRewarded(new RewardItem() { });
                listener.onRewardedVideoAdClosed();
            });
        }

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
        }
    }
}
