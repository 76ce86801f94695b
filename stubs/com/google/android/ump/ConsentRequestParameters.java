package com.google.android.ump;

/** Stand-in for the consent SDK's request: the privacy-policy address and the flag it is sent with. */
public class ConsentRequestParameters {
    /**
     * The real parameters are built with a Builder and carry no privacy-policy address.
     */
    public final String privacyPolicyUrl;
    public final boolean tagForUnderAgeOfConsent;

    public ConsentRequestParameters(String privacyPolicyUrl, boolean tagForUnderAgeOfConsent) {
        this.privacyPolicyUrl = privacyPolicyUrl;
        this.tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
    }
}
