/*
 * Lets the user edit the alarm and detector settings in one shared preferences file, opened in
 * device-protected storage from API 24 on so it can be read before the first unlock. onCreate
 * fills each switch and number field from that file. Switches write back as soon as they change,
 * while the three number fields are written only in onPause. A picked audio document's URI is
 * stored as text for the alarm to play.
 */
package com.zennolix.antitheft.antitheft;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zennolix.antitheft.R;

/**
 * Sets the switches and values that the detectors and AlarmService read, in the same preferences
 * file they open. It is also FlashBlinker's Context: the blinker posts messageRunnable on handler
 * when it stops, and an error it recorded is shown.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Tags the audio picker's result so onActivityResult can tell it apart; a result with any
     * other code is ignored.
     */
    private static final int PICK_AUDIO_REQUEST_CODE = 1001;

    /**
     * Parallel by index: each switch writes the key beside it. Only the sound effect defaults to on.
     */
    private static final int[] SWITCH_IDS = new int[]{
            R.id.switchAutoCharger, R.id.switchAutoHeadset, R.id.switchAutoPocket,
            R.id.switchAutoMotionPref, R.id.switchSoundEffect, R.id.isFlash, R.id.isVibrate,
            R.id.isSilent,
    };
    /**
     * Must keep the same length and order as SWITCH_IDS: a shorter array throws in the onCreate
     * loop, and a reordered one binds a switch to another setting's key.
     */
    private static final String[] SWITCH_KEYS = new String[]{
            "switchAutoCharger", "switchAutoHeadset", "switchAutoPocket",
            "switchAutoMotionPref", "switchSoundEffect", "isFlash", "isVibrate",
            "isSilent",
    };

    /**
     * Created in onCreate and null before it; new Handler() binds to the calling thread's looper,
     * here the main one, so work posted from another thread can show a Toast.
     */
    public Handler handler;
    public Runnable messageRunnable;

    private SharedPreferences prefs;
    private EditText delayEdit, volumeEdit, motionDelayEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // N is API 24. Older devices have no device-protected storage and use ordinary storage,
        // and both branches must open the same file name the readers open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context directBootContext = createDeviceProtectedStorageContext();
            prefs = directBootContext.getSharedPreferences("AntiTheftProBySam", Context.MODE_PRIVATE);
        } else {
            prefs = getSharedPreferences("AntiTheftProBySam", MODE_PRIVATE);
        }

        handler = new Handler();
        messageRunnable = new Runnable() {
            @Override
            public void run() {
                String errorMessage = FlashBlinker.getInstance().errorMessage;
                // An empty message means the blinker recorded no error, so nothing is shown.
                if (!errorMessage.isEmpty()) {
                    Toast.makeText(SettingsActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        };
        // Replaces any earlier registration, so the most recently created settings screen is the
        // one the blinker reports to.
        FlashBlinker.getInstance().activity = this;

        // The same index i picks a switch view and its key, so the two arrays stay paired.
        for (int i = 0; i < SWITCH_IDS.length; i++) {
            final String key = SWITCH_KEYS[i];
            Switch keySwitch = findViewById(SWITCH_IDS[i]);
            keySwitch.setChecked(prefs.getBoolean(key, key.equals("switchSoundEffect")));
            keySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    // apply() changes the in-memory values at once and writes to disk in the
                    // background, so the UI thread never waits on storage.
                    prefs.edit().putBoolean(key, isChecked).apply();
                }
            });
        }

        // Fields left empty keep the readers' defaults.
        delayEdit = findViewById(R.id.delayEdit);
        volumeEdit = findViewById(R.id.volumeEdit);
        motionDelayEdit = findViewById(R.id.motionDelayEdit);
        // Without the contains check an unsaved field would show the 0 fallback, and onPause would
        // then save that 0 as if the user had typed it.
        if (prefs.contains("delay")) {
            delayEdit.setText(String.valueOf(prefs.getInt("delay", 0)));
        }
        if (prefs.contains("volume")) {
            volumeEdit.setText(String.valueOf(prefs.getInt("volume", 0)));
        }
        if (prefs.contains("motionActivationDelay")) {
            // This value is stored as a long and must be read with getLong, because
            // SharedPreferences throws ClassCastException on a type mismatch. The 20 fallback is
            // never reached behind the contains check.
            motionDelayEdit.setText(String.valueOf(prefs.getLong("motionActivationDelay", 20)));
        }

        findViewById(R.id.pickAudioBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any app that can pick audio content may answer. Its choice comes back to
                // onActivityResult under PICK_AUDIO_REQUEST_CODE.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("audio/*");
                startActivityForResult(intent, PICK_AUDIO_REQUEST_CODE);
            }
        });
    }

    /**
     * The number fields are saved when the screen is left: delay in seconds, the volume as a
     * music-stream index, and the motion arming delay in seconds.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // One editor collects all three fields, so they are written in a single apply.
        SharedPreferences.Editor editor = prefs.edit();
        String delay = delayEdit.getText().toString();
        // An emptied field leaves the stored value as it was; for example, clearing a saved delay
        // of 5 keeps 5.
        if (!delay.isEmpty()) {
            editor.putInt("delay", Integer.parseInt(delay));
        }
        String volume = volumeEdit.getText().toString();
        if (!volume.isEmpty()) {
            editor.putInt("volume", Integer.parseInt(volume));
        }
        String motionDelay = motionDelayEdit.getText().toString();
        if (!motionDelay.isEmpty()) {
            editor.putLong("motionActivationDelay", Long.parseLong(motionDelay));
        }
        editor.apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without a URI, leaves audioPath unchanged.
        if (requestCode == PICK_AUDIO_REQUEST_CODE && resultCode == RESULT_OK && data != null
                && data.getData() != null) {
            // Stored as the URI's string form; AlarmService uses this URI as its player's source.
            prefs.edit().putString("audioPath", data.getData().toString()).apply();
        }
    }
}
