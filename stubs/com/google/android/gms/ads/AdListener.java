// A stand-in for Google Mobile Ads (which no package registry serves): it serves no ad.
package com.google.android.gms.ads;

/**
 * Ad events. No ad is ever served, so the stand-in never calls these.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
