/*
 * A Room database whose only table holds the guard pattern, at schema version 1 with no exported
 * schema. Callers reach it only through getInstance.
 */
package com.zennolix.antitheft.data.database.local;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.zennolix.antitheft.data.database.pattern.PatternDao;
import com.zennolix.antitheft.data.database.pattern.PatternEntity;

/**
 * One instance per process, so a pattern saved by one screen reaches the queries another screen
 * observes.
 */
@Database(entities = {PatternEntity.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static AppDatabase instance;

    public abstract PatternDao patternDao();

    // synchronized so two threads can't each build an instance. Using the application context
    // keeps the cached database from holding an activity alive.
    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class,
                    "app_database").build();
        }
        return instance;
    }
}
