package a.b.d;

import android.app.Activity;

import a.b.d.r1.l;

/**
 * Stand-in for the interstitial ad SDK's entry point: it records nothing, loads nothing and never
 * has an ad ready.
 */
public class g0 {

    public enum a_2 {
        INTERSTITIAL
    }

    private static l listener;

    /** Initialises the SDK for the given activity and app key; the stand-in keeps nothing. */
    public static void a(Activity activity, String appKey, a_2... adUnits) {
    }

    /** Sets the interstitial listener. */
    public static void e(l interstitialListener) {
        listener = interstitialListener;
    }

    /** Whether an interstitial is ready: never, here. */
    public static boolean b() {
        return false;
    }

    /** Pauses the SDK with the activity. */
    public static void c(Activity activity) {
    }

    /** Resumes the SDK with the activity. */
    public static void d(Activity activity) {
    }
}
