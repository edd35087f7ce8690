/*
 * Main screen for arming five detectors, each a separate service: charger, headset, motion, pocket
 * and touch. Each card's click handler first requires a saved lock pattern (the isLockModeSet
 * preference), then starts or stops its service and calls refreshServiceStates.
 * refreshServiceStates colours a card red while its service runs, and green and white while it
 * does not. onStart reopens the pattern-lock screen while AlarmService runs and restarts any
 * service whose automatic switch is on, and onResume then repaints the cards. A detector whose
 * automatic switch is on cannot be stopped from here; its handler shows a toast instead.
 */
package com.zennolix.antitheft.antitheft;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zennolix.antitheft.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class AntiTheftMainActivity extends AppCompatActivity {


    LinearLayout touchLayout;
    LinearLayout chargerLayout;
    LinearLayout headsetLayout;
    LinearLayout motionLayout;
    LinearLayout pocketLayout;


    /**
     * Settings store opened in onCreate. onStart and the click handlers read it, so it must be
     * assigned before onStart runs.
     */
    private SharedPreferences prefs;

    private ImageView motionIcon, pocketIcon, chargerIcon, touchIcon, headsetIcon;
    public TextView motionTitle, pocketTitle, chargerTitle, touchTitle, headsetTitle;
    public TextView motionDesc, pocketDesc, chargerDesc, touchDesc, headsetDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anti_theft_main);

        // The how-it-works flag is read from the credential-protected store on every version,
        // unlike prefs below, which uses the device-protected store from N on.
        SharedPreferences mPrefs = getSharedPreferences("AntiTheftProBySam", MODE_PRIVATE);
        boolean seenHIW = mPrefs.getBoolean("seenHIW", false);
        if (!seenHIW) {
            Intent intent = new Intent(getApplicationContext(), HowItWorkActivity.class);
            startActivity(intent);
        }

        // The Mobile Ads SDK is initialised before the banner sends its first request.
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        //Admob
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        chargerLayout = findViewById(R.id.charger);
        headsetLayout = findViewById(R.id.headsetLayout);
        motionLayout = findViewById(R.id.motion);
        pocketLayout = findViewById(R.id.pocket);
        touchLayout = findViewById(R.id.touch);

        // The cards start 1000 px off-screen on alternating sides. animateLayouts moves each card
        // back by the opposite amount, so the charger card goes from -1000 to 0.
        chargerLayout.setTranslationX(-1000);
        headsetLayout.setTranslationX(1000);
        motionLayout.setTranslationX(-1000);
        pocketLayout.setTranslationX(-1000);
        touchLayout.setTranslationX(1000);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context directBootContext = createDeviceProtectedStorageContext();
            // Same device-protected store as AlarmService and ChargeService, so the switches set
            // here are the ones the services read.
            prefs = directBootContext.getSharedPreferences("AntiTheftProBySam", Context.MODE_PRIVATE);
        } else {
            prefs = getSharedPreferences("AntiTheftProBySam", MODE_PRIVATE);
        }

        chargerIcon = findViewById(R.id.chargerIVId);
        headsetIcon = findViewById(R.id.headsetIVId);
        motionIcon = findViewById(R.id.motionIVId);
        pocketIcon = findViewById(R.id.pocketIVId);
        touchIcon = findViewById(R.id.touchIVId);

        chargerTitle = findViewById(R.id.charger_title_tv);
        headsetTitle = findViewById(R.id.headset_title_tv);
        motionTitle = findViewById(R.id.motion_title_tv);
        pocketTitle = findViewById(R.id.pocket_title_tv);
        touchTitle = findViewById(R.id.touch_title_tv);

        chargerDesc = findViewById(R.id.charger_dsc_tv);
        headsetDesc = findViewById(R.id.headset_dsc_tv);
        pocketDesc = findViewById(R.id.pocket_dsc_tv);
        motionDesc = findViewById(R.id.motion_dsc_tv);
        touchDesc = findViewById(R.id.touch_dsc_tv);

        // Runs after every view lookup, because the animations use the card fields.
        animateLayouts();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repaints the cards each time the screen returns, since services may have started or
        // stopped meanwhile; for example, AlarmService stops some detectors when the alarm fires.
        refreshServiceStates();
    }

    @Override
    protected void onStart() {

        // While the alarm service runs, opening the app leads straight to the pattern-lock screen.
        if (isServiceRunning(AlarmService.class, getApplicationContext())) {
            Intent i = new Intent(getApplicationContext(), PatternLockFAT.class);
            startActivity(i);
        }

        // Each detector whose automatic switch is on and that is not already running is started
        // again, so an armed switch outlives the service being stopped or killed.
        if (prefs.getBoolean("switchAutoCharger", false) && !isServiceRunning(ChargeService.class, getApplicationContext())) {
            startService(new Intent(getApplicationContext(), ChargeService.class));
        }

        if (prefs.getBoolean("switchAutoHeadset", false) && !isServiceRunning(HeadsetService.class, getApplicationContext())) {
            startService(new Intent(getApplicationContext(), HeadsetService.class));
        }

        if (prefs.getBoolean("switchAutoPocket", false) && !isServiceRunning(PocketService.class, getApplicationContext())) {
            startService(new Intent(getApplicationContext(), PocketService.class));
        }

        if (prefs.getBoolean("switchAutoMotionPref", false) && !isServiceRunning(MotionService.class, getApplicationContext())) {
            startService(new Intent(getApplicationContext(), MotionService.class));
        }
        super.onStart();
    }

    /**
     * Static, so AlarmService can record the ringing state without an activity instance. It writes
     * to the same store the services read, and apply saves asynchronously.
     */
    public static void setAlarmRing(Context context, boolean value) {
        SharedPreferences prefs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context directBootContext = context.createDeviceProtectedStorageContext();
            prefs = directBootContext.getSharedPreferences("AntiTheftProBySam", MODE_PRIVATE);
        } else {
            prefs = context.getSharedPreferences("AntiTheftProBySam", MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("alarmRing", value);
        editor.apply();
    }

    public void refreshServiceStates() {
        // A running service gets a red icon and red text, a stopped one a green icon and white
        // text; the same pattern repeats for all five detectors.
        if (isServiceRunning(ChargeService.class, getApplicationContext())) {
            chargerIcon.setBackground(getResources().getDrawable(R.drawable.charger_red));
            chargerTitle.setTextColor(getResources().getColor(R.color.red));
            chargerDesc.setTextColor(getResources().getColor(R.color.red));
        } else {
            chargerIcon.setBackground(getResources().getDrawable(R.drawable.charger_green));
            chargerTitle.setTextColor(getResources().getColor(R.color.white));
            chargerDesc.setTextColor(getResources().getColor(R.color.white));
        }

        if (isServiceRunning(HeadsetService.class, getApplicationContext())) {
            headsetIcon.setBackground(getResources().getDrawable(R.drawable.headset_red));
            headsetTitle.setTextColor(getResources().getColor(R.color.red));
            headsetDesc.setTextColor(getResources().getColor(R.color.red));
        } else {
            headsetIcon.setBackground(getResources().getDrawable(R.drawable.headset_green));
            headsetTitle.setTextColor(getResources().getColor(R.color.white));
            headsetDesc.setTextColor(getResources().getColor(R.color.white));
        }

        if (isServiceRunning(MotionService.class, getApplicationContext())) {
            motionIcon.setBackground(getResources().getDrawable(R.drawable.motion_red));
            motionTitle.setTextColor(getResources().getColor(R.color.red));
            motionDesc.setTextColor(getResources().getColor(R.color.red));
        } else {
            motionIcon.setBackground(getResources().getDrawable(R.drawable.motion_green));
            motionTitle.setTextColor(getResources().getColor(R.color.white));
            motionDesc.setTextColor(getResources().getColor(R.color.white));
        }

        if (isServiceRunning(PocketService.class, getApplicationContext())) {
            pocketIcon.setBackground(getResources().getDrawable(R.drawable.pocket_red));
            pocketTitle.setTextColor(getResources().getColor(R.color.red));
            pocketDesc.setTextColor(getResources().getColor(R.color.red));
        } else {
            pocketIcon.setBackground(getResources().getDrawable(R.drawable.pocket_green));
            pocketTitle.setTextColor(getResources().getColor(R.color.white));
            pocketDesc.setTextColor(getResources().getColor(R.color.white));
        }

        if (isServiceRunning(GlobalTouchService.class, getApplicationContext())) {
            touchIcon.setBackground(getResources().getDrawable(R.drawable.touch_red));
            touchTitle.setTextColor(getResources().getColor(R.color.red));
            touchDesc.setTextColor(getResources().getColor(R.color.red));
        } else {
            touchIcon.setBackground(getResources().getDrawable(R.drawable.touch_green));
            touchTitle.setTextColor(getResources().getColor(R.color.white));
            touchDesc.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Matches by fully qualified class name over the running-service list; an empty list gives
     * false.
     */
    private boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        //noinspection ConstantConditions
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;// service is running
            }
        }
        return false;// service is not running
    }

    public void pocketClick(View view) {
        // Without a saved lock pattern no detector can be armed, and the dialog leads to
        // SetPatternLock instead.
        if (prefs.getBoolean("isLockModeSet", false)) {
            if (isServiceRunning(PocketService.class, getApplicationContext())) {
                // A detector with its automatic switch on is kept running, and the toast asks the
                // user to turn that switch off first.
                if (!prefs.getBoolean("switchAutoPocket", false)) {
                    stopService(new Intent(getApplicationContext(), PocketService.class));
                } else {
                    Toast.makeText(this, R.string.deactivate_automatic_Pocket_detection, Toast.LENGTH_LONG).show();
                }
            } else {
                startService(new Intent(getApplicationContext(), PocketService.class));
            }
            // Runs after both start and stop, so the card shows the new state.
            refreshServiceStates();
        } else {
            showLockModeDialog();
        }
    }

    public void touchClick(View view) {
        // Touch detection has no automatic switch, so once a pattern is set it is a plain toggle.
        if (prefs.getBoolean("isLockModeSet", false)) {
            if (isServiceRunning(GlobalTouchService.class, getApplicationContext())) {
                stopService(new Intent(getApplicationContext(), GlobalTouchService.class));
            } else {
                startService(new Intent(getApplicationContext(), GlobalTouchService.class));
            }
            refreshServiceStates();
        } else {
            showLockModeDialog();
        }
    }

    public void motionClick(View view){
        if (prefs.getBoolean("isLockModeSet", false)) {
            try {
                // Starting motion detection goes through showMotionDialog, whose OK button starts
                // the service and repaints the cards; only the stop branch repaints here.
                if (isServiceRunning(MotionService.class, getApplicationContext())) {
                    if (!prefs.getBoolean("switchAutoMotionPref", false)) {
                        stopService(new Intent(getApplicationContext(), MotionService.class));
                    } else {
                        Toast.makeText(this, R.string.Deactivate_automatic_motion_detection, Toast.LENGTH_LONG).show();
                    }
                    refreshServiceStates();
                } else {
                    showMotionDialog();
                }
            } catch (Exception e) {
                // Any exception while checking or stopping the service shows a short toast and is
                // logged.
                Toast.makeText(this, "Fatal Error!!!", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        } else {
            showLockModeDialog();
        }
    }

    public void chargerClick(View view){
        // Same rules as pocketClick, using the switchAutoCharger preference.
        if (prefs.getBoolean("isLockModeSet", false)) {
            if (isServiceRunning(ChargeService.class, getApplicationContext())) {
                if (!prefs.getBoolean("switchAutoCharger", false)) {
                    stopService(new Intent(getApplicationContext(), ChargeService.class));
                } else {
                    Toast.makeText(this, R.string.Deactivate_automatic_charger_detection, Toast.LENGTH_LONG).show();
                }
            } else {
                startService(new Intent(getApplicationContext(), ChargeService.class));
            }
            refreshServiceStates();
        } else {
            showLockModeDialog();
        }
    }

    public void headsetClick(View view){
        // Same rules as pocketClick, using the switchAutoHeadset preference.
        if (prefs.getBoolean("isLockModeSet", false)) {
            if (isServiceRunning(HeadsetService.class, getApplicationContext())) {
                if (!prefs.getBoolean("switchAutoHeadset", false)) {
                    stopService(new Intent(getApplicationContext(), HeadsetService.class));
                } else {
                    Toast.makeText(this, R.string.Deactivate_automatic_headset_detection, Toast.LENGTH_LONG).show();
                }
            } else {
                startService(new Intent(getApplicationContext(), HeadsetService.class));
            }
            refreshServiceStates();
        } else {
            showLockModeDialog();
        }
    }

    public void settingActivity(View view) {
        // Fades the tapped view from full to 70% opacity as touch feedback before opening
        // settings.
        AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.7F);
        view.startAnimation(buttonClick);
        openSettings();

    }

    /**
     * Cancel leaves motion detection stopped; only OK starts it.
     */
    private void showMotionDialog() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        mBuilder.setTitle(R.string.motion_dialog_title);
        mBuilder.setMessage(R.string.motion_dialog_msg);
        mBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startService(new Intent(getApplicationContext(), MotionService.class));
                refreshServiceStates();
            }
        });
        mBuilder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        mBuilder.create().show();
    }

    /**
     * Shown whenever a detector is tapped before a lock pattern exists; OK opens SetPatternLock,
     * and cancel does nothing.
     */
    private void showLockModeDialog() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        mBuilder.setTitle(getString(R.string.dialog_title));
        mBuilder.setMessage(getString(R.string.dialog_message));
        mBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openSetPatternLock();
            }
        });
        mBuilder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        mBuilder.create().show();
    }

    private void openSetPatternLock() {
        Intent intent = new Intent(getApplicationContext(), SetPatternLock.class);
        startActivity(intent);
    }

    private void openSettings() {
        startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
        // Settings slides in from the right; 0 means this screen plays no exit animation.
        overridePendingTransition(R.anim.slide_right_in, 0);
    }

    private void animateLayouts() {
        // Durations rise from 500 to 1100 ms, so the cards arrive one after another.
        chargerLayout.animate().translationXBy(1000F).setDuration(500);
        headsetLayout.animate().translationXBy(-1000F).setDuration(700);
        motionLayout.animate().translationXBy(1000F).setDuration(900);
        pocketLayout.animate().translationXBy(1000F).setDuration(1000);
        touchLayout.animate().translationXBy(-1000F).setDuration(1100);
    }
}
