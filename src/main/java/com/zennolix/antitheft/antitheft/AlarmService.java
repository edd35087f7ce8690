/*
 * Raises the alarm once a detector has fired. onCreate reads settings from the shared preference
 * store and prepares the media player, vibrator and optional flash. onStartCommand posts
 * startAlarm on a Handler after the configured delay, opens the pattern-lock screen, stops the
 * motion and pocket services unless their automatic switches keep them on, and always stops the
 * touch service. onDestroy undoes each of these steps. The player, vibrator, Handler callback and
 * flash blinker are fields shared between these methods, so they depend on onCreate having run
 * first, which the Service lifecycle ensures.
 */
package com.zennolix.antitheft.antitheft;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.widget.Toast;

import com.zennolix.antitheft.R;

public class AlarmService extends Service {

    /**
     * Null means the bundled sound is used; it is set only when the stored audioPath is non-empty
     * and parses.
     */
    private Uri audioUri = null;

    MediaPlayer mediaPlayer;

    public static AudioManager audioManager;
    /**
     * Vibrator pattern: wait 0 ms, vibrate 1000 ms, then pause 250 ms. startAlarm passes repeat
     * index 0, so the pattern loops from its start until vibrator.cancel in onDestroy.
     */
    long[] vibratePattern = new long[]{0, 1000, 250};
    Vibrator vibrator;
    SharedPreferences prefs;
    private Handler handler;
    private Runnable alarmRunnable;
    /**
     * Milliseconds to wait before startAlarm runs.
     */
    private long delay;
    private int volume;

    private FlashBlinker flashHelper;
    private Camera camera;
    private Thread flashThread;

    private NotificationHelper notificationHelper;

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // From N on, the device-protected store is used so settings can be read before the user
        // first unlocks after a reboot; the main activity and ChargeService make the same choice,
        // so all of them read one file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context directBootContext = createDeviceProtectedStorageContext();
            prefs = directBootContext.getSharedPreferences("AntiTheftProBySam", Context.MODE_PRIVATE);
        } else {
            prefs = getSharedPreferences("AntiTheftProBySam", MODE_PRIVATE);
        }
        handler = new Handler();
        alarmRunnable = new Runnable() {
            @Override
            public void run() {
                startAlarm();
            }
        };

        // Stored in seconds, so 5 becomes 5000 ms; a missing key gives 0 and the alarm starts at
        // once.
        delay = prefs.getInt("delay", 0) * 1000;

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Defaults to the maximum music-stream volume when no value was saved.
        volume = prefs.getInt("volume", audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

        try {
            if (prefs.getString("audioPath", null) != null && !prefs.getString("audioPath", null).equals("")) {
                audioUri = Uri.parse(prefs.getString("audioPath", null));
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Falls back to the bundled sound when no custom path is set, or when opening the custom
        // one throws.
        if (audioUri == null) {
            mediaPlayer = MediaPlayer.create(this, R.raw.confin_song);
        } else {
            try {
                mediaPlayer = MediaPlayer.create(this, audioUri);
            } catch (Exception e) {
                e.printStackTrace();
                mediaPlayer = MediaPlayer.create(this, R.raw.confin_song);
            }
        }
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        try {
            // Records in the shared store that the alarm is ringing.
            AntiTheftMainActivity.setAlarmRing(getApplicationContext(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (prefs.getBoolean("isFlash", false)) {
            flashHelper = FlashBlinker.getInstance();
            // The camera is opened only to probe that it is reachable, and is released at once; a
            // failure shows a toast but leaves flashHelper set. The blinker thread itself is
            // started only in startAlarm.
            if (!flashHelper.running) {
                try {
                    camera = Camera.open();
                    if (camera == null) {
                        return;
                    }
                    camera.release();
                } catch (RuntimeException e) {
                    Toast.makeText(getApplicationContext(), "Error connecting to camera flash.", Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each teardown step has its own try, so one failure does not skip the steps after it. The
        // player is stopped only while it is playing, and always released.
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                audioManager = null;
            }
            mediaPlayer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            vibrator.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            handler.removeCallbacks(alarmRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (prefs.getBoolean("isFlash", false)) {
                // Asks the blinker running in flashThread to stop; flashHelper is assigned in
                // onCreate only when the flash switch was on.
                flashHelper.stopRequested = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startAlarm runs after delay ms on this Handler's looper; onDestroy removes it if the
        // service is stopped before then.
        scheduleAlarm(delay);
        launchPatternLock();
        // Motion and pocket detection stay running only when their automatic switches keep them
        // armed; touch detection is always stopped.
        if (isServiceRunning(MotionService.class, getApplicationContext()) && !prefs.getBoolean("switchAutoMotionPref", false)) {
            stopService(new Intent(getApplicationContext(), MotionService.class));
        }

        if (isServiceRunning(PocketService.class, getApplicationContext()) && !prefs.getBoolean("switchAutoPocket", false)) {
            stopService(new Intent(getApplicationContext(), PocketService.class));
        }

        if (isServiceRunning(GlobalTouchService.class, getApplicationContext())) {
            stopService(new Intent(getApplicationContext(), GlobalTouchService.class));
        }

        // From O on, a service started with startForegroundService must call startForeground
        // promptly, and ChargeService starts this one that way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationHelper = new NotificationHelper(this);
            startForeground(1, notificationHelper.buildNotification(getString(R.string.app_name), getString(R.string.automatic_pocket_detection_activated)));
        }

        // If the process is killed, the system recreates the service and redelivers the last
        // intent, which schedules the alarm again.
        return START_REDELIVER_INTENT;
    }


    private void scheduleAlarm(long delay) {
        try {
            handler.postDelayed(alarmRunnable, delay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startAlarm() {


        // Silent mode skips only the sound; vibration and flash still follow their own switches.
        if (!prefs.getBoolean("isSilent", false)) {
            try {
                mediaPlayer.start();
            } catch (Exception e) {
                // If the prepared player fails to start, a fresh player with the bundled sound
                // replaces it.
                mediaPlayer = MediaPlayer.create(this, R.raw.confin_song);
                mediaPlayer.start();
            }

            try {
                // Sets the music stream to the saved volume and routes audio to the loudspeaker; a
                // SecurityException from these calls is logged and playback continues at the
                // current volume.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(true);
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            mediaPlayer.setLooping(true);
        }

        if (prefs.getBoolean("isVibrate", false)) {
            vibrator.vibrate(vibratePattern, 0);
        }

        if (prefs.getBoolean("isFlash", false)) {
            try {
                // Each alarm start runs the shared FlashBlinker instance on a new thread.
                flashThread = new Thread(flashHelper);
                flashThread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void launchPatternLock() {
        Intent intent = new Intent(this, PatternLockFAT.class);
        // A Service is not an activity context, so it can start an activity only in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Compares fully qualified class names against every running service; from O on the
        // platform lists only the caller's own services, and those are the only ones checked here.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;// service is running
            }
        }
        return false;// service is not running

    }
}
