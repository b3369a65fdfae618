/*
 * Shows a full-screen splash while an interstitial ad loads, then moves on to MainActivity. If the
 * ad loads, it is shown LOAD_DELAY milliseconds later and the splash finishes; onAdClosed then
 * opens MainActivity. If loading fails, MainActivity opens at once.
 */
package com.garsalor.torrent2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class SplashActivity extends AppCompatActivity {
	
	/**
	 * Milliseconds between the ad finishing loading and being shown.
	 */
	private static final int LOAD_DELAY = 1500;
	
	private InterstitialAd mInterstitialAd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

		MobileAds.initialize(this, getString(R.string.admob_id));
		
        //Hide title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_splash);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.admob_int));
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                /* Show the interstitial after a short delay */
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // Checked again after the delay; if the ad is no longer loaded, this
                        // runnable does nothing.
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                            finish();
                        }
                    }
                }, LOAD_DELAY);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e("STELLINA", "AD error: " + errorCode);
                openMain();
            }

            @Override
            public void onAdOpened() {
                Log.w("STELLINA", "AD opened!");
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
                Log.d("STELLINA", "Ad closed!");
                openMain();
            }
        });
	}
	
	
	/**
	 * finish() only marks this activity to close, so starting MainActivity right after it still
	 * works.
	 */
	private void openMain() {
		finish();
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);		
	}	
}
