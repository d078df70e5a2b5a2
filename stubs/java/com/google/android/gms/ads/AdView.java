/*
 * Stand-in for the ad service's banner view, which is not rebuilt here: a plain view that a layout
 * inflates. It loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Would load an ad for the request; there is no ad service here. */
    public void loadAd(AdRequest request) {
    }
}
