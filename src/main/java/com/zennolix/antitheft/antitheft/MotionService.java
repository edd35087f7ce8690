/*
 * Accelerometer-based motion alarm. While unarmed, a flat reading starts arming. If automatic
 * motion mode is on, arming uses a delayed runnable (motionActivationDelay seconds, default 20);
 * otherwise it uses a 1.3 second countdown. Arming plays the lock sound if that setting is on.
 * Motion before arming cancels the pending arm. Motion after arming starts AlarmService and
 * disarms. onStartCommand creates the sensor registration, player, handler and runnable that
 * onSensorChanged relies on. onDestroy tears them down and broadcasts a restart request if
 * automatic motion mode is still on.
 */
package com.zennolix.antitheft.antitheft;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;

import com.zennolix.antitheft.R;

public class MotionService extends Service implements SensorEventListener {


    /**
     * Magnitude of the last acceleration vector, in m/s².
     */
    private float magnitude;
    private float lastMagnitude;
    /**
     * A leaky sum of magnitude changes: each reading keeps 90% of the previous sum and adds the
     * new change.
     */
    private float filteredDelta;

    /**
     * Set by the delayed runnable or the countdown, and cleared only when an alarm is triggered.
     */
    private boolean armed = false;
    /**
     * 1 means arming was requested; whichever arming path finishes plays the sound only while this
     * is still 1 and then resets it, and a cancel resets it to 0.
     */
    private int state = 0;
    /**
     * Created in onStartCommand on the main thread, so the runnable runs on the same thread as the
     * sensor callbacks and they share these fields without locking.
     */
    private Handler handler;
    private Runnable activationRunnable;
    private CountDownTimer armingTimer;
    private SharedPreferences prefs;
    private AlarmPlayer soundPlayer;
    SensorManager sensorManager;


