/*
 * Service that uses the proximity sensor to start AlarmService when the phone is taken out of a
 * pocket. A reading below the sensor's maximum range marks the phone as covered and, unless the
 * alarm runs, starts a 1.4-second timer that arms the service. Once armed, a reading at maximum
 * range disarms it and starts AlarmService. When sound effects are on, the lock sound plays once
 * on a covered reading. With the automatic pocket switch on, the service runs in the foreground
 * with a notification and, on destroy, broadcasts a restart action.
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
import android.os.IBinder;

import com.zennolix.antitheft.R;

public class PocketService extends Service implements SensorEventListener {
    private NotificationHelper notificationHelper;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private AlarmPlayer soundPlayer;
    SharedPreferences prefs;
    /**
     * Set by a covered reading and cleared once the lock sound has played or the alarm is
     * triggered.
     */
    private boolean isNear = false;
    /**
     * Set by the delay timer; while true, the next uncovered reading starts the alarm.
     */
    private  boolean armed = false;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Opens the preferences again so the check works even if onStartCommand never ran; the
     * broadcast goes out only when automatic pocket detection is on.
     */
    private void sendRestartBroadcast()
    {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                final Context directBootContext = createDeviceProtectedStorageContext();
                prefs = directBootContext.getSharedPreferences("AntiTheftProBySam", Context.MODE_PRIVATE);

            }
            else
            {
                prefs = getSharedPreferences("AntiTheftProBySam", Context.MODE_PRIVATE);
            }

            if(prefs.getBoolean("switchAutoPocket",false))
            {
                Intent intentRestartReceiver = new Intent("com.example.applocker.RestartPocket");
                sendBroadcast(intentRestartReceiver);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // The catch also covers soundPlayer being null when onStartCommand never ran; the restart
        // broadcast is sent whether cleanup succeeded or not.
        try {
            if(sensorManager != null){
                sensorManager.unregisterListener(this);
                sensorManager = null;
            }
            soundPlayer.release();
        }
        catch (Exception e){e.printStackTrace();}

        sendRestartBroadcast();
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Many proximity sensors report only two values, with "far" equal to the maximum range,
        // which is what the comparisons below rely on.
        float maxRange = proximitySensor.getMaximumRange();

        if(armed)
        {
            // Example: maximum range 5.0, a covered reading of 0.0 arms the service after 1.4 s,
            // then a reading of 5.0 starts the alarm.
            if (maxRange <= sensorEvent.values[0]){
                // Disarming first means later uncovered readings do nothing until the phone is
                // covered again.
                armed = false;
                isNear = false;
                if(!isServiceRunning(AlarmService.class,getApplicationContext()))
                {
                    // From API 26 a background service has to be started with
                    // startForegroundService, and that service must then call startForeground
                    // promptly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(new Intent(getApplicationContext(), AlarmService.class));
                    }
                    else
                    {
                        startService(new Intent(getApplicationContext(), AlarmService.class));
                    }
                }
            }
        }
        else
        {
            if (sensorEvent.values[0] < maxRange )
             {
                 isNear = true;
                 // Each covered reading starts its own timer; several timers only set armed to
                 // true again.
                 if(!isServiceRunning(AlarmService.class,getApplicationContext())) {
                     startDelayTimer();
                 }
            }
        }

        // The sound plays once per covered reading because isNear is cleared after playing, and
        // never when the alarm is already running.
        try {
            if (prefs.getBoolean("switchSoundEffect", true)) {
                if (!isServiceRunning(AlarmService.class,getApplicationContext())) {
                    if(isNear)
                    {
                        soundPlayer.play();
                        isNear = false;
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            final Context directBootContext = createDeviceProtectedStorageContext();
            prefs = directBootContext.getSharedPreferences("AntiTheftProBySam", Context.MODE_PRIVATE);

              if (prefs.getBoolean("switchAutoPocket", false)) {
                  notificationHelper = new NotificationHelper(this);
              }
        }
        else
        {
            prefs = getSharedPreferences("AntiTheftProBySam", Context.MODE_PRIVATE);
        }

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if(sensorManager != null)
        {
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            // The listener is registered on each start command; onDestroy unregisters it.
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        soundPlayer = new AlarmPlayer();
        soundPlayer.prepare(this, R.raw.lock_sound);

        // START_REDELIVER_INTENT makes the system restart the service and redeliver the intent if
        // it is killed.
        if(prefs.getBoolean("switchAutoPocket", false))
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // notificationHelper is created only on API 24+ with the switch on, and API 26+
                // implies that branch ran.
                startForeground(1, notificationHelper.buildNotification(getString(R.string.app_name),getString(R.string.automatic_pocket_detection_activated)) );
            }
            super.onStartCommand(intent, flags, startId);
            return Service.START_REDELIVER_INTENT;
        }
        else
            return super.onStartCommand(intent, flags, startId);
    }

    private void startDelayTimer()
    {
        // 1400 ms total with an unused 1000 ms tick, so the service arms about 1.4 s after the
        // phone is covered.
        new CountDownTimer(1400,1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                armed = true;
            }
        }.start();
    }

    /**
     * Compares fully qualified class names against the running services that ActivityManager
     * reports.
     */
    private boolean isServiceRunning(Class<?> serviceClass,Context context)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceClass.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }
}
