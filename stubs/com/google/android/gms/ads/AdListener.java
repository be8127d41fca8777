// Stand-in for Google Mobile Ads' AdListener (not served here): the callbacks the app overrides;
// InterstitialAd never calls them, since no ad loads here.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
