package app.lifecycle.hooks;

import android.app.Activity;

/**
 * Stand-in for the ad SDK's lifecycle hooks: they do nothing.
 */
public class ActivityLifecycleHooks {

    public static void onActivityPaused(Activity activity) {
    }

    public static void onActivityResumed(Activity activity) {
    }
}
