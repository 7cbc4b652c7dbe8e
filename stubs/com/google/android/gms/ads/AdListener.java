/*
 * Stand-in for the AdMob SDK (no ad network can be reached here): the listener an interstitial
 * reports its load to.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
