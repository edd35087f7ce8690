/*
 * Robolectric tests cover the Room-backed pattern flow. MainActivity asks, via
 * startActivityForResult, to create a pattern when none is stored or to validate the stored one,
 * and it shows tabs only after an OK result. The tests also cover the create and validation
 * screens, the navigation drawer and the injection factories. Database work runs off the main
 * thread, so waitFor polls with real sleeps and idles the main looper in between, letting posted
 * results arrive. After each test the AppDatabase singleton is closed and cleared by reflection,
 * so the next test does not get the cached instance.
 */
package com.zennolix.antitheft.ui.main;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.zennolix.antitheft.R;
import com.zennolix.antitheft.antitheft.FeedbackActivity;
import com.zennolix.antitheft.data.database.local.AppDatabase;
import com.zennolix.antitheft.data.database.pattern.PatternDao;
import com.zennolix.antitheft.data.database.pattern.PatternEntity;
import com.zennolix.antitheft.factory.ConnectivityCheckerFactory;
import com.zennolix.antitheft.factory.NotificationHelperFactory;
import com.zennolix.antitheft.factory.PackageWhitelist;
import com.zennolix.antitheft.repository.UserPreferencesRepository;
import com.zennolix.antitheft.ui.newpattern.CreateNewPatternActivity;
import com.zennolix.antitheft.ui.overlay.activity.OverlayValidationActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeDatabase() throws Exception {
        // The private static field "instance" holds the cached database. It is closed if present,
        // then set to null.
        Field f = AppDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        if (f.get(null) != null) {
            ((AppDatabase) f.get(null)).close();
        }
        f.set(null, null);
    }

    @Test
    public void noPatternAsksCreationAndCancelLeaves() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With an empty table, main is expected to ask for CreateNewPatternActivity; cancelling
        // that request finishes main.
        Intent ask = requested(main);
        assertEquals(CreateNewPatternActivity.class.getName(), ask.getComponent().getClassName());
        shadowOf(main).receiveResult(ask, RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void createPatternStoresItAndBackCancels() throws Exception {
        Activity create = Robolectric.buildActivity(CreateNewPatternActivity.class).setup().get();
        // isPatternCreateNeed emits a row count here: 0 before drawing and 1 after the three-dot
        // pattern is stored.
        assertEquals(0, (int) dao().isPatternCreateNeed().blockingFirst());
        draw(create, 0, 1, 4);
        // Storing happens off the main thread, so the test waits for the screen to finish rather
        // than checking right after the touches.
        waitFor(create::isFinishing);
        assertEquals(RESULT_OK, shadowOf(create).getResultCode());
        assertEquals(1, (int) dao().isPatternCreateNeed().blockingFirst());

        Activity back = Robolectric.buildActivity(CreateNewPatternActivity.class).setup().get();
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(RESULT_CANCELED, shadowOf(back).getResultCode());
    }

    @Test
    public void storedPatternIsValidatedOnceThenTabsShow() throws Exception {
        // With a pattern stored, main requests the validation screen instead of the creation one.
        dao().createPattern(new PatternEntity("012")).blockingAwait();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent ask = requested(main);
        assertEquals(OverlayValidationActivity.class.getName(), ask.getComponent().getClassName());
        OverlayValidationActivity check =
                Robolectric.buildActivity(OverlayValidationActivity.class, ask).setup().get();
        // the stored pattern loads on an io thread
        Field saved = OverlayValidationActivity.class.getDeclaredField("savedPattern");
        saved.setAccessible(true);
        waitFor(() -> {
            try {
                return saved.get(check) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // The diagonal 0,4,8 does not match "012", so the screen stays open with a toast. The row
        // 0,1,2 then matches, and the screen finishes with OK.
        draw(check, 0, 4, 8);
        assertEquals(app.getString(R.string.wrong_pattern), ShadowToast.getTextOfLatestToast());
        assertFalse(check.isFinishing());
        draw(check, 0, 1, 2);
        assertTrue(check.isFinishing());
        assertEquals(RESULT_OK, shadowOf(check).getResultCode());

        // Feeding OK back to main builds two tabs, titled from the first two entries of
        // R.array.tabs.
        shadowOf(main).receiveResult(ask, RESULT_OK, null);
        assertFalse(main.isFinishing());
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        String[] titles = app.getResources().getStringArray(R.array.tabs);
        assertEquals(2, tabs.getTabCount());
        for (int i = 0; i < 2; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }
        // once validated, a new emission of the count asks nothing more
        int[] emits = {0};
        // observeForever counts the value current at subscription plus the one after the next
        // insert, so 2 means the second insert was seen.
        main.getViewModel().getPatternCreateNeed().observeForever(need -> emits[0]++);
        dao().createPattern(new PatternEntity("012")).blockingAwait();
        waitFor(() -> emits[0] == 2);
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // The table now holds two rows, so this launch requests validation. Cancelling it finishes
        // the activity.
        MainActivity denied = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(denied).receiveResult(requested(denied), RESULT_CANCELED, null);
        assertTrue(denied.isFinishing());
    }

    @Test
    public void drawerItemsStartTheirIntentsAndBackClosesDrawerFirst() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Consumes the pattern request main sends on start. The clear then drops any other queued
        // start, so the next pops see only the drawer's intents.
        requested(main);
        shadowOf(main).clearNextStartedActivities();
        NavigationView nav = main.findViewById(R.id.nav_view);

        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_feedback));
        Intent feedback = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals(app.getPackageName(), feedback.getComponent().getPackageName());

        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_rate_us));
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rate link carries this package name as its id query parameter.
        assertEquals(app.getPackageName(), rate.getData().getQueryParameter("id"));

        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_share));
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(app.getString(R.string.app_name)));

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        main.findViewById(R.id.drawer_icon).performClick();
        frames(main);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // The first back only closes the open drawer. The second, with the drawer closed, finishes
        // the activity.
        main.onBackPressed();
        frames(main);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void factoriesBuildTheirObjects() throws Exception {
        MainViewModel model = MainViewModel_Factory.create(
                () -> AppDatabase.getInstance(app).patternDao(), UserPreferencesRepository::new).get();
        waitFor(() -> Boolean.TRUE.equals(model.getPatternCreateNeed().getValue()));
        assertSame(app, NotificationHelperFactory.create(() -> app).get().getBaseContext());
        assertNotNull(ConnectivityCheckerFactory.create(() -> app, () -> AppDatabase.getInstance(app))
                .get());
        List<String> packages = PackageWhitelist.INSTANCE.getPackages();
        assertTrue(packages.contains("com.android.packageinstaller"));
        // Each call returns a different list object, so a caller changing one copy does not affect
        // the next.
        assertNotSame(packages, PackageWhitelist.INSTANCE.getPackages());
    }

    private PatternDao dao() {
        return AppDatabase.getInstance(app).patternDao();
    }

    /** The intent the activity started for a result, once its io work has posted it. */
    private static Intent requested(Activity activity) throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local variable.
        IntentForResult[] next = new IntentForResult[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return next[0].intent;
    }

    /**
     * At most 250 polls 20 ms apart, about 5 s, before the test fails with "timed out". Each poll
     * idles the main looper first, so results posted from io threads are delivered.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 250);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Robolectric draws no frames by itself: draw them so the drawer's slide runs to its end. */
    private static void frames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap is the size of the decor view, which must already be laid out:
        // Bitmap.createBitmap throws for a zero width or height.
        Canvas canvas = new Canvas(
                Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 steps of 17 ms give about one second of looper time, with a draw after each step.
        for (int i = 0; i < 60; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(17));
            decor.draw(canvas);
        }
    }

    /** Draws the dots (id = row * 3 + column) on the screen's pattern lock view. */
    private static void draw(Activity activity, int... dots) {
        View view = activity.findViewById(R.id.patternLockView);
        // Padding is not accounted for here, unlike the ScreensTest helper. For example, dot 5 is
        // touched at (2.5w, 1.5h).
        float w = view.getWidth() / 3f;
        float h = view.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        // Gives DOWN on the first dot, MOVE on each later dot, and UP repeating the last. Unlike
        // ScreensTest, the main looper is not idled afterwards; callers rely on waitFor or the
        // looper to see results.
        for (int i = 0; i <= dots.length; i++) {
            int dot = dots[Math.min(i, dots.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t, action, (dot % 3 + .5f) * w, (dot / 3 + .5f) * h, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }
}
