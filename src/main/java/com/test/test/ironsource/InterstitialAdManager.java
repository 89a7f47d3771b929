/*
 * Holds one shared instance implementing callback interface l and tracks a ready flag: h sets it;
 * a, d, i and k clear it; b and e leave it unchanged.
 */
package com.test.test.ironsource;

import a.b.d.g0;
import a.b.d.o1.c;
import a.b.d.r1.l;

import android.util.Log;

public class InterstitialAdManager implements l {
    private static final InterstitialAdManager INSTANCE = new InterstitialAdManager();
    private boolean adReady = false;
    private InterstitialAdManager() {

    }

    public static InterstitialAdManager getInstance() {
        return INSTANCE;
    }

    @Override
    public void h() {
        adReady = true;
    }

    @Override
    public void i() {

        adReady = false;
    }

    @Override
    public void a(c ironSourceError) {
        adReady = false;
        // a also logs its argument's string form at debug level.
        Log.d("Ironsrc", ironSourceError.toString());
    }

    @Override
    public void b(c ironSourceError) {

    }

    @Override
    public void d() {
        adReady = false;
    }

    @Override
    public void e() {

    }

    @Override
    public void k() {
        adReady = false;
    }

    /**
     * True only when the flag is set and g0.b() also returns true.
     */
    public boolean isAdAvailable(){
        return adReady && g0.b();
    }
}
