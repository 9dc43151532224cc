// Stand-in for the Google consent SDK (com.google.ads.consent), which no registry here serves.
// It reaches no server: it keeps the status the app sets and reports the location as unknown.
package com.google.ads.consent;

public class AdProvider {
    private final String name, privacyPolicyUrl;

    public AdProvider(String name, String privacyPolicyUrl) {
        this.name = name;
        this.privacyPolicyUrl = privacyPolicyUrl;
    }

    public String getName() { return name; }

    public String getPrivacyPolicyUrlString() { return privacyPolicyUrl; }
}
