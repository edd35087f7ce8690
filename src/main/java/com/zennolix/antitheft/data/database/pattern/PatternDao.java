/*
 * Room queries on the pattern table, returned as RxJava types that run only when subscribed.
 */
package com.zennolix.antitheft.data.database.pattern;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;

@Dao
public interface PatternDao {

    /**
     * The number of stored patterns. It emits again whenever the table changes.
     */
    @Query("SELECT COUNT(*) FROM pattern")
    Flowable<Integer> isPatternCreateNeed();

    /**
     * REPLACE overwrites the row with the same primary key, so with the fixed id the table never
     * holds more than one row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Completable createPattern(PatternEntity pattern);

    /**
     * Completes empty when no pattern is stored.
     */
    @Query("SELECT pattern_metadata FROM pattern LIMIT 1")
    Maybe<String> getPattern();
}
