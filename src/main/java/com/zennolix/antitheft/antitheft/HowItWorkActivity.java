/*
 * An onboarding screen that pages through SlidesAdapter slides, with a row of six dot indicators
 * rebuilt on every page change and a finish button shown only on the last slide. When it is opened
 * it records in preferences that the guide has been seen. An interstitial is created and loaded in
 * onCreate, and loadInterstitialAd then only attaches the listener that asks for a new ad after
 * one closes or fails. Back-press and the finish button both show the interstitial if it is loaded
 * and then leave the screen. A banner ad is loaded as well.
 */
package com.zennolix.antitheft.antitheft;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.zennolix.antitheft.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class HowItWorkActivity extends AppCompatActivity {
    private ViewPager viewPager;
    private LinearLayout dotsLayout;
    /**
     * Recreated by each updateDots call, and its length of 6 also tells onPageSelected which index
     * is the last slide, so the pager's page count and the dot count have to agree.
     */
    private TextView[] dots;
    private SlidesAdapter pagerAdapter;
    private Button finishButton;
    private InterstitialAd interstitialAd;
    private SharedPreferences prefs;

    /**
     * Attached only after updateDots(0) has run in onCreate, so dots is never null when a page is
     * selected.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            updateDots(position);

            // With six dots, position 5 shows and enables the button, and positions 0 to 4 hide
            // and disable it, so a hidden button also cannot be clicked.
            if (position == dots.length - 1) {
                // show done button if at last slide
                finishButton.setVisibility(View.VISIBLE);
                finishButton.setEnabled(true);
            } else {
                finishButton.setVisibility(View.INVISIBLE);
                finishButton.setEnabled(false);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private void updateDots(int currentSlide) {

        // All old dots are removed before the six new ones are added, so the row does not grow
        // with each page change.
        dots = new TextView[6];
        dotsLayout.removeAllViews();

        // inflate and set styles for dots in the dotsLayout
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            // The numeric HTML entity renders as a bullet character.
            dots[i].setText(Html.fromHtml("&#8226"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(getResources().getColor(R.color.gray));
            dotsLayout.addView(dots[i]);
        }

        // set the current selected slide indicator to white color
        if (dots.length > 0)
            dots[currentSlide].setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    public void onBackPressed() {
        if(interstitialAd != null){
            if (interstitialAd.isLoaded())
                interstitialAd.show();
        }
        super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_it_work);


        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // The ad is created and its first request made here, and loadInterstitialAd only adds the
        // reload listener afterwards.
        interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/2222222222");
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        loadInterstitialAd();

        //adview admob
        AdView mAdView = findViewById(R.id.adView);
        mAdView.loadAd(new AdRequest.Builder().build());

        // mark the guide as seen
        prefs = getSharedPreferences("AntiTheftProBySam", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("seenHIW", true);
        editor.apply();

        viewPager = findViewById(R.id.view_pager);
        dotsLayout = findViewById(R.id.dots_layout);
        finishButton = findViewById(R.id.finish_slide_btn);

        // finish onboarding
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ad is shown only if it is ready, and finish runs either way, so the screen
                // closes behind the ad.
                if(interstitialAd != null){
                    if (interstitialAd.isLoaded())
                        interstitialAd.show();
                }
                finish();
            }
        });

        // init slides adapter
        pagerAdapter = new SlidesAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // The first page's dots are drawn here directly, because the listener below only reacts to
        // later page selections.
        updateDots(0);
        viewPager.addOnPageChangeListener(pageChangeListener);




    }

    /**
     * Attaches only the reload listener; the ad itself and its first request are made in onCreate.
     */
    public void loadInterstitialAd(){
        interstitialAd.setAdListener(new AdListener(){

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClosed() {
                // Each close requests a new ad so the next back press or finish can show one.
                interstitialAd.loadAd(new AdRequest.Builder().build());

            }

            @Override
            public void onAdLeftApplication() {
            }
        });
    }
}
