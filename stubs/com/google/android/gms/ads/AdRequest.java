// A stand-in for Google Mobile Ads (which no package registry serves): it serves no ad.
package com.google.android.gms.ads;

/**
 * An ad request that carries nothing.
 */
public class AdRequest {

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
