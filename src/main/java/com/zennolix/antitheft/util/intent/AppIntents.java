/*
 * Builds the intents behind the contact, rate and share actions. Each call returns a new Intent
 * that the caller must start.
 */
package com.zennolix.antitheft.util.intent;

import android.content.Intent;
import android.net.Uri;

import com.zennolix.antitheft.antitheft.FeedbackActivity;

/**
 * The drawer's intents. They need no Context: the feedback screen is named by this app's package.
 */
public final class AppIntents {

    /**
     * The only instance; its constructor is private.
     */
    public static final AppIntents INSTANCE = new AppIntents();

    private static final String PACKAGE_NAME = "com.zennolix.antitheft";

    private AppIntents() {
    }

    public final Intent contactUs() {
        // Setting both package and class name makes this an explicit intent for FeedbackActivity
        // in this app.
        return new Intent().setClassName(PACKAGE_NAME, FeedbackActivity.class.getName());
    }

    public final Intent rateApp() {
        // The market: scheme needs an installed store app to handle it; without one, starting this
        // intent throws ActivityNotFoundException.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE_NAME));
    }

    public final Intent shareApp() {
        // ACTION_SEND with text/plain lets any sharing app receive the store-link text.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT,
                "Anti Theft Alarm: https://play.google.com/store/apps/details?id=" + PACKAGE_NAME);
        return intent;
    }
}
