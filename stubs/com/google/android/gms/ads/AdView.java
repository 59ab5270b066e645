// Stand-in for the Mobile Ads SDK's AdView: an empty FrameLayout that never loads or shows an ad; it keeps
// the last AdRequest passed to loadAd so tests can look at it.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private String adUnitId;
    private AdSize adSize;
    private AdRequest lastAdRequest;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    /** Loads nothing; only remembers the request. */
    public void loadAd(AdRequest adRequest) {
        this.lastAdRequest = adRequest;
    }

    public AdRequest getLastAdRequest() {
        return lastAdRequest;
    }
}
