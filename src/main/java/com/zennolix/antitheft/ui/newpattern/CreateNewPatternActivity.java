/*
 * Lets the user draw a new guard pattern and saves it in the app database. When a drawing is
 * complete it is turned into text and inserted off the main thread. The REPLACE rule means it
 * overwrites any earlier pattern. The activity finishes only after the insert completes. The
 * subscription sits in a CompositeDisposable disposed in onDestroy, so a write that ends after the
 * screen is gone no longer calls back into it.
 */
package com.zennolix.antitheft.ui.newpattern;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.zennolix.antitheft.R;
import com.zennolix.antitheft.data.database.local.AppDatabase;
import com.zennolix.antitheft.data.database.pattern.PatternEntity;
import com.zennolix.antitheft.util.rx.RxExtensions;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

/**
 * Stores the drawn pattern as the guard pattern, then finishes with RESULT_OK. Back cancels.
 */
public final class CreateNewPatternActivity extends AppCompatActivity {

    public static final Companion Companion = new Companion();

    private final CompositeDisposable disposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new_pattern);

        // Declared final so the listener below can pass it to patternToString.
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
                // Any completed drawing is saved at once, with no second drawing asked for to
                // confirm it.
                PatternEntity entity = new PatternEntity(
                        PatternLockUtils.patternToString(patternLockView, pattern));
                // The insert runs on the IO scheduler because Room rejects database access on the
                // main thread by default. Results come back on the main thread, so setResult and
                // finish run on the UI thread.
                RxExtensions.plusAssign(disposable, AppDatabase.getInstance(getApplicationContext())
                        .patternDao()
                        .createPattern(entity)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action() {
                            @Override
                            public void run() {
                                setResult(RESULT_OK);
                                finish();
                            }
                        }));
            }

            @Override
            public void onCleared() {
            }
        });
    }

    @Override
    protected void onDestroy() {
        // After disposal the completion callback no longer runs, so finish is never called on a
        // destroyed activity.
        disposable.dispose();
        super.onDestroy();
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * The intent carries no extras; the screen needs nothing from its caller.
         */
        public Intent createNewPatternIntent(Context context) {
            return new Intent(context, CreateNewPatternActivity.class);
        }
    }
}
