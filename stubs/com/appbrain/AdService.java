// Stand-in for the AppBrain SDK (com.appbrain), which no registry here serves.
// There is no offer wall to open: the button keeps its label and a click opens nothing.
package com.appbrain;

import android.content.Context;
import android.view.View;

public class AdService {
    public String getOfferWallButtonLabel(Context context) {
        return "More free apps";
    }

    public void setOfferWallClickListener(Context context, View view) {
        view.setOnClickListener(null);
    }
}
