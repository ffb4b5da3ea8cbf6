/*
 * Creates a name/value table with no indexes. onUpgrade only logs and makes no schema change.
 */
package com.lanvino.common.controller.im.db;

import android.database.sqlite.SQLiteDatabase;

import com.lanvino.common.util.Log;

public class ImMetadataTable {
    private static final String[] TABLE_INDEXES = new String[] { };

    public static void onCreate(SQLiteDatabase db) {
        // A NULL Name aborts the statement. Inserting an existing Name deletes the old row and
        // stores the new one, so each Name holds a single value.
        db.execSQL("CREATE TABLE IF NOT EXISTS ImMetadata " + 
                    "(Id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
                    "Name TEXT NOT NULL ON CONFLICT ABORT, " +
                    "Value TEXT, " +
                    "CONSTRAINT ImMetadataNameConstraint UNIQUE(Name) ON CONFLICT REPLACE)");
        
        for (String indexSqlStatement : TABLE_INDEXES) {
            db.execSQL(indexSqlStatement);
        }
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("ImMetadataTable", "Upgrading table from version " + oldVersion + " to " + newVersion);
    }
}
