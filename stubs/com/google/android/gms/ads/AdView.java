// Stand-in for the Google Mobile Ads SDK's banner: an empty view that layouts can hold. It shows
// no ad and needs no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty here; the SDK's loadAd fetches an ad.
     */
    public void loadAd(AdRequest request) {
    }
}
