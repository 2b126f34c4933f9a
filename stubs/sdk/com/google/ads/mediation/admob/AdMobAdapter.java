// Stand-in for the Google Mobile Ads SDK (play-services-ads), which is not served here.
package com.google.ads.mediation.admob;

/** Only a key for the AdMob extras of an ad request. */
public final class AdMobAdapter {
}
