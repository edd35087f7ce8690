/*
 * Pairs a Context with the app database, both fixed at construction and never reassigned.
 */
package com.zennolix.antitheft.factory;

import android.content.Context;

import com.zennolix.antitheft.data.database.local.AppDatabase;

/**
 * Holds the application context and the app database that ConnectivityCheckerFactory hands it.
 */
public final class AppRepository {

    private final Context context;
    private final AppDatabase database;

    public AppRepository(Context context, AppDatabase database) {
        this.context = context;
        this.database = database;
    }
}
