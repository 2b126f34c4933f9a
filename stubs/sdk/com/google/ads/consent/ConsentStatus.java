// Stand-in for the consent SDK (com.google.ads.consent), which is not served here.
package com.google.ads.consent;

public enum ConsentStatus {
    PERSONALIZED,
    NON_PERSONALIZED,
    UNKNOWN
}
