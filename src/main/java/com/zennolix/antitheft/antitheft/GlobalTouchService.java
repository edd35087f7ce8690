/*
 * While running, keeps a full-screen, translucent overlay window on top of other windows and
 * treats touches on it as an alarm trigger. The overlay is added in onCreate and removed in
 * onDestroy, so its life matches the service. Only touch-down and touch-up count, and each one
 * starts AlarmService unless the running-services list already contains it. Every touch is
 * consumed by the overlay.
 */
package com.zennolix.antitheft.antitheft;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class GlobalTouchService extends Service implements View.OnTouchListener{

    private WindowManager windowManager;
    private LinearLayout overlayView;
    private String tag = GlobalTouchService.class.getSimpleName();

    //Method to check if a service of the given class is running
    private boolean isServiceRunning(Class<?> serviceClass, Context context){
        // Scans every running service, with no limit on the count, and compares the fully
        // qualified class name with the one asked for.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public GlobalTouchService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered, so the service only runs when started.
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        overlayView = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        overlayView.setLayoutParams(params);
        overlayView.setOnTouchListener(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // MATCH_PARENT in both directions makes the overlay cover the screen so it receives
        // touches, while FLAG_NOT_FOCUSABLE keeps key input going to the windows behind it.
        WindowManager.LayoutParams parameters = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,PixelFormat.TRANSLUCENT);
        Log.i(tag, "add View");
        windowManager.addView(overlayView,parameters);
    }

    @Override
    public void onDestroy() {
        // The null check, with both fields cleared afterwards, keeps a second pass from trying to
        // remove the view again.
        if(windowManager != null && overlayView != null){
            windowManager.removeView(overlayView);
            this.windowManager = null;
            this.overlayView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Move and other actions are ignored, so a tap gives two checks, one on down and one on
        // up.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_UP){
            Log.i(tag, "Action :"+motionEvent.getAction() + "\t X :"+ motionEvent.getRawX() + "\t Y :"+motionEvent.getRawY());
            if(!isServiceRunning(AlarmService.class, getApplicationContext())){ startService(new Intent(getApplicationContext(), AlarmService.class));
            }
        }
        // Returning true consumes every event on the overlay, including the ignored actions.
        return true;
    }
}
