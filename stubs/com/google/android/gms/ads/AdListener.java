// Stand-in for the Google Mobile Ads SDK, which no registry here serves: it serves no ads, so the
// stand-in calls no listener.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
