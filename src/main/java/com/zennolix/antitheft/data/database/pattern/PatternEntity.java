/*
 * A Room row holding the guard pattern's drawing as text.
 */
package com.zennolix.antitheft.data.database.pattern;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The guard pattern. Every pattern is stored under the same id, so a new one replaces the old.
 */
@Entity(tableName = "pattern")
public class PatternEntity {

    @PrimaryKey
    public int id;

    @ColumnInfo(name = "pattern_metadata")
    public String patternMetadata;

    public PatternEntity(String patternMetadata) {
        this.id = 1;
        // Both pattern screens produce this text with PatternLockUtils.patternToString, and
        // validation compares it by plain string equality.
        this.patternMetadata = patternMetadata;
    }
}
