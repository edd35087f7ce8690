/*
 * Blinks the camera flash on a background thread until asked to stop, and the on and off times can
 * change while it runs. One shared instance holds the control flags: the caller sets activity
 * before running run() on a thread, and sets stopRequested to end it. From Android M the torch is
 * driven through the camera service; before M, and to turn the flash off afterwards, the legacy
 * Camera API is used. When a run finishes normally, both flags are cleared and the activity's
 * messageRunnable is posted, which can read errorMessage.
 */
package com.zennolix.antitheft.antitheft;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;

class FlashBlinker implements Runnable {

    private static FlashBlinker instance;
    /**
     * These are volatile because the controlling thread writes them and the blinking thread reads
     * them between flash phases.
     */
    public volatile boolean stopRequested = false;
    public volatile boolean running = false;
    /**
     * Each cycle is on, then off. With 40 and 40 a cycle takes about 80 ms, roughly 12 blinks per
     * second. A value of 0 or less skips that phase.
     */
    public volatile double onDurationMs = 40;
    public volatile double offDurationMs = 40;
    public volatile String errorMessage = "";
    public volatile SettingsActivity activity;


    public static FlashBlinker getInstance() {
        if (instance == null) {
            instance = new FlashBlinker();
        }
        return instance;
    }

    @Override
    public void run() {

        // If running is already true, run() returns without touching the flash.
        if (running) {
            return;
        }
        stopRequested = false;
        running = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                CameraManager camManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
                String cameraId;
                // An empty id list throws ArrayIndexOutOfBoundsException, which the
                // RuntimeException catch below turns into a stop with errorMessage set.
                cameraId = camManager.getCameraIdList()[0];
                while (!stopRequested) {
                    if (onDurationMs > 0) {
                        camManager.setTorchMode(cameraId, true);
                        Thread.sleep(Math.round(onDurationMs));
                    }
                    if (offDurationMs > 0) {
                        camManager.setTorchMode(cameraId, false);
                        Thread.sleep(Math.round(offDurationMs));
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Setting stopRequested stops the legacy loop below from blinking again.
                stopRequested = true;
            } catch (RuntimeException e) {
                stopRequested = true;
                errorMessage = "Error setting camera flash status. Your device may be unsupported.";
            } catch (CameraAccessException e) {
                e.printStackTrace();
                stopRequested = true;
            }
        }

        // Legacy Camera path, with one parameter set for torch and one for off. From Android M the
        // torch loop above ends with stopRequested set, so this only turns the flash off.
        Camera cam = null;
        try {
            cam = Camera.open();
            Parameters onParams = cam.getParameters();
            Parameters offParams = cam.getParameters();
            onParams.setFlashMode(Parameters.FLASH_MODE_TORCH);
            offParams.setFlashMode(Parameters.FLASH_MODE_OFF);

            while (!stopRequested) {
                try {
                    if (onDurationMs > 0) {
                        cam.setParameters(onParams);
                        Thread.sleep(Math.round(onDurationMs));
                    }
                    if (offDurationMs > 0) {
                        cam.setParameters(offParams);
                        Thread.sleep(Math.round(offDurationMs));
                    }
                } catch (InterruptedException e) {
                    // An interrupt here only cuts the current sleep short; the loop keeps going
                    // until stopRequested is set.
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    stopRequested = true;
                    errorMessage = "Error setting camera flash status. Your device may be unsupported.";
                }
            }
            // Turns the flash off before the camera is released.
            cam.setParameters(offParams);
            cam.release();
            running = false;
            // Clearing both flags lets a later run() start again.
            stopRequested = false;
            try {
                // Notifies the activity through its handler; a failure here is only logged, and
                // the flags have already been reset.
                activity.handler.post(activity.messageRunnable);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // A failure before the release above still releases the camera and clears both flags.
            if (cam != null) {
                cam.release();
            }
            running = false;
            stopRequested = false;
        }
    }
}
