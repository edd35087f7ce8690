/*
 * Watches the power connection while armed. A PowerReceiver registered in onStartCommand plays a
 * lock sound when a charger is plugged in, and starts AlarmService when the charger is then
 * unplugged. isPowerConnected is shared between the two broadcasts, so an unplug raises the alarm
 * only after a plug-in has been seen. onDestroy unregisters the receiver, releases the sound and,
 * when the automatic charger switch is on, sends a restart broadcast.
 */
package com.zennolix.antitheft.antitheft;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import com.zennolix.antitheft.R;

public class ChargeService extends Service {


    PowerReceiver receiver;
    IntentFilter filter;
    private AlarmPlayer soundPlayer;


    /**
     * Set by a connect broadcast and cleared after the next disconnect. Plug in then unplug fires
     * the alarm; an unplug with no earlier plug-in seen by this receiver does nothing.
     */
    private boolean isPowerConnected = false;
    private SharedPreferences prefs;


    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {

        try {
            // Inside a try because receiver is still null if no start command ran.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // soundPlayer exists only if the switch was on at a start command.
            if (soundPlayer != null) {
                soundPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reads the switch again, so the restart broadcast follows the setting as it stands when
        // the service is destroyed.
        sendRestartBroadcast();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context directBootContext = createDeviceProtectedStorageContext();
            prefs = directBootContext.getSharedPreferences("AntiTheftProBySam", Context.MODE_PRIVATE);
        } else {
            prefs = getSharedPreferences("AntiTheftProBySam", MODE_PRIVATE);
        }

        // The sound effect defaults to on when the key is missing.
        if (prefs.getBoolean("switchSoundEffect", true)) {
            // A repeated start command replaces the player, so the earlier one is released.
            if (soundPlayer != null) {
                soundPlayer.release();
            }
            soundPlayer = new AlarmPlayer();
            soundPlayer.prepare(this, R.raw.lock_sound);
        }

        // Battery-changed is a sticky broadcast, so registering delivers the current status at
        // once; that intent and later battery-changed ones match neither branch in onReceive.
        filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // A repeated start command replaces the receiver, so the earlier one is unregistered.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        receiver = new PowerReceiver();
        registerReceiver(receiver, filter);

        // The service goes foreground only when the automatic switch is on; otherwise it runs as a
        // plain started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && prefs.getBoolean("switchAutoCharger", false)) {
            NotificationHelper notificationHelper = new NotificationHelper(this);
            startForeground(1, notificationHelper.buildNotification(getString(R.string.app_name), getString(R.string.automatic_charger_detection_activated)));
        }

        // If the process is killed, the system restarts the service and redelivers the last
        // intent.
        return START_REDELIVER_INTENT;
    }

    @Override
    public ComponentName startForegroundService(Intent service) {
        return super.startForegroundService(service);
    }

    public class PowerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                isPowerConnected = true;
                // No lock sound plays while the alarm is already running, or if the sound switch
                // was off at the last start command.
                if (!isServiceRunning(AlarmService.class, getApplicationContext())
                        && prefs.getBoolean("switchSoundEffect", true) && soundPlayer != null) {
                    soundPlayer.play();
                }
            }

            // A disconnect counts only after a connect was seen.
            if (isPowerConnected && intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                // Skipped while the alarm already runs, so a second unplug does not start it
                // again.
                if (!isServiceRunning(AlarmService.class, getApplicationContext())) {
                    Intent alarmIntent = new Intent(context.getApplicationContext(), AlarmService.class);
                    alarmIntent.setAction("charge");
                    // From O on, a background start needs startForegroundService, and AlarmService
                    // then calls startForeground in its onStartCommand.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(alarmIntent);
                    } else {
                        context.startService(alarmIntent);
                    }
                }

                // Cleared even when the alarm was already running, so the next alarm needs another
                // plug-in first.
                isPowerConnected = false;
            }
        }
    }


    private void sendRestartBroadcast() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Context directBootContext = createDeviceProtectedStorageContext();
                prefs = directBootContext.getSharedPreferences("AntiTheftProBySam", Context.MODE_PRIVATE);
            } else {
                prefs = getSharedPreferences("AntiTheftProBySam", MODE_PRIVATE);
            }
            if (prefs.getBoolean("switchAutoCharger", false)) {
                // Broadcast only when the automatic charger switch is on; this custom action name
                // is the only link to whatever receiver handles it.
                Intent intent = new Intent("example.applocker.RestartCharger");
                sendBroadcast(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Same class-name match over running services as in AlarmService.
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


}
