/*
 * Plays an audio resource as an alarm at a saved volume on the music stream. prepare() must run
 * first: it gets the audio service, creates the player and reads the volume, and play() and
 * release() use these.
 */
package com.zennolix.antitheft.antitheft;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

class AlarmPlayer {

    private MediaPlayer mediaPlayer;
    private int volume;
    private AudioManager audioManager;

    public void prepare(Context context, int res) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mediaPlayer = MediaPlayer.create(context, res);
        SharedPreferences sharedPreferences;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android N the preferences come from device-protected storage, so the saved
            // volume can be read before the user unlocks the device after a reboot.
            sharedPreferences = context.createDeviceProtectedStorageContext().getSharedPreferences("AntiTheftProBySam", Context.MODE_PRIVATE);
        } else {
            sharedPreferences = context.getSharedPreferences("AntiTheftProBySam", Context.MODE_PRIVATE);
        }
        // If no volume has been saved, index 1 is used.
        volume = sharedPreferences.getInt("volume", 1);
    }

    public void play() {
        mediaPlayer.start();
        // Sets an absolute index on the music stream, not a percentage; flags 0 shows no volume
        // panel.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    public void release() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        // After release the player cannot be used again, so prepare() must run before the next
        // play().
        mediaPlayer.release();
    }
}
