/*
 * Runs a fingerprint scan for an activity and, on success, stops alarm-related services and closes
 * that activity. authenticate() starts the scan with a new cancellation signal, and the system
 * then calls back into this handler, which shows toasts for failed or unclear reads. On success,
 * each running detection service is stopped unless its automatic-start preference is on, a running
 * alarm service is stopped in every case, and the activity is finished. cancel() drops the signal,
 * and isCancelled() reports that.
 */
package com.zennolix.antitheft.antitheft;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.zennolix.antitheft.R;

public class FingerprintAuthHandler extends FingerprintManager.AuthenticationCallback {

    private CancellationSignal cancellationSignal;
    private Context context;
    private SharedPreferences preferences;
    private ActivityManager activityManager;

    public FingerprintAuthHandler(Context context, SharedPreferences preferences,ActivityManager manager) {
        this.context = context;
        this.preferences = preferences;
        this.activityManager = manager;
    }

    /**
     * Stops detection services the user has not set to start automatically; a missing preference
     * key reads as false, so that service is stopped.
     */
    private void stopUnusedServices() {
        // If either dependency is null, nothing is stopped.
        if (preferences != null && activityManager != null) {
            if (isServiceRunning(ChargeService.class)) {
                if (!preferences.getBoolean("switchAutoCharger", false)) {
                    context.stopService(new Intent(context, ChargeService.class));
                }
            }
            if (isServiceRunning(MotionService.class)) {
                if (!preferences.getBoolean("switchAutoMotionPref", false)) {
                    context.stopService(new Intent(context, MotionService.class));
                }
            }
            if (isServiceRunning(HeadsetService.class)) {
                if (!preferences.getBoolean("switchAutoHeadset", false)) {
                    context.stopService(new Intent(context, HeadsetService.class));
                }
            }
            if (isServiceRunning(PocketService.class)) {
                if (!preferences.getBoolean("switchAutoPocket", false)) {
                    context.stopService(new Intent(context, PocketService.class));
                }
            }
            // The alarm service has no preference check, so a successful scan ends a ringing
            // alarm.
            if (isServiceRunning(AlarmService.class)) {
                context.stopService(new Intent(context, AlarmService.class));
            }
        }
    }

    public void authenticate(FingerprintManager fpm, FingerprintManager.CryptoObject cryptoObject) {

        // The signal is created before the permission check, so it replaces any earlier signal
        // even when the scan does not start.
        cancellationSignal = new CancellationSignal();

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Flags are 0 and the handler is null, so callbacks arrive on the main looper, where the
        // toasts and finish() can run.
        fpm.authenticate(cryptoObject, cancellationSignal, 0, this, null);

    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {

    }

    @Override
    public void onAuthenticationFailed() {
        Toast.makeText(context, R.string.fingerprint_auth_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        Toast.makeText(context, "Fingerprint Authentication help:" + helpString, Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Services are stopped before the cast below, and that cast needs the constructor's
        // context to be an AppCompatActivity; any other context throws ClassCastException.
        stopUnusedServices();
        ((AppCompatActivity) context).finish();
    }

    public void cancel() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            // Clearing the field marks the handler as cancelled and makes a second cancel() do
            // nothing.
            cancellationSignal = null;
        }
    }

    /**
     * True after cancel(), until the next authenticate().
     */
    public boolean isCancelled() {
        // This is also true before the first authenticate().
        return cancellationSignal == null;
    }

    private boolean isServiceRunning(Class<?> serviceClass) {
        // Services are matched on the fully qualified class name; Integer.MAX_VALUE asks for every
        // running service the system will report.
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
