// Stand-in for the Google Mobile Ads SDK, which is not rebuilt here.
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize BANNER = new AdSize(50);

	final int heightDp;

	private AdSize(int heightDp) {
		this.heightDp = heightDp;
	}
}
