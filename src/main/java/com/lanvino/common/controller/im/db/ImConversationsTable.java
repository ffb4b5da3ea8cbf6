package com.lanvino.common.controller.im.db;

import android.database.sqlite.SQLiteDatabase;

import com.lanvino.common.util.Log;

/**
 * The IM conversations: one row per session (Type is the session type's ordinal; for a group chat
 * ImAddress holds the room and MUCRoom the participants), soft-deleted through Deleted.
 */
public class ImConversationsTable {
    private static final String[] TABLE_INDEXES = new String[] {
            "CREATE INDEX IF NOT EXISTS idx_ImConversations_AccountId ON ImConversations(AccountId)",
            "CREATE INDEX IF NOT EXISTS idx_ImConversations_Type_Deleted ON ImConversations(Type, Deleted)"
    };

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS ImConversations ("
                    + "Id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "Type INTEGER, "
                    + "ImAddress TEXT, "
                    + "DisplayName TEXT, "
                    + "ContactId INTEGER, "
                    + "AccountId TEXT, "
                    + "ModTime INTEGER, "
                    + "ExternalId TEXT, "
                    + "MUCRoom TEXT, "
                    + "Deleted INTEGER DEFAULT 0)");

        for (String indexSqlStatement : TABLE_INDEXES) {
            db.execSQL(indexSqlStatement);
        }
    }

    /**
     * Version 3 brought soft deletion of conversations, as it did for messages: existing rows
     * start undeleted.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("ImConversationsTable", "Upgrading table from version " + oldVersion + " to " + newVersion);
        if (oldVersion < 3) {
            String[] updateSqls = new String[] {
                    "ALTER TABLE ImConversations ADD COLUMN Deleted INTEGER DEFAULT 0",
                    "UPDATE ImConversations SET Deleted = 0"
            };
            ImDatabaseHelper.executeUpdateSqls(db, updateSqls, "ImConversationsTable", "upgradeFromVer2ToVer3");
        }
        for (String indexSqlStatement : TABLE_INDEXES) {
            db.execSQL(indexSqlStatement);
        }
    }
}
