/*
 * Asks the user to redraw the guard pattern and compares it with the one stored in the app
 * database. onCreate starts loading the stored pattern on an IO thread and delivers it into
 * savedPattern on the main thread. Meanwhile the lock view's completion callback turns each
 * drawing into text and checks it against that field. The load's subscription is disposed in
 * onDestroy.
 */
package com.zennolix.antitheft.ui.overlay.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.zennolix.antitheft.R;
import com.zennolix.antitheft.data.database.local.AppDatabase;
import com.zennolix.antitheft.util.rx.RxExtensions;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Finishes with RESULT_OK once the stored guard pattern is drawn. Another pattern is reported and
 * cleared; back cancels.
 */
public final class OverlayValidationActivity extends AppCompatActivity {

    public static final Companion Companion = new Companion();

    /**
     * Key under which overlayValidationIntent stores the package name.
     */
    private static final String EXTRA_PACKAGE_NAME = "package_name";

    private final CompositeDisposable disposable = new CompositeDisposable();
    /**
     * Null until the load emits, and stays null if no pattern is stored, since the Maybe then
     * completes empty. While it is null every drawing counts as wrong. observeOn keeps both its
     * write and its reads on the main thread.
     */
    private String savedPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overlay_validation);

        // A Maybe emits at most once, so a pattern changed while this screen is open is not picked
        // up.
        RxExtensions.plusAssign(disposable, AppDatabase.getInstance(getApplicationContext())
                .patternDao()
                .getPattern()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String pattern) {
                        savedPattern = pattern;
                    }
                }));

        final PatternLockView patternLockView = findViewById(R.id.patternLockView);
        patternLockView.addPatternLockListener(new PatternLockViewListener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onProgress(List<PatternLockView.Dot> progressPattern) {
            }

            @Override
            public void onComplete(List<PatternLockView.Dot> pattern) {
                // The drawn text is the receiver and savedPattern the argument, so a null
                // savedPattern gives false rather than a NullPointerException.
                if (PatternLockUtils.patternToString(patternLockView, pattern).equals(savedPattern)) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(OverlayValidationActivity.this, R.string.wrong_pattern,
                            Toast.LENGTH_SHORT).show();
                    // Resets the lock view so the next attempt starts from an empty grid.
                    patternLockView.clearPattern();
                }
            }

            @Override
            public void onCleared() {
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops a load that finishes late from writing into a destroyed activity.
        disposable.dispose();
        super.onDestroy();
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * The package name travels as an extra under EXTRA_PACKAGE_NAME.
         */
        public Intent overlayValidationIntent(Context context, String packageName) {
            return new Intent(context, OverlayValidationActivity.class)
                    .putExtra(EXTRA_PACKAGE_NAME, packageName);
        }
    }
}
