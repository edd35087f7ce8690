// Stand-in for Google's ads SDK (an ad service, which is not rebuilt here): a request that carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
