// Stand-in for the Google consent SDK (com.google.ads.consent), which no registry here serves.
// It reaches no server: it keeps the status the app sets and reports the location as unknown.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
