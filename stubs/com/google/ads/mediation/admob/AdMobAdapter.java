// Stand-in for the AdMob mediation adapter class: only used as the key of the network extras bundle.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
