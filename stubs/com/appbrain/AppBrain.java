// Stand-in for the AppBrain SDK (com.appbrain), which no registry here serves.
// There is no offer wall to open: the button keeps its label and a click opens nothing.
package com.appbrain;

import android.content.Context;

public class AppBrain {
    private static final AdService ADS = new AdService();

    public static void init(Context context) {
    }

    public static AdService getAds() {
        return ADS;
    }
}
