/*
 * A started service that watches headset plug broadcasts and starts AlarmService when a headset
 * that was seen plugged in is removed. Settings come from device-protected storage on Android N
 * and later, so they can be read before the user unlocks. Each start command rebuilds the lock
 * sound player and the receiver. onDestroy tears both down and then broadcasts a restart request
 * if automatic headset detection is still switched on. On Oreo and later the service goes
 * foreground only when that switch is on.
 */
package com.zennolix.antitheft.antitheft;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import com.zennolix.antitheft.R;

public class HeadsetService extends Service {

    /**
     * Holds the last "state" extra: 1 for plugged in, 0 for unplugged, and -1 when the extra is
     * missing.
     */
    int headsetState;
    /**
     * Latches true on the first plug-in and is never set back to false here, so each later unplug
     * starts the alarm.
     */
    boolean headsetPlugged = false;
    HeadsetPlugReceiver headsetReceiver;
    private AlarmPlayer soundPlayer;
    private SharedPreferences prefs;

    public HeadsetService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws, so the service can only be started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        try {
            // If no receiver was ever registered this fails, and the catch absorbs it so cleanup
            // goes on.
            unregisterReceiver(headsetReceiver);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        try {
            // The lock sound exists if the switch was on at any start command
            if (soundPlayer != null){
                soundPlayer.release();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // Sent after the receiver and player are released, so a restarted instance does not
        // overlap with live resources of this one.
        sendRestartBroadcast();
        super.onDestroy();
    }

    IntentFilter headsetFilter;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        // Check if device is encrypted (Api 24 and above store direct boot)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On N and later, the device-protected storage context reads a preferences file that
            // is available even before the first unlock.
            final Context directBootContext = createDeviceProtectedStorageContext();
            prefs = directBootContext.getSharedPreferences("AntiTheftProBySam", Context.MODE_PRIVATE);
        } else {
                prefs = getSharedPreferences("AntiTheftProBySam", Context.MODE_PRIVATE);

        }

        // A missing key counts as on, so the lock sound is prepared by default.
        if (prefs.getBoolean("switchSoundEffect", true)) {
            // A repeated start command replaces the player, so the earlier one is released.
            if (soundPlayer != null) {
                soundPlayer.release();
            }
            soundPlayer = new AlarmPlayer();
            soundPlayer.prepare(this, R.raw.lock_sound);
        }

        // headset receiver and filter
        headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // onReceive only acts on Intent.ACTION_HEADSET_PLUG, so intents that match only this
        // second action are ignored.
        headsetFilter.addAction("android.intent.action.ACTION_HEADSET_PLUG");
        // A repeated start command replaces the receiver, so the earlier one is unregistered.
        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
        }
        headsetReceiver = new HeadsetPlugReceiver();
        registerReceiver(headsetReceiver, headsetFilter);

        // start foreground notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Foreground with a notification only when automatic headset detection is on.
            if (prefs.getBoolean("switchAutoHeadset", false)) {
                // make notification
                NotificationHelper notificationHelper = new NotificationHelper(this);
                // build notification
                startForeground(1, notificationHelper.buildNotification(getString(R.string.app_name), getString(R.string.utomatic_headset_detection_ativated)));
            }
        }

        // If the process is killed, the system restarts the service and delivers the last intent
        // again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void unregisterComponentCallbacks(ComponentCallbacks callback) {
        // This also unregisters the receiver, so the later unregister in onDestroy fails and is
        // absorbed by its catch.
        unregisterReceiver(headsetReceiver);
        super.unregisterComponentCallbacks(callback);
    }

    /**
     * Reads preferences again so the switch value at destroy time decides whether a restart is
     * requested, then sends an implicit broadcast to any receiver for that action.
     */
    private void sendRestartBroadcast() {
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                final Context directBootContext = createDeviceProtectedStorageContext();
                prefs = directBootContext.getSharedPreferences("AntiTheftProBySam", Context.MODE_PRIVATE);
            }
            else {
                prefs = getSharedPreferences("AntiTheftProBySam", Context.MODE_PRIVATE);
            }
            // Check if headset detection is active
            if (prefs.getBoolean("switchAutoHeadset", false)) {
                Intent broadcastIntent = new Intent("com.example.applocker.RestartHeadset");
                sendBroadcast(broadcastIntent);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Trace: state 1 sets the latch and plays the lock sound if the switch is on; a later
            // state 0 then starts the alarm; a state 0 before any state 1 only shows the toast.
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                headsetState = intent.getIntExtra( "state", -1);
                if (headsetState == 1) {
                    headsetPlugged = true;

                    if (prefs.getBoolean("switchSoundEffect", true)){
                        soundPlayer.play();
                    }
                }
                if (headsetPlugged){
                    if (headsetState == 0){
                        Intent alarmIntent = new Intent(getApplicationContext(),
                                AlarmService.class).putExtra("service", true);
                        // The "charge" action and the service=true extra are what AlarmService
                        // receives for this trigger.
                        alarmIntent.setAction("charge");
                        startService(alarmIntent);
                    }
                }
                else {
                    // Warn user to plug an earphone
                    Toast.makeText(getApplicationContext(), "plug your EarPhone in", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
