// Stand-in for the Google Mobile Ads SDK, which is not rebuilt here. The stand-in AdView never
// calls these.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLeftApplication() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
