/*
 * Robolectric tests that drive each detector service with fake broadcasts, sensor events and
 * touches, and check that AlarmService starts exactly when it should. Others check AlarmService's
 * delay, volume, vibration, flash, silent and chosen-sound handling, plus auto-start at boot and
 * on the main screen. They also cover restarts after a destroy and the foreground notification.
 * Time is moved by idling the paused main looper a set number of milliseconds, so asserted delays
 * are exact. expect drains the application's queue of started services, so each check sees only
 * the starts since the one before.
 */
package com.zennolix.antitheft.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.zennolix.antitheft.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetectorsTest {
    private Application app;
    private SharedPreferences prefs;
    private SensorManager sensors;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The same preferences file in device-protected storage that SettingsActivity opens, so
        // values committed here reach the services under test.
        prefs = app.createDeviceProtectedStorageContext().getSharedPreferences("AntiTheftProBySam", 0);
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Every media source reports a 1000 ms duration and prepares with no delay, so players can
        // be prepared on any URI.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void stopBlinker() throws Exception {
        // FlashBlinker is a singleton; a blinker thread must not outlive its test
        FlashBlinker b = FlashBlinker.getInstance();
        // Asks the blinker thread to end and waits up to 100 × 20 ms = 2 s for running to drop.
        // Both flags are then reset by hand, so the next test starts from a stopped blinker.
        b.stopRequested = true;
        for (int i = 0; i < 100 && b.running; i++) {
            Thread.sleep(20);
        }
        b.running = false;
        b.stopRequested = false;
    }

    @Test
    public void chargerUnplugAfterPlugInStartsAlarm() throws Exception {
        // ChargeService arms only after a plug-in, so the first unplug must start nothing.
        ChargeService svc = start(ChargeService.class);
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        expect(); // no plug-in seen before
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        // Plugging in arms the detector, shown by its lock sound playing.
        assertTrue(lockSound(svc).isPlaying());
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        expect(AlarmService.class);
    }

    @Test
    public void headsetUnplugAfterPlugInStartsAlarm() throws Exception {
        // a second start command leaves one receiver, so one unplug starts one alarm
        HeadsetService svc = Robolectric.buildService(HeadsetService.class).create()
                .startCommand(0, 1).startCommand(0, 2).get();
        send(plug(0));
        // The toast text is asserted word for word, so changing the service's message breaks this
        // check.
        assertEquals("plug your EarPhone in", ShadowToast.getTextOfLatestToast());
        expect();
        send(plug(1));
        assertTrue(lockSound(svc).isPlaying());
        int toasts = ShadowToast.shownToastCount();
        send(new Intent(Intent.ACTION_HEADSET_PLUG)); // no "state": nothing happens
        expect();
        // An unchanged toast count shows that the intent without a state extra produced no toast.
        assertEquals(toasts, ShadowToast.shownToastCount());
        send(plug(0));
        expect(AlarmService.class);
    }

    @Test
    public void motionWhileArmedStartsAlarm() throws Exception {
        Sensor acc = addSensor(Sensor.TYPE_ACCELEROMETER);
        start(MotionService.class);
        sense(acc, 0, 0, 9.81f); // flat: 1.3 s countdown
        // 1200 ms is short of the 1300 ms countdown, so the detector is not yet armed.
        idle(1200);
        sense(acc, 4, 0, 9f); // tilt before arming cancels the countdown
        idle(200);
        // By now 1400 ms have passed since the flat reading, beyond 1300, yet this tilt starts no
        // alarm, which shows the earlier tilt cancelled the countdown.
        sense(acc, 4, 0, 9f);
        expect();
        sense(acc, 0, 0, 9.81f);
        // Exactly the 1300 ms countdown, which arms the detector.
        idle(1300);
        sense(acc, 3, -3, 8.8f); // small change once armed
        expect();
        sense(acc, 4, 0, 9f); // tilt beyond 3 on x
        expect(AlarmService.class);

        // After an alarm the service keeps running and can be armed again by lying flat.
        sense(acc, 0, 0, 9.81f);
        idle(1300);
        sense(acc, 0, 0, 10.5f); // magnitude jump above 0.4
        expect(AlarmService.class);
    }

    @Test
    public void motionInAutomaticModeArmsAfterItsDelay() throws Exception {
        // commit() rather than apply() so the values are stored before the service reads them; the
        // delay of 2 is in seconds.
        prefs.edit().putBoolean("switchAutoMotionPref", true).putLong("motionActivationDelay", 2).commit();
        Sensor acc = addSensor(Sensor.TYPE_ACCELEROMETER);
        MotionService svc = start(MotionService.class);
        sense(acc, 0, 0, 9.81f);
        idle(1900);
        // At 1900 ms the 2 s delay hasn't passed, and at 2000 ms it has, so arming happens on the
        // 2000 ms mark.
        assertFalse((Boolean) get(svc, "armed"));
        idle(100);
        assertTrue((Boolean) get(svc, "armed"));
        sense(acc, 0, 4, 9f);
        expect(AlarmService.class);
    }

    @Test
    public void pocketFarReadingWhileArmedStartsAlarm() {
        Sensor prox = addSensor(Sensor.TYPE_PROXIMITY);
        // With a maximum range of 5, a reading of 5 counts as far and 0 as near.
        shadowOf(prox).setMaximumRange(5f);
        start(PocketService.class);
        sense(prox, 5f); // far before arming
        expect();
        sense(prox, 0f); // near: arms after 1.4 s
        expect();
        // 1300 ms plus the 100 ms below makes the 1400 ms arming time, so only the second far
        // reading starts the alarm.
        idle(1300);
        sense(prox, 5f); // not armed yet
        expect();
        idle(100);
        sense(prox, 5f);
        expect(AlarmService.class);
    }

    @Test
    public void touchOnOverlayStartsAlarm() throws Exception {
        GlobalTouchService svc = start(GlobalTouchService.class);
        // The overlay is read reflectively and must be attached through the service's window
        // manager.
        View overlay = (View) get(svc, "overlayView");
        WindowManager wm = (WindowManager) svc.getSystemService(Context.WINDOW_SERVICE);
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(overlay));
        // A move gesture alone starts nothing; only the ACTION_DOWN below starts the alarm.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0));
        expect();
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        expect(AlarmService.class);
    }

    @Test
    public void alarmSoundsVibratesAndBlinksAfterDelay() throws Exception {
        // A 2 s delay before sounding and a music-stream volume index of 3; vibration and flash
        // are turned on.
        prefs.edit().putInt("delay", 2).putInt("volume", 3)
                .putBoolean("isVibrate", true).putBoolean("isFlash", true).commit();
        CameraManager cams = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Registers a camera so the flash blinker has a device to use.
        shadowOf(cams).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        Robolectric.buildActivity(SettingsActivity.class).setup(); // the blinker's Context
        // SettingsActivity was set up first so FlashBlinker already has its activity when the
        // alarm starts blinking.
        ServiceController<AlarmService> c = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
        AlarmService svc = c.get();
        // AlarmService opens PatternLockFAT as soon as it starts, before the delay runs out.
        assertEquals(PatternLockFAT.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // 1999 ms is one short of the 2 s delay, so neither sound nor vibration has started yet;
        // the next millisecond starts both.
        idle(1999);
        assertFalse(svc.mediaPlayer.isPlaying());
        assertFalse(shadowOf(vibrator).isVibrating());
        idle(1);
        MediaPlayer player = svc.mediaPlayer;
        assertTrue(player.isPlaying());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf(vibrator).isVibrating());
        Thread blinker = (Thread) get(svc, "flashThread");
        // The blinker runs on its own thread, so its running flag is polled for up to 100 × 20 ms
        // = 2 s.
        for (int i = 0; i < 100 && !FlashBlinker.getInstance().running; i++) {
            Thread.sleep(20);
        }
        assertTrue(FlashBlinker.getInstance().running);

        c.destroy(); // stops sound, vibration and the blinker
        assertFalse(shadowOf(player).isReallyPlaying());
        assertTrue(shadowOf(vibrator).isCancelled());
        // Waits up to 2 s for the blinker thread to end after the service is destroyed.
        blinker.join(2000);
        assertFalse(blinker.isAlive());
    }

    @Test
    public void alarmFollowsSilentVibrateFlashAndSoundChoice() throws Exception {
        // Stored as the same string form SettingsActivity writes for a picked audio file.
        Uri chosen = Uri.parse("content://media/external/audio/media/7");
        prefs.edit().putBoolean("isSilent", true).putString("audioPath", chosen.toString()).commit();
        AlarmService svc = start(AlarmService.class);
        // idle(0) runs the work already due on the main looper without moving the clock.
        idle(0);
        assertEquals(chosen, shadowOf(svc.mediaPlayer).getSourceUri());
        assertFalse(svc.mediaPlayer.isPlaying());
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // With isFlash unset the service creates no blinker thread.
        assertNull(get(svc, "flashThread"));
    }

    @Test
    public void bootAndMainScreenStartDetectorsInAutomaticMode() {
        prefs.edit().putBoolean("switchAutoCharger", true).putBoolean("switchAutoHeadset", true)
                .putBoolean("switchAutoPocket", true).commit();
        // Boot starts each detector whose automatic switch is on; the motion switch is off here,
        // so MotionService is not expected.
        send(new Intent("android.intent.action.BOOT_COMPLETED"));
        expect(ChargeService.class, HeadsetService.class, PocketService.class);

        // clear() leaves only the motion switch on, so the main screen starts MotionService alone.
        prefs.edit().clear().putBoolean("switchAutoMotionPref", true).commit();
        Robolectric.buildActivity(AntiTheftMainActivity.class).setup();
        expect(MotionService.class);
    }

    @Test
    public void destroyedDetectorInAutomaticModeIsRestarted() {
        addSensor(Sensor.TYPE_ACCELEROMETER);
        addSensor(Sensor.TYPE_PROXIMITY);
        // Each row pairs a service and its automatic switch with the action of the broadcast that
        // service must send when destroyed.
        Object[][] cases = {
            {ChargeService.class, "switchAutoCharger", "example.applocker.RestartCharger"},
            {HeadsetService.class, "switchAutoHeadset", "com.example.applocker.RestartHeadset"},
            {MotionService.class, "switchAutoMotionPref", "com.example.applocker.RestartMotion"},
            {PocketService.class, "switchAutoPocket", "com.example.applocker.RestartPocket"},
        };
        for (Object[] k : cases) {
            @SuppressWarnings("unchecked") Class<? extends Service> c = (Class<? extends Service>) k[0];
            prefs.edit().clear().putBoolean((String) k[1], true).commit();
            // Destroying a service whose switch is on sends its restart broadcast; idle(0) then
            // lets the receiver start the service again.
            Robolectric.buildService(c).create().startCommand(0, 1).destroy();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // Only the last broadcast is checked, so broadcasts sent earlier in the test don't
            // matter.
            assertEquals(k[2], sent.get(sent.size() - 1).getAction());
            idle(0);
            expect(c);
        }
    }

    @Test
    public void automaticModeNotificationOpensMainActivity() {
        Object[][] cases = {{ChargeService.class, "switchAutoCharger"}, {HeadsetService.class, "switchAutoHeadset"}};
        for (Object[] k : cases) {
            @SuppressWarnings("unchecked") Class<? extends Service> c = (Class<? extends Service>) k[0];
            // With the switch off the service runs without a foreground notification; with it on,
            // the notification's content intent must open MainActivity.
            prefs.edit().putBoolean((String) k[1], false).commit();
            assertNull(shadowOf(start(c)).getLastForegroundNotification());
            prefs.edit().putBoolean((String) k[1], true).commit();
            Notification n = shadowOf(start(c)).getLastForegroundNotification();
            assertNotNull(n);
            assertEquals(MainActivity.class.getName(),
                    shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }

    private <T extends Service> T start(Class<T> c) {
        // Creates the service and delivers one start command, as the system does when a service is
        // started.
        return Robolectric.buildService(c).create().startCommand(0, 1).get();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // idle(0) runs the receivers the broadcast queued on the main looper before the test goes
        // on.
        idle(0);
    }

    private static Intent plug(int state) {
        return new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state);
    }

    private Sensor addSensor(int type) {
        Sensor s = ShadowSensor.newInstance(type);
        shadowOf(sensors).addSensor(s);
        return s;
    }

    private void sense(Sensor s, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, values).build());
    }

    private static void idle(long ms) {
        // Moves the paused main looper's clock forward by ms and runs every message due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Drains the started services and checks they are exactly the given ones. */
    private void expect(Class<?>... services) {
        List<String> want = new ArrayList<>();
        for (Class<?> c : services) {
            want.add(c.getName());
        }
        List<String> got = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            got.add(i.getComponent().getClassName());
        }
        // Sorting makes the order of starts irrelevant, but duplicates still count: two
        // AlarmService starts fail expect(AlarmService.class).
        Collections.sort(want);
        Collections.sort(got);
        assertEquals(want, got);
    }

    private static MediaPlayer lockSound(Object svc) throws Exception {
        // Two reflective steps: the service's soundPlayer field, then that object's mediaPlayer
        // field.
        return (MediaPlayer) get(get(svc, "soundPlayer"), "mediaPlayer");
    }

    private static Object get(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
