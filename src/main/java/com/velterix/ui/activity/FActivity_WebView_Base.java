/*
 * Shows or removes a banner ad in LL_AD each time the activity resumes. Licensing.isADEnable
 * decides, given the server list and the time since level_ts. level_ts is reset whenever an ad
 * sends the user out of the app. Subclasses get this simply by extending the class and supplying a
 * layout that contains LL_AD.
 */
package com.velterix.ui.activity;

import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.velterix.lib.Licensing;
import com.velterix.ui.FActivity_Base;

import java.util.Date;

import net.velterix.newsgroup.R;

public class FActivity_WebView_Base extends FActivity_Base {

    protected AdView adView;
	/**
	 * Epoch milliseconds of the last time an ad left the app. It starts at 0, so the first check
	 * passes the full current epoch time as the elapsed value.
	 */
	protected long level_ts = 0;

	@Override
	protected void onResume() {
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.LL_AD);
		if(Licensing.getInstance(this).isADEnable(myApp.List_Server,(new Date()).getTime() - level_ts)) {
            MobileAds.initialize(this, new OnInitializationCompleteListener() { @Override public void onInitializationComplete(InitializationStatus initializationStatus) { } });
			// The AdView is built and attached only once and then reused; later resumes only
			// request a new ad.
			if (adView == null){
                adView = new AdView(this);
                adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                adView.setAdSize(AdSize.BANNER);
                adView.setAdListener(new AdListener() {
					@Override
					public void onAdLeftApplication() {
						super.onAdLeftApplication();
						level_ts = (new Date()).getTime();
					}

					@Override
					public void onAdFailedToLoad(int errorLevel) {
						super.onAdFailedToLoad(errorLevel);
						// A failed load starts a new request straight away, with no delay or retry
						// limit.
						AdRequest adRequest = new AdRequest.Builder().build();
						adView.loadAd(adRequest);
					}
                });
                adContainer.addView(adView);
            }
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else if (adView != null) {
            adContainer.removeView(adView);
            adView.destroy();
            adView = null;
        }
		super.onResume();
	}
}
