/*
 * Robolectric tests drive the app's screens by clicking views and injecting touches: the tile
 * screen, the onboarding slider, pattern setup, pattern and fingerprint unlock, settings and
 * feedback. Each test then checks which activities and services were started or stopped, and what
 * was written to shared preferences or the Paper store. Helpers fake the running-service list, pop
 * the next started or stopped intent from the application shadow, confirm the latest dialog and
 * draw patterns on a 3x3 grid. Intents queue in the order they are sent, and each next() or
 * started() call consumes exactly one, so the order of assertions within a test matters.
 */
package com.zennolix.antitheft.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.PicassoProvider;
import com.zennolix.antitheft.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import androidkeystore.AndroidKeyStoreProvider;
import io.paperdb.Paper;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Application app;
    /**
     * The preferences file in device-protected storage that the activities are expected to write
     * to. Note that main() writes seenHIW through the application's own context, not through this
     * field.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.createDeviceProtectedStorageContext().getSharedPreferences("AntiTheftProBySam", 0);
        // Every data source is reported as 1000 ms long with no preparation delay. Robolectric's
        // media player rejects a data source it has no info for, so this lets any player a screen
        // creates be set up.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Paper must be initialised before any test calls Paper.book().
        Paper.init(app);
    }

    @Test
    public void launchColoursTilesAndShowsOnboardingOnce() {
        running(ChargeService.class);
        AntiTheftMainActivity a = Robolectric.buildActivity(AntiTheftMainActivity.class).setup().get();
        for (int id : new int[]{R.id.charger, R.id.headsetLayout, R.id.motion, R.id.pocket, R.id.touch}) {
            assertTrue(a.findViewById(id).isShown());
        }
        assertEquals(app.getColor(R.color.red), a.chargerTitle.getCurrentTextColor());
        assertEquals(app.getColor(R.color.white), a.touchTitle.getCurrentTextColor());
        Intent hiw = next(HowItWorkActivity.class);

        Robolectric.setupContentProvider(PicassoProvider.class);
        // Creating the onboarding screen from the intent the main screen sent is expected to mark
        // it as seen. That is why the second launch at 84 starts nothing.
        Robolectric.buildActivity(HowItWorkActivity.class, hiw).create();
        Robolectric.buildActivity(AntiTheftMainActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedActivity());

        a.settingActivity(a.chargerLayout);
        next(SettingsActivity.class);
    }

    @Test
    public void onboardingShowsFinishOnLastSlideOnly() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        HowItWorkActivity h = Robolectric.buildActivity(HowItWorkActivity.class).setup().get();
        ViewPager pager = h.findViewById(R.id.view_pager);
        Button finish = h.findViewById(R.id.finish_slide_btn);
        // A positive height shows the pager was laid out by setup().
        assertTrue(pager.getHeight() > 0);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(6, ((LinearLayout) h.findViewById(R.id.dots_layout)).getChildCount());
        assertEquals(View.INVISIBLE, finish.getVisibility());
        // Index 5 is the last of the six slides counted at 98. Moving back to 0 at 104 must hide
        // the button again.
        pager.setCurrentItem(5);
        assertEquals(View.VISIBLE, finish.getVisibility());
        assertTrue(finish.isEnabled());
        pager.setCurrentItem(0);
        assertEquals(View.INVISIBLE, finish.getVisibility());
        pager.setCurrentItem(5);
        finish.performClick();
        assertTrue(h.isFinishing());
    }

    @Test
    public void tileWithoutPatternLeadsToSetPatternLock() {
        AntiTheftMainActivity a = main();
        // isLockModeSet is unset, so the click must start no service. It must instead show the
        // dialog that ok() confirms, which leads to SetPatternLock.
        a.chargerClick(a.chargerLayout);
        assertNull(shadowOf(app).getNextStartedService());
        ok();
        SetPatternLock s = Robolectric.buildActivity(SetPatternLock.class, next(SetPatternLock.class)).setup().get();
        draw(s.findViewById(R.id.setPttView), 0, 1, 4, 8);
        assertEquals(View.VISIBLE, s.saveButton.getVisibility());
        assertEquals(View.VISIBLE, s.cancelButton.getVisibility());
        s.saveButton.performClick();
        assertEquals("0148", Paper.book().read("pattern_code"));
        assertTrue(prefs.getBoolean("isLockModeSet", false));
        assertTrue(s.isFinishing());
    }

    @Test
    public void tilesToggleDetectorsExceptAutomaticOnes() {
        // The lock mode counts as set, so tiles act directly. Automatic pocket detection is on, so
        // the pocket tile must refuse to stop its service.
        prefs.edit().putBoolean("isLockModeSet", true).putBoolean("switchAutoPocket", true).commit();
        // ChargeService and MotionService are absent from this list. Their tiles must therefore
        // start them, while the headset and touch tiles stop theirs.
        running(HeadsetService.class, PocketService.class, GlobalTouchService.class);
        AntiTheftMainActivity a = main();
        View v = a.chargerLayout;
        a.chargerClick(v);
        assertEquals(ChargeService.class.getName(), started());
        a.headsetClick(v);
        a.touchClick(v);
        a.pocketClick(v);
        // PocketService is missing from the stopped list even though it was running; the toast at
        // 139 is shown instead.
        assertEquals(List.of(HeadsetService.class.getName(), GlobalTouchService.class.getName()), stopped());
        assertEquals(app.getString(R.string.deactivate_automatic_Pocket_detection), ShadowToast.getTextOfLatestToast());
        // Motion goes through a confirmation dialog first. No service starts until ok() clicks the
        // positive button.
        a.motionClick(v);
        assertNull(shadowOf(app).getNextStartedService());
        ok();
        assertEquals(MotionService.class.getName(), started());
    }

    @Test
    public void patternUnlockStopsAlarmAndManualDetectors() {
        Paper.book().write("pattern_code", "0148");
        // Automatic headset detection is on, so the unlock must leave HeadsetService running while
        // it stops the alarm and the charger detector.
        prefs.edit().putBoolean("switchAutoHeadset", true).commit();
        running(AlarmService.class, ChargeService.class, HeadsetService.class);
        PatternLockFAT p = Robolectric.buildActivity(PatternLockFAT.class).setup().get();
        View view = p.findViewById(R.id.pattern_lock_view_edit);
        // The wrong pattern 0,1,2 against the stored "0148" gives a toast and stops nothing.
        draw(view, 0, 1, 2);
        assertEquals("incorrect pattern", ShadowToast.getTextOfLatestToast());
        assertTrue(stopped().isEmpty());

        draw(view, 0, 1, 4, 8);
        List<String> stopped = stopped();
        assertTrue(stopped.contains(AlarmService.class.getName()));
        assertTrue(stopped.contains(ChargeService.class.getName()));
        assertFalse(stopped.contains(HeadsetService.class.getName()));
        // After a correct pattern the screen stays open until one second of main-looper time
        // passes. Only then does it start the main screen and finish.
        assertFalse(p.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        next(AntiTheftMainActivity.class);
        assertTrue(p.isFinishing());
    }

    @Test
    public void fingerprintUnlockStopsAlarmAndManualDetectors() {
        // Key generation for the fingerprint handler needs a provider named AndroidKeyStore, which
        // this installs once per JVM.
        AndroidKeyStoreProvider.install();
        Paper.book().write("pattern_code", "0148");
        prefs.edit().putBoolean("switchAutoMotionPref", true).commit();
        running(AlarmService.class, ChargeService.class, MotionService.class);
        ShadowFingerprintManager fm = Shadow.extract(app.getSystemService(FingerprintManager.class));
        // Detected hardware, one enrolled fingerprint, a secure keyguard and the permission are
        // all set before setup(). The test expects a non-null fingerprintHandler under these
        // conditions.
        fm.setIsHardwareDetected(true);
        fm.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ActivityController<PatternLockFAT> c = Robolectric.buildActivity(PatternLockFAT.class).setup();
        PatternLockFAT p = c.get();
        assertNotNull(p.fingerprintHandler);
        c.pause().stop().restart().start().resume(); // screen off and on: listening again

        // Automatic motion detection is on, so MotionService must survive. Unlike the pattern path
        // at 163, the screen finishes with no looper delay.
        fm.authenticationSucceeds();
        List<String> stopped = stopped();
        assertTrue(stopped.contains(AlarmService.class.getName()));
        assertTrue(stopped.contains(ChargeService.class.getName()));
        assertFalse(stopped.contains(MotionService.class.getName()));
        assertTrue(p.isFinishing());
    }

    @Test
    public void settingsWriteEveryKey() {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity s = c.get();
        // The settings activity is expected to register itself in the FlashBlinker singleton while
        // it is created.
        assertSame(s, FlashBlinker.getInstance().activity);
        for (String key : new String[]{"switchAutoCharger", "switchAutoHeadset", "switchAutoPocket",
                "switchAutoMotionPref", "switchSoundEffect", "isFlash", "isVibrate", "isSilent"}) {
            // Each switch's view id has the same name as its preference key, so it is looked up by
            // name.
            Switch sw = s.findViewById(app.getResources().getIdentifier(key, "id", app.getPackageName()));
            // Only switchSoundEffect starts checked; every other switch starts off.
            boolean on = key.equals("switchSoundEffect");
            assertEquals(key, on, sw.isChecked());
            sw.performClick();
            // The default passed is the starting state, so this passes only if the click actually
            // wrote the flipped value. For example, isFlash passes only if false is read back as
            // true.
            assertEquals(key, !on, prefs.getBoolean(key, on));
        }
        ((EditText) s.findViewById(R.id.delayEdit)).setText("7");
        ((EditText) s.findViewById(R.id.volumeEdit)).setText("5");
        ((EditText) s.findViewById(R.id.motionDelayEdit)).setText("30");
        s.findViewById(R.id.pickAudioBtn).performClick();
        Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("audio/*", pick.getType());
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://a/1")));
        // The edited numbers and the picked audio URI are read back only after pause. They are
        // stored as int, int, long and string.
        c.pause();
        assertEquals(7, prefs.getInt("delay", 0));
        assertEquals(5, prefs.getInt("volume", 0));
        assertEquals(30L, prefs.getLong("motionActivationDelay", 0));
        assertEquals("content://a/1", prefs.getString("audioPath", null));
    }

    @Test
    public void feedbackGoesToMailChooserOrToast() {
        FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        assertTrue(f.findViewById(R.id.feedbackMsg).getHeight() > 0);
        ((EditText) f.findViewById(R.id.feedbackSubject)).setText("Hi");
        // A subject with an empty message gives the error toast and starts nothing.
        f.findViewById(R.id.send_feedback).performClick();
        assertEquals(app.getString(R.string.feedback_error_toast), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        ((EditText) f.findViewById(R.id.feedbackMsg)).setText("Body");
        // With a message, a chooser wrapping an ACTION_SEND intent is expected, carrying both
        // fields.
        f.findViewById(R.id.send_feedback).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    private AntiTheftMainActivity main() {
        // Marks onboarding as seen, so the launch does not queue a HowItWorkActivity intent ahead
        // of the ones a test pops.
        app.getSharedPreferences("AntiTheftProBySam", 0).edit().putBoolean("seenHIW", true).commit();
        return Robolectric.buildActivity(AntiTheftMainActivity.class).setup().get();
    }

    /**
     * setServices replaces the whole list, so a second call drops the services named in the first.
     * Only the component is filled in on each entry.
     */
    private void running(Class<?>... services) {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (Class<?> c : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, c);
            list.add(info);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(list);
    }

    /**
     * Pops one started activity and checks its class. If nothing was started, the dereference at
     * 256 throws.
     */
    private Intent next(Class<?> activity) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private String started() {
        return shadowOf(app).getNextStartedService().getComponent().getClassName();
    }

    /**
     * Drains every stopped-service intent. A later call sees only services stopped since; for
     * example the call at 158 does not repeat the empty result from 155.
     */
    private List<String> stopped() {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    /**
     * The latest dialog must already be showing. Idling afterwards runs whatever the positive
     * button posted, such as starting an activity or a service.
     */
    private static void ok() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the dots (row * 3 + column) through their cell centres. */
    private static void draw(View v, int... dots) {
        // w and h are the sizes of one grid cell inside the padding. Dot d sits at column d % 3
        // and row d / 3; for example, d = 4 lands at paddingLeft + 1.5w and paddingTop + 1.5h.
        float w = (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight()) / 3f;
        float h = (v.getHeight() - v.getPaddingTop() - v.getPaddingBottom()) / 3f;
        // The loop runs dots.length + 1 times: DOWN on the first dot, MOVE on each later dot, then
        // UP repeating the last dot. A single dot still gets DOWN followed by UP.
        for (int i = 0; i <= dots.length; i++) {
            int d = dots[Math.min(i, dots.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(0, 0, action,
                    v.getPaddingLeft() + w * (d % 3 + 0.5f), v.getPaddingTop() + h * (d / 3 + 0.5f), 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        // Idles so any result the view posted, such as a toast or a stop, is visible to the
        // caller.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
