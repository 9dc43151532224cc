// Stand-in for AdMob (com.google.android.gms.ads), which no registry here serves.
// There is no ad server to reach: every load fails with a no-fill error.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
