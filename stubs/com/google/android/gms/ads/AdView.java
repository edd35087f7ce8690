// Stand-in for Google's ads SDK (an ad service, which is not rebuilt here): an empty view that serves no ad and so takes no room.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This does nothing here, whereas the SDK requests and shows a banner.
     */
    public void loadAd(AdRequest request) {
    }
}
