// Stand-in for AdMob (com.google.android.gms.ads), which no registry here serves.
// There is no ad server to reach: every load fails with a no-fill error.
package com.google.ads.mediation.admob;

/** The key under which AdRequest keeps AdMob's own extras (npa, max_ad_content_rating). */
public class AdMobAdapter {
}
