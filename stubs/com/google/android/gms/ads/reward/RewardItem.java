// Stand-in for com.google.android.gms.ads.reward.RewardItem (Google Mobile Ads SDK; not served by Maven Central):
// the reward passed to onRewarded; the app reads nothing from it.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
