/*
 * Stand-in for the AdMob mediation adapter: the class under which AdMob's network extras are sent.
 */
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

public class AdMobAdapter implements MediationExtrasReceiver {
}