    public MotionService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws, so the service can only be started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Check if device is encrypted (Api 24 and above store direct boot)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Preferences are opened in onCreate so they are ready before the first start command
            // and sensor event.
            final Context directBootContext = createDeviceProtectedStorageContext();
            prefs = directBootContext.getSharedPreferences("AntiTheftProBySam", Context.MODE_PRIVATE);
        }
        else {
            prefs = getSharedPreferences("AntiTheftProBySam", Context.MODE_PRIVATE);
        }


    }

    @Override
    public void onDestroy() {
        try {
            // Unregister listener
            if (sensorManager != null) {
                // Unregistering stops sensor callbacks from reaching fields that are being torn
                // down.
                sensorManager.unregisterListener(this);
                sensorManager = null;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        try {
            // soundPlayer is null if onStartCommand never ran; the catch absorbs that.
            soundPlayer.release();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        try {
            // handler is null if onStartCommand never ran, and the catch covers that case. A
            // pending countdown would play the released sound, so it is cancelled too.
            handler.removeCallbacks(activationRunnable);
            if (armingTimer != null) {
                armingTimer.cancel();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // Requested after all cleanup, so a restarted instance does not share the sensor or player
        // with this one.
        restartMotionService();
        super.onDestroy();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // The listener is registered only for the accelerometer, but other sensor types are
        // ignored here anyway.
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
            return;

        float ax = event.values[0];
        float ay = event.values[1];
        float az = event.values[2];

        // Change in acceleration
        lastMagnitude = magnitude;
        // At rest the magnitude is about 9.81, from gravity alone.
        magnitude = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        float delta = magnitude - lastMagnitude;

        final float alpha = 0.9f;
        // Example: steady changes of 0.1 give 0.1, 0.19, 0.271, 0.344, 0.410, so the 0.4 motion
        // limit is passed on the fifth reading, while a single jump of 0.5 passes it at once.
        filteredDelta = alpha * filteredDelta + delta;

        float xAxis = event.values[0];
        float yAxis = event.values[1];

        // x and y both between -1 and 1 mean almost all of gravity lies on z, so the device is
        // lying flat.
        if (xAxis > -1 && xAxis < 1 && yAxis > -1 && yAxis < 1) {
            // Runs on every flat reading while unarmed, so each event posts another delayed
            // runnable; a countdown starts only when none is pending.
            if (!armed && !isServiceRunning(AlarmService.class, getApplicationContext())) {
                // trigger arming
                state = 1;
                // The delay is read in seconds and must be stored as a long, since getLong throws
                // ClassCastException for other types; the default of 20 gives 20000 ms.
                if (prefs.getBoolean("switchAutoMotionPref", false)) {
                    // using delay for arming
                    handler.postDelayed(activationRunnable, prefs.getLong("motionActivationDelay", 20) * 1000);
                }
                else {
                    // arming using a countdown
                    startArmingTimer();
                }
            }
        }
        // Motion is a filtered change above 0.4 or a tilt beyond ±3 on x or y; for example x = 4
        // counts even with no change in magnitude.
        if (filteredDelta > 0.4f || xAxis < -3 || xAxis > 3 || yAxis < -3 || yAxis > 3) {
            // disarm upon motion
            if (!armed) {
                // Motion before arming cancels the pending delay or countdown.
                if (prefs.getBoolean("switchAutoMotionPref", false)) {
                    // removeCallbacks drops every pending post of the runnable, including the
                    // extras queued by repeated flat readings, and a reading that is both flat and
                    // moving posts and cancels within this same call.
                    handler.removeCallbacks(activationRunnable);
                    state = 0;
                } else if (armingTimer != null) {
                    // Nulling the timer lets the next flat reading start a fresh countdown.
                    armingTimer.cancel();
                    armingTimer = null;
                    state = 0;
                }
            }
            // trigger intruder alert if motion detected after armed
            if (armed && !isServiceRunning(AlarmService.class, getApplicationContext())) {
                // On Oreo and later a service started from the background must use
                // startForegroundService.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    startForegroundService(new Intent(getApplicationContext(), AlarmService.class));
                } else {
                    startService(new Intent(getApplicationContext(), AlarmService.class));
                }
                // Disarm and clear any pending arming so the device has to lie flat again before
                // the next alarm.
                state = 0;
                armed = false;
                handler.removeCallbacks(activationRunnable);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        //Registering the SensorListener and Sensor
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

        // Starting both magnitudes at gravity keeps the first reading from giving a change of
        // about 9.81, which would at once count as motion.
        filteredDelta = 0f;
        magnitude = SensorManager.GRAVITY_EARTH;
        lastMagnitude = SensorManager.GRAVITY_EARTH;

        soundPlayer = new AlarmPlayer();
        soundPlayer.prepare(this, R.raw.lock_sound);

        // A new Handler() binds to the calling thread's looper, and start commands run on the main
        // thread.
        handler = new Handler();
        activationRunnable = new Runnable() {
            @Override
            public void run() {
                // Arm the device after delaying
                armed = true;
                // The sound plays only for an arming still requested; arming still happens
                // otherwise.
                if (state == 1) {
                    if (prefs.getBoolean("switchSoundEffect", true)) {
                        soundPlayer.play();
                    }
                    state = 0;
                }
            }
        };

        // check if oreo or greater to make notification for foreground service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Foreground with a notification only when automatic motion mode is on.
            if (prefs.getBoolean("switchAutoMotionPref", false)) {
                NotificationHelper notificationHelper = new NotificationHelper(this);
                // build and start notification
                startForeground(1, notificationHelper.buildNotification(getString(R.string.app_name), getString(R.string.automatic_motion_detection)));
            }

            // On Oreo and later the service asks for its last intent to be delivered again on
            // restart; below Oreo it returns whatever the base class returns.
            super.onStartCommand(intent, flags, startId);
            return START_REDELIVER_INTENT;
        }else {
            return super.onStartCommand(intent, flags, startId);
        }
    }


    private void restartMotionService() {
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                final Context directBootContext = createDeviceProtectedStorageContext();
                prefs = directBootContext.getSharedPreferences("AntiTheftProBySam", Context.MODE_PRIVATE);
            }
            else {
                prefs = getSharedPreferences("AntiTheftProBySam", Context.MODE_PRIVATE);
            }
            // Check if motion service is active
            if (prefs.getBoolean("switchAutoMotionPref", false)) {
                // An implicit broadcast for any receiver registered for this action.
                Intent broadcastIntent = new Intent("com.example.applocker.RestartMotion");
                sendBroadcast(broadcastIntent);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    //Method to check if a service of the given class is running
    private boolean isServiceRunning(Class<?> serviceClass, Context context){
        // Scans every running service, with no limit on the count, and matches by fully qualified
        // class name.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void startArmingTimer(){
        // Flat readings call this over and over, so this guard keeps one countdown at a time.
        if (armingTimer != null) {
            return;
        }
        // A 1300 ms countdown with an empty tick arms the device about 1.3 s after the first flat
        // reading.
        armingTimer = new CountDownTimer(1300, 1000) {
            @Override
            public void onTick(long millis) {

            }
            @Override
            public void onFinish() {
                // Cleared first so a later flat reading after this arming can start a new
                // countdown.
                armingTimer = null;
                armed = true;
                if (state == 1) {
                    // play if user enables sound effect
                    if (prefs.getBoolean("switchSoundEffect", true)) {
                        soundPlayer.play();
                    }
                    state = 0;
                }
            }
        }.start();
    }
}
