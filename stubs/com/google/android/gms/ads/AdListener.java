// Stand-in for AdMob's AdListener (ads are not rebuilt; AdMob is not served).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
