/*
 * Activity where the user draws a new unlock pattern that PatternLockFAT later checks. Each
 * completed drawing is converted to a string and reveals the Save and Cancel buttons. Save writes
 * that string to Paper under "pattern_code", sets the isLockModeSet preference, shows an
 * interstitial ad if one is loaded and closes the screen. Cancel clears the drawing and hides both
 * buttons. A banner ad is loaded when the screen opens.
 */
package com.zennolix.antitheft.antitheft;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.zennolix.antitheft.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import io.paperdb.Paper;

import java.util.List;

public class SetPatternLock extends AppCompatActivity  {
    Button saveButton;
    Button cancelButton;
    PatternLockView patternLockView;
    TextView statusText;
    /**
     * String form of the last completed drawing; empty until the first drawing is finished.
     */
    String pattern = "";

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private InterstitialAd interstitialAd;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_pattern_lock);

        // Paper.init has to run before Paper.book() is used on save.
        Paper.init(this);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            final Context directBootContext = createDeviceProtectedStorageContext();
            prefs = directBootContext.getSharedPreferences("AntiTheftProBySam", Context.MODE_PRIVATE);

        }
        else
        {
            prefs = getSharedPreferences("AntiTheftProBySam", Context.MODE_PRIVATE);
        }
        // One editor is kept and reused by the save handler; apply writes in the background.
        prefsEditor = prefs.edit();

        saveButton = findViewById(R.id.saveBtn);
        cancelButton = findViewById(R.id.cancelBtn);
        patternLockView = findViewById(R.id.setPttView);
        statusText = findViewById(R.id.textView);

       patternLockView.addPatternLockListener(new PatternLockViewListener(){
            public void onStarted() {

            }
            public void onComplete(List<PatternLockView.Dot> pattern) {
                // Qualified with SetPatternLock.this because the parameter named pattern hides the
                // field.
                SetPatternLock.this.pattern = PatternLockUtils.patternToString(patternLockView, pattern);
                saveButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
            }

            public void onCleared() {
            }

            public void onProgress(List<PatternLockView.Dot> pattern) {
            }

        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replaces any earlier pattern under the key PatternLockFAT reads.
                Paper.book().write("pattern_code", pattern);
                Toast.makeText(getApplicationContext(),"Pattern save",Toast.LENGTH_SHORT).show();
                prefsEditor.putBoolean("isLockModeSet", true);
                prefsEditor.apply();
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
                // The activity closes after saving, whether or not an ad was shown.
                finish();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                patternLockView.clearPattern();
                // Hidden again until a new pattern is drawn, so the cancelled one can't be saved.
                saveButton.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
            }
        });
    }
}
