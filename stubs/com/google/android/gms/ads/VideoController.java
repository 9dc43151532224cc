// Stand-in for AdMob (com.google.android.gms.ads), which no registry here serves.
// There is no ad server to reach: every load fails with a no-fill error.
package com.google.android.gms.ads;

public class VideoController {
    public boolean hasVideoContent() {
        return false;
    }
}
