// Stand-in for Google's ads SDK (an ad service, which is not rebuilt here): initialising does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String appId) {
    }
}
