/*
 * Defines the SQLite schema for stored instant messages. onCreate builds the whole current table
 * and its indexes at once, while onUpgrade brings an older database forward by running each
 * version step it has not yet passed. The steps must run in ascending order because later ones
 * assume the columns that earlier ones add. Each step hands its SQL to
 * ImDatabaseHelper.executeUpdateSqls together with a tag and the step name.
 */
package com.lanvino.common.controller.im.db;

import android.database.sqlite.SQLiteDatabase;

import com.lanvino.common.util.Log;

public class ImMessagesTable {
    /**
     * These run after the table exists. IF NOT EXISTS lets them repeat harmlessly against a
     * database that already has an index, such as the ServerId/ConversationId index that the
     * version 2 to 3 step also creates.
     */
    private static final String[] TABLE_INDEXES = new String[] {
            "CREATE INDEX IF NOT EXISTS idx_ImMessages_ConversationId ON ImMessages(ConversationId)",
            "CREATE INDEX IF NOT EXISTS idx_ImMessages_Read ON ImMessages(Read)",
            "CREATE INDEX IF NOT EXISTS idx_ImMessages_Pending ON ImMessages(Pending)",
            "CREATE INDEX IF NOT EXISTS idx_ImMessages_ExternalId_ConversationId ON ImMessages(ExternalId, ConversationId)",
            "CREATE INDEX IF NOT EXISTS idx_ImMessages_ServerId_ConversationId ON ImMessages(ServerId, ConversationId)",
            "CREATE INDEX IF NOT EXISTS idx_ImMessages_Read_ConversationId ON ImMessages(Read, ConversationId)",
            "CREATE INDEX IF NOT EXISTS idx_ImMessages_ConversationId_Time ON ImMessages(ConversationId, Time DESC)"
    };

    public static void onCreate(SQLiteDatabase db) {
        // Builds the latest layout directly, so a fresh database already has every column the
        // upgrade steps would add. If the table already exists, this statement leaves it
        // untouched.
        db.execSQL( "CREATE TABLE IF NOT EXISTS ImMessages ("
                    + "Id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "ConversationId INTEGER REFERENCES ImConversations(Id), "
                    + "Incoming INTEGER,"
                    + "Read INTEGER, "
                    + "Time INTEGER, "
                    + "ModTime INTEGER, "
                    + "Message TEXT, "
                    + "ExternalId TEXT, "
                    + "SyncUid INTEGER DEFAULT 0, "
                    + "Pending INTEGER, "
                    + "Delivery INTEGER, "
                    + "Deleted INTEGER, " // true if this record was deleted
                    + "Error INTEGER, "
                    + "ServerId INTEGER, "
                    + "XmppThreadId TEXT, "
                    + "SyncRev TEXT, "
                    + "RemoteAddress TEXT, "
                    + "FileTransferState INTEGER, "
                    + "FilePath TEXT, "
                    + "FileSize INTEGER)");
        
        for (String indexSqlStatement : TABLE_INDEXES) {
            db.execSQL(indexSqlStatement);
        }
    }

    /**
     * Each check looks only at oldVersion, so every step newer than the stored version runs,
     * oldest first. For example, oldVersion 3 skips the first two steps and runs 3→4 and then 4→5.
     * newVersion is only logged, and an oldVersion of 5 or more runs nothing.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("ImMessagesTable", "Upgrading table from version " + oldVersion + " to " + newVersion);
        if (oldVersion < 2) {
            upgradeFromVer1ToVer2(db);
        }
        if (oldVersion < 3) {
            upgradeFromVer2ToVer3(db);
        }
        if (oldVersion < 4) {
            upgradeFromVer3ToVer4(db);
        }
        if (oldVersion < 5) {
            upgradeFromVer4ToVer5(db);
        }
        
    }
    
    private static void upgradeFromVer1ToVer2(SQLiteDatabase db) {
        String[] updateSqls = new String[] { 
                "ALTER TABLE ImMessages ADD COLUMN FilePath TEXT",
                "ALTER TABLE ImMessages ADD COLUMN FileSize INTEGER",
                "ALTER TABLE ImMessages ADD COLUMN FileTransferState INTEGER" 
        };
        ImDatabaseHelper.executeUpdateSqls(db, updateSqls, "ImMessagesTable", "upgradeFromVer1ToVer2");
    }

    /**
     * ModTime is filled from Time only where it is still NULL, and Deleted is set to 0 on every
     * existing row. The SyncUid-based index is replaced by a ServerId-based one, while the SyncUid
     * column itself stays.
     */
    private static void upgradeFromVer2ToVer3(SQLiteDatabase db) {
        String[] updateSqls = new String[] { 
                "ALTER TABLE ImMessages ADD COLUMN ModTime INTEGER",
                "ALTER TABLE ImMessages ADD COLUMN Deleted INTEGER",
                "ALTER TABLE ImMessages ADD COLUMN ServerId INTEGER",
                "ALTER TABLE ImMessages ADD COLUMN XmppThreadId TEXT",
                "ALTER TABLE ImMessages ADD COLUMN SyncRev TEXT",

                // copy 'Time' field into new 'ModTime' field
                "UPDATE ImMessages SET ModTime = Time WHERE ModTime is NULL",

                // initially nothing is deleted
                "UPDATE ImMessages SET Deleted = 0",

                // Remove old idx_ImMessages_SyncUid_ConversationId index...
                "DROP INDEX IF EXISTS idx_ImMessages_SyncUid_ConversationId",
                // ...replace it with a new one => idx_ImMessages_ServerId_ConversationId
                "CREATE INDEX IF NOT EXISTS idx_ImMessages_ServerId_ConversationId ON ImMessages(ServerId, ConversationId)"
        };
        ImDatabaseHelper.executeUpdateSqls(db, updateSqls, "ImMessagesTable", "upgradeFromVer2ToVer3");
    }

    /**
     * Existing rows get Error 0 instead of NULL. The ALTER has to come before the UPDATE that
     * refers to the new column.
     */
    private static void upgradeFromVer3ToVer4(SQLiteDatabase db) {
        String[] updateSqls = new String[] {
                "ALTER TABLE ImMessages ADD COLUMN Error INTEGER",
                "UPDATE ImMessages SET Error = 0"
        };
        ImDatabaseHelper.executeUpdateSqls(db, updateSqls, "ImMessagesTable", "upgradeFromVer3ToVer4");
    }

    /**
     * RemoteAddress gets no backfill, so rows created before this step keep NULL in it.
     */
    private static void upgradeFromVer4ToVer5(SQLiteDatabase db) {
        String[] updateSqls = new String[] {
                "ALTER TABLE ImMessages ADD COLUMN RemoteAddress TEXT"
        };
        ImDatabaseHelper.executeUpdateSqls(db, updateSqls, "ImMessagesTable", "upgradeFromVer4ToVer5");
    }
}
