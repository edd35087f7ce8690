/*
 * Broadcast receiver that, on any broadcast it gets, starts again each detection service whose
 * automatic switch is on in the shared preferences. The four checks are independent, so any
 * combination of pocket, charger, headset and motion services can start. From API 26 the services
 * are started with startForegroundService, as background starts require, and otherwise with
 * startService.
 */
package com.zennolix.antitheft.antitheft;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class RestartServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs ;
        // Device-protected storage on API 24+, matching the file the services and activities use,
        // so the switches can be read before the first unlock after boot.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            final Context directBootContext = context.createDeviceProtectedStorageContext();
            prefs = directBootContext.getSharedPreferences("AntiTheftProBySam", Context.MODE_PRIVATE);

        }
        else
        {
            prefs = context.getSharedPreferences("AntiTheftProBySam", Context.MODE_PRIVATE);
        }

        if(prefs.getBoolean("switchAutoPocket", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context.getApplicationContext(), PocketService.class));
            } else {
                context.startService(new Intent(context.getApplicationContext(), PocketService.class));
            }
        }
        if(prefs.getBoolean("switchAutoCharger", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context.getApplicationContext(), ChargeService.class));
            } else {
                context.startService(new Intent(context.getApplicationContext(), ChargeService.class));
            }
        }
        if(prefs.getBoolean("switchAutoHeadset", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context.getApplicationContext(), HeadsetService.class));
            } else {
                context.startService(new Intent(context.getApplicationContext(), HeadsetService.class));
            }
        }
        if(prefs.getBoolean("switchAutoMotionPref", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context.getApplicationContext(), MotionService.class));
            } else {
                context.startService(new Intent(context.getApplicationContext(), MotionService.class));
            }
        }
    }
}
