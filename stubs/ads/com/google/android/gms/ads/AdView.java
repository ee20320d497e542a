// Stand-in for play-services-ads' AdView, which no registry here serves: ads are not rebuilt.
// It is a plain view that shows an "Ad" banner once loadAd is called.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void loadAd(AdRequest adRequest) {
        setTextColor(Color.DKGRAY);
        setText("Ad");
    }
}
