// Stand-in for the Google Mobile Ads SDK (AdMob), which is not rebuilt here: the real one calls
// public ad servers. A request carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
