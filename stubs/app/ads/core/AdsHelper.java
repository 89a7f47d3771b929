package app.ads.core;

import android.app.Activity;

/**
 * Stand-in for the ads helper: pausing and resuming do nothing, and no interstitial is ever shown.
 */
public class AdsHelper {

    public static void pauseAds(Activity activity) {
    }

    public static void resumeAds(Activity activity) {
    }

    public static void showInterstitial() {
    }
}
