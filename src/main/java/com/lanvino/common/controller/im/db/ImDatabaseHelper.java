/*
 * Stores instant-messaging conversations, their messages and key/value metadata in a per-owner
 * SQLite database, and maps rows to and from ImSession and InstantMessage objects. One helper per
 * owner is cached in a static map, and the database methods work on the helper's shared connection
 * from getReadableDatabase or getWritableDatabase, closing only their cursors. A message can be
 * stored only once its session has a positive id, because each message row carries that id as
 * ConversationId. When remote sync applies to a one-to-one XMPP session, deletions only set the
 * Deleted flag and several reads narrow to messages that have a server id or sync revision;
 * otherwise rows are removed outright. Schema creation and upgrades are handed to the three table
 * classes, followed by data rewrites for older versions, and an export/import pair serves database
 * migration.
 */
package com.lanvino.common.controller.im.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Pair;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.remotesync.RemoteSyncUtil;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ImDatabaseHelper extends SQLiteOpenHelper {
	private final static String LOG_TAG = ImDatabaseHelper.class.getSimpleName();

    /**
     * Schema version passed to SQLiteOpenHelper; raising it makes onUpgrade run with the stored
     * version as oldVersion, and migrationReadImSessions stamps exports with it.
     */
    private final static int DATABASE_VERSION = 5;

	/**
	 * Controller used to reach the Android context, the accounts controller (to turn AccountId
	 * strings into Account objects) and the IM controller (to find live sessions).
	 */
	private IController mCtrl;
    /**
     * Owner key this helper was created for; besides naming the database file it only appears in
     * migration log output.
     */
    private String mOwner = null;
    /**
     * Cache of helpers keyed by owner; HashMap accepts a null key, which is the key the
     * one-argument getInstance uses, so owner-less callers share one helper.
     */
    private static HashMap<String, ImDatabaseHelper> sInstances = new HashMap<String, ImDatabaseHelper>();
	
	/**
	 * Private so that helpers are only built through getInstance, which keeps one helper per
	 * owner.
	 */
	private ImDatabaseHelper(Context aContext, IController aCtrl, String owner ) {
        super(aContext, getDbName(owner), null, DATABASE_VERSION);
        mCtrl = aCtrl;
        mOwner =  owner;
    }

    /**
     * Returns the helper cached under the null owner, creating it on first use.
     */
    public static ImDatabaseHelper getInstance(IController aCtrl) {
        return getInstance(aCtrl, null);
    }

    /**
     * Lazily creates and caches the helper for owner; later calls with an equal owner string
     * return the same object, and aCtrl is only used by the call that creates it.
     */
    public static ImDatabaseHelper getInstance(IController aCtrl, String owner) {
        ImDatabaseHelper instance = sInstances.get(owner);
        if(instance == null) {
            instance = new ImDatabaseHelper(aCtrl.getContext(), aCtrl, owner);
            sInstances.put(owner, instance);
        }
        return instance;
    }

    /**
     * Closes the owner's database connection and drops the cached helper, so the next getInstance
     * with that owner builds a new one; owners with no cached helper are ignored.
     */
    public static void destroyInstance(String owner) {
        ImDatabaseHelper instance = sInstances.get(owner);
        if(instance != null) {
            instance.closeDB();
            sInstances.remove(owner);
        }
    }

    /**
     * Substitutes owner into the file name pattern, so owner "user1" gives IM{user1}.db; for a
     * null or empty owner the pattern string itself is returned unformatted.
     */
    private static String getDbName(String owner){
        return TextUtils.isEmpty(owner) ? "IM{%s}.db" : String.format("IM{%s}.db", owner);
    }

    /**
     * Runs only when the database file does not exist yet; each table class creates its own table,
     * metadata first, then conversations, then messages.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        ImMetadataTable.onCreate(db);
        ImConversationsTable.onCreate(db);
        ImMessagesTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(LOG_TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
        // The table classes get their upgrade calls before the data rewrites below, so the
        // rewrites see the tables as those calls leave them.
        ImMetadataTable.onUpgrade(db, oldVersion, newVersion);
        ImConversationsTable.onUpgrade(db, oldVersion, newVersion);
        ImMessagesTable.onUpgrade(db, oldVersion, newVersion);
        // The rewrites are cumulative: an upgrade from version 2 to 5 runs both, first the account
        // id shift and then the sender prefix split; from version 3 or 4 only the second one runs.
        if(oldVersion < 3) {
            upgradeFromVer2ToVer3(db);
        }
        if(oldVersion < 5) {
            upgradeFromVer4ToVer5(db);
        }
    }

    /**
     * Runs each statement on its own; a failing statement is logged with logPrefix and skipped, so
     * the remaining statements still execute and no exception reaches the caller.
     */
    static void executeUpdateSqls(SQLiteDatabase aDB,  String[] aSqls, String logTag, String logPrefix) {
        for(String sql: aSqls) {
            try {
                aDB.execSQL(sql);
            }
            catch(Exception ex){
                Log.e(logTag, logPrefix + " error while executing " + sql + ", exception: "+ ex.getMessage() + " skipping SQL");
            }
        }
    }

    /**
     * Drops the old sync table and decreases by one the numeric suffix of every "acc_" account id
     * stored in the conversations table.
     */
    private void upgradeFromVer2ToVer3(SQLiteDatabase aDB) {
        // Ids and new account strings are collected first and the updates applied only after the
        // cursor is closed, so rows are not rewritten while the query still iterates them.
        aDB.execSQL("DROP TABLE IF EXISTS ImSyncTable");
        ArrayList<Pair<Long, String>> idsAccPairList = new ArrayList<Pair< Long, String>>();
        Cursor c = aDB.query("ImConversations",
                new String[] {"Id", "AccountId" } ,
                null, null, null, null, null);
        if(c != null && c.moveToFirst()){
            do {
                long id = c.getLong(c.getColumnIndex("Id"));
                String acc = c.getString(c.getColumnIndex("AccountId"));
                // Example: AccountId "acc_3" becomes "acc_2"; values without the acc_ prefix are
                // left unchanged and are not collected.
                if(acc.startsWith("acc_") ) {
                    acc = "acc_" + (getAccountId(acc) -1 );
                    idsAccPairList.add(new Pair< Long, String>(id, acc));
                }
            } while(c.moveToNext());
        }
        closeCursor(c);

        // One ContentValues and one parameter array are reused across the loop, since each update
        // sets only AccountId for a single Id.
        String[] whereParams = new String[1];
        ContentValues value = new ContentValues();
        for(Pair< Long, String> idAccPair : idsAccPairList) {
            value.put("AccountId", idAccPair.second);
            whereParams[0] = String.valueOf(idAccPair.first); 
            aDB.update("ImConversations", value, "Id = ?" , whereParams); 
        }
    }

    /**
     * Moves the "address: " prefix of group chat messages (Incoming = 0) out of the message text
     * into the RemoteAddress column.
     */
    private void upgradeFromVer4ToVer5(SQLiteDatabase aDB) {
        // The counters and the start time only feed the final log line.
        long start = System.currentTimeMillis();
        int noOfConversations = 0;
        int noOfMessages = 0;
        boolean isValid = false;
        // Collects the ids of group chat conversations, those with a MUCRoom value, into an SQL
        // list such as (3, 7, 12) for the IN clause of the message query.
        StringBuilder gcConvSqlList = new StringBuilder();
        Cursor c = aDB.query( "ImConversations",
                new String[] { "Id" },
                "MUCRoom IS NOT NULL",
                null, null, null, null);
        if( c != null && c.moveToFirst() ){
            noOfConversations = c.getCount();
            gcConvSqlList.append("(");
            boolean addComma = false;
            do {
                long id = c.getLong(c.getColumnIndex( "Id"));
                // addComma is false only for the first id, so separators go between ids with none
                // leading or trailing.
                if(addComma){
                    gcConvSqlList.append(", ");
                }
                else {
                    addComma = true;
                }
                gcConvSqlList.append(id);                
            } while( c.moveToNext() );
            gcConvSqlList.append(")") ;
            isValid = true;
        }
        closeCursor(c);

        // isValid stays false when no group chat conversation exists, which keeps an empty IN ()
        // list out of the message query.
        if(isValid){
            Cursor cMessages = aDB.query( "ImMessages",
                    new String[] { "Id", "Message" },
                    "ConversationId IN " + gcConvSqlList.toString() + " AND Incoming = 0",
                    null, null, null, null );
            if(cMessages != null && cMessages.moveToFirst()) {
                noOfMessages = cMessages.getCount();
                ContentValues cv = new ContentValues();
                do {
                    long id = cMessages.getLong(cMessages.getColumnIndex( "Id"));
                    String msg = cMessages.getString(cMessages.getColumnIndex( "Message"));

                    // Only text with a ": " before its last two characters is split, at the first
                    // occurrence. Example: "alice: see you: soon" gives RemoteAddress "alice" and
                    // Message "see you: soon"; "alice: " ends with the separator and stays
                    // unchanged.
                    if(msg.contains(": ") && !msg.endsWith(": ")) {
                        int pos = msg.indexOf(": ");
                        String remoteAddress = msg.substring(0, pos);
                        String message = msg.substring( pos + 2);
                        cv.clear();
                        cv.put("Message", message);
                        cv.put("RemoteAddress", remoteAddress);
                        aDB.update("ImMessages", cv, "Id = ?",
                                new String[]{ String.valueOf( id ) } );
                    }
                } while( cMessages.moveToNext() );
            }
            closeCursor(cMessages);

        }

        long duration = System.currentTimeMillis() - start;
        Log.d(LOG_TAG, "upgradeFromVer4ToVer5 - noOfConv:" + noOfConversations + " noOfMsgs:" + noOfMessages + " time:" + duration + "ms");
    }

    /**
     * Fetches the helper's shared connection and closes it when open; destroyInstance is the
     * caller.
     */
    private void closeDB() {
        SQLiteDatabase db = this.getReadableDatabase();
        if(db != null && db.isOpen()) {
            db.close();
        }
    }

    /**
     * True only when the remote sync feature is available, the session is a one-to-one chat on an
     * XMPP account and that account has RemoteSyncEnabled; a null session or account yields false.
     * The result picks the flag-only delete paths and the server id filters used in reads.
     */
    private static boolean remoteSyncEnabled(ImSession aSession) {
        return  RemoteSyncUtil.checkFeature() && aSession != null && !aSession.isGroupChat()
                && aSession.getAccount() != null && aSession.getAccount().getType() == EAccountType.Xmpp
                && aSession.getAccount().getBool(EAccSetting.RemoteSyncEnabled);
    }

    //___________________________________________ ImConversation table handling
    public long createImConversation(ImSession aImConversation) {
    	// Returns the conversation id and writes it back into aImConversation. Null input returns
    	// 0; a session that already has an id only refreshes its last message info; a row matching
    	// account, address and type is reused and restored if marked deleted; otherwise a new row
    	// is inserted, and insert's -1 on failure becomes the id.
    	Log.d(LOG_TAG, "createImConversation " + getImSessionBasicInfo(aImConversation));
    	long imConversationId = 0;

    	if(aImConversation == null) {
    		Log.e(LOG_TAG, "createImConversation - error, imConversation is null!");
			return imConversationId;
		}

        if(aImConversation.getId() > 0) {
            aImConversation.updateLastMsgInfo();
            return aImConversation.getId();
		}

    	ImSession dbImConversation = getImConversation(aImConversation.getAccountId(), aImConversation.getRemoteAddress() , aImConversation.getSessionType());
		if(dbImConversation != null && dbImConversation.getId() > 0){
			aImConversation.setId(dbImConversation.getId());
            if(dbImConversation.isSessionDeleted()) {
                aImConversation.setDeleted(false);
                updateImSessionDeletedStatus(aImConversation);
            }
            return dbImConversation.getId();
		}

    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	ContentValues cv = new ContentValues();
    	cv.put("Type",	aImConversation.getSessionType().ordinal());
    	cv.put("ImAddress",	aImConversation.getRemoteAddress());
    	cv.put("DisplayName",	aImConversation.getRemoteName());
    	cv.put("ContactId",	aImConversation.getContactId());
    	cv.put("AccountId", 	aImConversation.getAccountId());
        // ModTime falls back to the current time when the session has no last message date, so a
        // new empty conversation sorts first in getAllImConversations, which orders by ModTime
        // descending.
        cv.put("ModTime", aImConversation.getLastMessageDate() != null ? aImConversation.getLastMessageDate().getTime() : (new Date()).getTime());
        cv.put("ExternalId", aImConversation.getExternalId());
        cv.put("Deleted",	aImConversation.isSessionDeleted()?"1":"0");
        // For group chats the room name replaces the remote address in ImAddress and the
        // participant string goes into MUCRoom; getImConversationFromCursor reads them back the
        // same way.
        if(!TextUtils.isEmpty(aImConversation.getMUCRoom())) {
            cv.put("ImAddress",	aImConversation.getMUCRoom());
            cv.put("MUCRoom", aImConversation.getParticipantsForDBSave());
        }

        imConversationId = db.insert("ImConversations", null, cv);
        aImConversation.setId(imConversationId);
    	return imConversationId;
    }

    /**
     * Writes the session's in-memory deleted flag to its conversation row as "1" or "0"; returns
     * false for a null or unsaved session or when no row matched.
     */
    private boolean updateImSessionDeletedStatus(ImSession aImConversation) {
        Log.d(LOG_TAG, "updateImSessionDeletedStatus from DB " + getImSessionBasicInfo(aImConversation));
        if(printImConversationError(aImConversation, "updateImConversationModTime")) {
           return false;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("Deleted",	aImConversation.isSessionDeleted()?"1":"0");

        int ret = db.update("ImConversations", values,
                "Id= ?", new String[] { String.valueOf( aImConversation.getId()) } );
        return ret > 0;
    }

    /**
     * Updates messages of the conversation whose Time is at or before aDateCreated in
     * milliseconds; returns true when any row changed, and false for a null or unsaved session.
     */
    public boolean updateImSessionDetails(ImSession aImConversation, boolean markAsRead, boolean deleteMessages, long aDateCreated) {
        if (aImConversation == null || aImConversation.getId() <= 0) {
            Log.e(LOG_TAG, "updateImSessionDetails error - session is null or no valid id");
            return false;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        // Both flags are written on every matched row. Example: markAsRead true and deleteMessages
        // false set Read=1, Deleted=0 on unread incoming messages up to the date; deleteMessages
        // true flags every undeleted message up to the date, either direction, with Read taken
        // from markAsRead.
        String deleteValue = deleteMessages? "1" : "0";
        String readValue = markAsRead? "1" : "0";
        ContentValues values = new ContentValues();
        values.put("Deleted", deleteValue);
        values.put("Read", readValue);


        String incomingStr = " AND Incoming = " + InstantMessage.EInstantMessageType.Incoming.ordinal();
        String whereLabel = deleteMessages? "ConversationId = ? AND Time <= ? AND Deleted = 0 " :
                "ConversationId = ? AND Time <= ? AND Deleted = 0 AND Read = 0" + incomingStr;

        int ret = db.update("ImMessages", values, whereLabel,
                new String[] { String.valueOf( aImConversation.getId() ), String.valueOf( aDateCreated ) } );

        // After a deletion the conversation may have no visible messages left, so checkSessionMsgs
        // decides whether the conversation itself now counts as deleted.
        if(ret > 0 && deleteMessages) {
            checkSessionMsgs(aImConversation);
        }
        return ret > 0;
    }

    /**
     * Counts the undeleted messages of the conversation and, when none remain, empties the
     * in-memory session and marks it deleted.
     */
    private void checkSessionMsgs(ImSession aImConversation) {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean syncEnabled = remoteSyncEnabled(aImConversation);

        // m.Deleted = 0 in the WHERE clause drops the null rows the LEFT JOIN makes for a
        // conversation without messages, so such a conversation counts 0; a conversation row
        // already flagged deleted also counts 0.
        String sql = "SELECT COUNT(m.Id) FROM ImConversations c LEFT JOIN ImMessages m on m.ConversationId = c.Id"
                + " WHERE c.Id = ? AND c.Deleted = 0 AND m.Deleted = 0";

        // With remote sync only messages carrying a SyncRev count, so stored messages without a
        // revision do not keep the conversation alive.
        if(syncEnabled) {
            sql += " AND SyncRev IS NOT NULL";
        }
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf( aImConversation.getId() ) });
        if(c != null && c.moveToFirst()) {
            int remaniningMsgs = c.getInt( 0 );
            if(remaniningMsgs <= 0) {
                aImConversation.setDeleted(true);
                aImConversation.removeAllInstantMessages();
                aImConversation.updateLastMsgInfo();                
                // With remote sync the conversation row is left as it is and only the in-memory
                // session is marked deleted; without it the row's Deleted column is set as well.
                if (!syncEnabled) {
                    ContentValues values = new ContentValues();
                    values.put("Deleted", aImConversation.isSessionDeleted() ? "1" : "0");
                    db.update("ImConversations", values,
                            "Id= ?", new String[]{String.valueOf( aImConversation.getId() ) } );
                }
            }
        }
        closeCursor(c);
    }
    
    /**
     * Stamps the conversation row with the current time and returns the number of rows changed, or
     * 0 for a null or unsaved session.
     */
    public int updateImConversationModTime(ImSession aImConversation) {
        Log.d(LOG_TAG, "updateImConversationModTime from DB " + getImSessionBasicInfo(aImConversation));
        if (printImConversationError(aImConversation, "updateImConversationModTime")) {
            return 0;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("ModTime", System.currentTimeMillis());

        int ret = db.update("ImConversations", values,
                    "Id= ?", new String[] { String.valueOf( aImConversation.getId() ) } );
        return ret;
    }

    /**
     * Rewrites the participant string stored in MUCRoom from the session's current lists; returns
     * the rows changed, or 0 for an invalid session.
     */
    public int updateGroupChatConversationParticipants(ImSession aImConversation) {
        Log.d(LOG_TAG, "updateImSessionParticipants in DB " + aImConversation.getParticipantNames());
        if (printImConversationError(aImConversation, "updateImSessionParticipants")) {
            return 0;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("MUCRoom", aImConversation.getParticipantsForDBSave());

        return db.update("ImConversations", values, "Id= ?", new String[] { String.valueOf( aImConversation.getId() ) } );
    }

    /**
     * Replaces ImAddress, which holds the room name for group chats, with aNewMUCRoom; returns the
     * rows changed, or 0 for an invalid session.
     */
    public int updateGroupChatConversationMUCRoom(ImSession aImConversation, String aNewMUCRoom) {
        Log.d(LOG_TAG, "updateGroupChatConversationMUCRoom in DB " + getImSessionBasicInfo(aImConversation) + " new room:" + aNewMUCRoom);
        if (printImConversationError(aImConversation, "updateGroupChatConversationMUCRoom")) {
            return 0;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("ImAddress", aNewMUCRoom);
                    
        return db.update("ImConversations", values, "Id= ?", new String[] { String.valueOf( aImConversation.getId() ) } );
    }

    /**
     * Clears the in-memory session (unread count, messages) and marks it deleted, then flags or
     * removes its rows. An unsaved session is first located by account, address and type. Returns
     * the number of conversation rows changed or removed, 0 when nothing was found.
     */
    public int deleteImConversation(ImSession aImConversation ) {
        Log.d(LOG_TAG, "deleteImConversation " + getImSessionBasicInfo(aImConversation));
        int ret = 0;
        if(aImConversation == null) {
    		Log.e(LOG_TAG, "deleteImConversation - error, imConversation is null!");
    		return ret;
    	}

        long convId = aImConversation.getId();
    	if(convId <= 0) {
    		ImSession imConv = getImConversation(aImConversation.getAccountId(), aImConversation.getRemoteAddress(), aImConversation.getSessionType());
    		convId = imConv.getId();
    		if(convId <= 0){
    			Log.e(LOG_TAG, "deleteImConversation - error, no such imConversation in DB acc=" + aImConversation.getAccountId()
    					+  " address=" + aImConversation.getRemoteAddress() + " type=" + aImConversation.getSessionType());
    			return ret;
    		}
    	}
    	
    	aImConversation.resetUnreadMessages();
        aImConversation.removeAllInstantMessages();
        aImConversation.setDeleted(true);

		// Conversations where remoteSyncEnabled holds are only flagged through
		// fakeDeleteImConversation; all others lose their rows through realDeleteImConversation.
		ret = remoteSyncEnabled(aImConversation) ? fakeDeleteImConversation(convId) :  realDeleteImConversation(convId);

    	return ret;
    }

    /**
     * Flags messages with a nonzero ServerId as deleted, then flags the conversation only if no
     * undeleted message with a null ServerId remains. Returns the number of conversation rows
     * flagged, or 0 when such messages remain.
     */
    private int fakeDeleteImConversation(long aConvId) {
        int ret = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("Deleted",	"1");
        String []whereParams = new String[] { String.valueOf(aConvId) };
        db.update("ImMessages", values,
                "ConversationId = ? AND Deleted = 0 AND ServerId <> 0", whereParams);
        // The same ContentValues is reused, so it is cleared before the conversation update puts
        // its own Deleted value.
        values.clear();
        boolean hasMessagesWithoutRevision = false;
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM ImMessages WHERE ConversationId = ? AND Deleted = 0 AND ServerId IS NULL",
                whereParams);
        if(c != null && c.moveToFirst()) {
            hasMessagesWithoutRevision = c.getInt( 0 ) > 0;
        }
        closeCursor(c);
        if(!hasMessagesWithoutRevision) {
            values.put("Deleted",	"1");
            ret = db.update("ImConversations", values, "Id = ?", whereParams);
        }
        return ret;
    }

    /**
     * Deletes the messages before the conversation row and returns the count of conversation rows
     * removed, 0 when the id is unknown.
     */
    public int realDeleteImConversation(long aConvId) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete("ImMessages", "ConversationId = ?" , new String[] { String.valueOf( aConvId ) } );
        return db.delete("ImConversations", "Id = ?" , new String[] { String.valueOf( aConvId ) } );
    }

    /**
     * Removes every conversation and message stored under the account, keyed by its Nickname
     * setting, the value kept in the AccountId column. Returns the number of conversations
     * removed; a null account or empty nickname returns 0.
     */
    public int deleteAccountConversations(Account aAcc) {
        int ret = 0;
        if(aAcc == null || TextUtils.isEmpty(aAcc.getStr(EAccSetting.Nickname))) {
    		Log.e(LOG_TAG, "deleteAccountConversations - error invalid account info");
    		return ret;
    	}
    	
    	SQLiteDatabase db = this.getWritableDatabase();

        String accParamater = aAcc.getStr(EAccSetting.Nickname);

        // Messages go first because the subquery finds their conversations by AccountId; once the
        // conversation rows are gone it would match nothing.
        String deleteMsgsSql = "DELETE FROM ImMessages WHERE ConversationId IN "
                + "(SELECT Id FROM ImConversations WHERE AccountId = ?)";

        db.execSQL(deleteMsgsSql, new Object[] { accParamater });
    	ret = db.delete("ImConversations", "AccountId = ?" ,
                new String[] { accParamater } );
    	
    	return ret;
    }

    /**
     * Returns the first conversation row matching account, address and session type, mapped by
     * getImConversationFromCursor, or null when no row matches or its account cannot be resolved.
     */
    private ImSession getImConversation(String aAccName, String aImRemoteAddress, ImSession.ESessionType aImSessionType ) {
        Log.d(LOG_TAG, "getImConversation " + getImSessionBasicInfo(aAccName, aImRemoteAddress, aImSessionType));
        ImSession ret = null;

    	SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.query("ImConversations", null,
                "AccountId = ? AND ImAddress = ? AND Type = ? " ,
                new String[] { aAccName, aImRemoteAddress, String.valueOf(aImSessionType.ordinal()) }, null, null, null);

        ret = getImConversationFromCursor(c);
        closeCursor(c);
        return ret;
    }

    /**
     * Builds an SQL fragment for queries that alias conversations as c and messages as m. It is
     * empty unless the feature is on and at least one XMPP account has remote sync; then it keeps
     * only rows whose account is not synced, whose message has a nonzero ServerId, or that belong
     * to a group chat.
     */
    private  String getSyncCondition() {
        String syncCondition = "";
        if (RemoteSyncUtil.checkFeature()) {
            List<Account> syncedAccounts = ((IAccountsCtrlActions)mCtrl.getAccountsCtrl().getEvents()).getAccounts(new IAccountsFilter() {
                @Override
                public boolean pass(Account aAccount) {
                    return aAccount.getType() == EAccountType.Xmpp && aAccount.getBool(EAccSetting.RemoteSyncEnabled);
                }
            });
            if (!syncedAccounts.isEmpty()) {
                String listStr = "";
                for (Account acc : syncedAccounts) {
                    // double quotes inside the quoted name are escaped for SQL
                    listStr += "\"" + String.valueOf(acc.getStr(EAccSetting.Nickname)).replace("\"", "\"\"") + "\",";
                }
                // Drops the trailing comma and wraps the names. Example: nicknames a and b"c give
                // ("a","b""c"), and the fragment reads AND (c.AccountId NOT IN ("a","b""c") OR
                // m.ServerId <> 0 OR MUCRoom IS NOT NULL).
                listStr = "(" + listStr.substring(0, listStr.length() - 1) + ")";
                syncCondition = " AND (c.AccountId NOT IN "
                        + listStr + " OR m.ServerId <> 0 OR MUCRoom IS NOT NULL)";
            } 
        } 
        return syncCondition;
    }

    /**
     * Loads undeleted conversations newest first in three passes: the conversation rows, then
     * per-conversation unread counts, then each conversation's newest message. The later passes
     * attach results through a map from id to session, so rows for conversations dropped in the
     * first pass are ignored.
     */
    public List<ImSession> getAllImConversations() {
    	Log.d(LOG_TAG, "getAllImConversations start");
        Date start = new Date();
    	List<ImSession> ret = new ArrayList<ImSession>();
    	
    	SQLiteDatabase db = this.getReadableDatabase();
    	Cursor c = db.query("ImConversations", null, "Deleted = ?" ,
                new String[] { "0" }, null, null, "ModTime DESC");

    	if( c != null && c.moveToFirst() ){
    	    // Account lookups are cached for this load only, since many conversations share one
    	    // account.
    	    HashMap<String, Account> cachedAccounts = new HashMap<String, Account>();
    		do {
    			ImSession conv = getImConversationFromCursor(c, cachedAccounts);
    			if(conv != null) {
    				ret.add(conv);
    			}
    		}while( c.moveToNext() );
    	}
        closeCursor(c);

        // LongSparseArray.append accepts keys in any order; it is only fastest when keys arrive in
        // increasing order.
        LongSparseArray<ImSession> sessionMapped = new LongSparseArray<ImSession>();
        for(ImSession session : ret) {
            sessionMapped.append(session.getId(), session);
        }

        String syncConditionStr = getSyncCondition();

        // Conditions on m in the WHERE clause make the LEFT JOIN act as an inner join, so only
        // conversations with at least one unread, undeleted incoming message produce a row; other
        // sessions keep the unread count they were built with.
        String sql = "SELECT COUNT(m.Id), c.Id FROM ImConversations c LEFT JOIN ImMessages m"
                + " on m.ConversationId = c.Id WHERE c.Deleted = 0 AND m.Read = 0 AND m.Deleted = 0 AND m.Incoming = "
                + InstantMessage.EInstantMessageType.Incoming.ordinal() + syncConditionStr
                + " GROUP BY c.Id";

    	c = db.rawQuery(sql, new String[] {});

    	if(c != null && c.moveToFirst()) {
    		do {
                long convId = c.getLong(c.getColumnIndex("Id"));
                ImSession session = sessionMapped.get(convId);
                if (session != null) {
                    session.setNumberOfUnreadMessages(c.getInt(0));
                }
    		}while(c.moveToNext());
    	}
    	closeCursor(c);

        // SQLite returns the bare columns of the row holding MAX(Time) in each group, so each
        // result row is the newest undeleted message of its conversation, joined with that
        // conversation's columns.
        sql = "SELECT *, MAX(Time) FROM ImMessages m LEFT JOIN ImConversations c on m.ConversationId = c.Id"
                + " WHERE m.Deleted = 0 AND c.Deleted = 0" + syncConditionStr
                + " GROUP BY m.ConversationId";

        c = db.rawQuery(sql, new String[] {});

        if(c != null && c.moveToFirst()) {
            do {
                ImSession session = sessionMapped.get(c.getLong(c.getColumnIndex("ConversationId")));
                if (session != null) {
                    session.addImToSession(getImMessageFromCursor(c, session));
			    }
            }while(c.moveToNext());
        }

        closeCursor(c);


        Date end = new Date();
        String time = String.valueOf((end.getTime() - start.getTime()));
        Log.d(LOG_TAG, "getAllImConversations end; total conversations: " + ret.size() + " required time: " + time + "ms");
    	return ret;
    }
    
    /**
     * Maps the cursor's current row, or its first row when not yet positioned, with a fresh
     * account cache.
     */
    private ImSession getImConversationFromCursor( Cursor c ) {
    	return getImConversationFromCursor(c, null);
    }

    /**
     * Loads one conversation by id; the caller's connection is reused when given, else the
     * readable one is fetched. Returns null for an id of 0 or below, a missing row or an unknown
     * account.
     */
    private ImSession getImSessionById(long convId, SQLiteDatabase db) {
        ImSession ret = null;
        if(convId <= 0) {
            Log.e(LOG_TAG, "getImSessionById error - invalid convId = " + convId);
            return ret;
        }
        Cursor c = null;
        if(db == null) {
            db = getReadableDatabase();
        }
        c = db.query("ImConversations", null, "Id = ?",
                new String[] { String.valueOf(convId) }, null, null, null);
        if( c != null && c.moveToFirst() ){
            ret = getImConversationFromCursor(c);
        }
        closeCursor(c);
        return ret;
    }

    /**
     * Reads the current row, moving to the first row only when the cursor is still before it;
     * returns null for a null or empty cursor and for rows whose AccountId does not resolve to an
     * Account. Type is used as an ordinal of ESessionType.
     */
    private ImSession getImConversationFromCursor( Cursor c, HashMap<String, Account> aCachedAccounts ) {
    	ImSession ret = null;
    	if(c == null) {
    		Log.e(LOG_TAG, "getImConversationFromCursor - error, cursor is null");
    		return ret;
    	}
    	
    	if( c.getPosition() != -1 || c.moveToFirst() ){
            long id =           c.getLong( c.getColumnIndex( "Id" ));
            int type =          c.getInt( c.getColumnIndex( "Type" ));
            String address =    c.getString( c.getColumnIndex( "ImAddress" ));
            String name =       c.getString( c.getColumnIndex( "DisplayName" ));
            int contactId =     c.getInt( c.getColumnIndex( "ContactId" ));
            String accName =    c.getString( c.getColumnIndex( "AccountId" ));
            long modTime =      c.getLong( c.getColumnIndex( "ModTime" ));
            String extId =      c.getString(c.getColumnIndex("ExternalId"));
            String mucRoom =    c.getString( c.getColumnIndex( "MUCRoom" ));
            long deleted =	    c.getLong( c.getColumnIndex( "Deleted" ));

            Account acc = null;

            // Callers that pass null get a throwaway cache, so lookups still work but nothing is
            // shared between rows.
            if(aCachedAccounts == null) {
                aCachedAccounts = new HashMap<String, Account>();
            }

            if(aCachedAccounts.containsKey(accName)) {
                acc = aCachedAccounts.get(accName);
            }
            else {
                acc = ((IAccountsCtrlActions)mCtrl.getAccountsCtrl().getEvents()).getAccount(accName);
                // Unknown accounts are not cached, so they are looked up again for each row that
                // names them.
                if(acc != null) {
                    aCachedAccounts.put(accName, acc);
                }

            }

            if(acc == null) {
                Log.e(LOG_TAG, "getImConversationFromCursor - invalid Account " + accName);
                return  ret;
            }

            ret = new ImSession( acc, address, ImSession.ESessionType.values()[type] );
            ret.setId(id);
            ret.setRemoteName(name);
            ret.setContactId(contactId);
            ret.setLastMessageDate(new Date(modTime));
            ret.setExternalId(extId);
            ret.setDeleted(deleted == 1);
            // A non-empty MUCRoom marks a group chat; ImAddress then holds the room name and
            // MUCRoom the saved participant lists.
            if(mucRoom != null && !mucRoom.equals("")) {
                ret.setMUCRoom(address);
                //parsing saved participants: present ones before ",,", removed ones after it
                String addedParticipants  = mucRoom;
                String removedParticipants = "";

                // Example: "a, b,,c" splits at index 4 into "a, b" and "c"; a and b are added as
                // present participants and c as removed. Without ",," the whole string is the
                // present list.
                int splitIdx = addedParticipants.indexOf(",,");
                if (splitIdx > -1) {
                    addedParticipants  = mucRoom.substring(0, splitIdx);
                    removedParticipants = mucRoom.substring(splitIdx + 2);
                }

                int commaIdx = addedParticipants.indexOf(",");

                // Each pass takes the text before the first comma, skips it when blank, and keeps
                // the trimmed rest; the final name has no comma after it and is handled after the
                // loop.
                while (commaIdx > -1) {
                    String participant = addedParticipants.substring(0, commaIdx).trim();
                    if (!participant.equals("")) {
                        ret.addRemoveParticipant(participant, true, false, true);
                    }
                    addedParticipants  = addedParticipants.substring(commaIdx + 1).trim();
                    commaIdx = addedParticipants.indexOf(",");
                }

                //adding last participant if there is only one
                addedParticipants = addedParticipants.trim();
                if(!addedParticipants.equals("")){
                    ret.addRemoveParticipant(addedParticipants, true, false, true);
                }

                commaIdx = removedParticipants.indexOf(",");

                // Removed participants are parsed the same way, passing false as the second
                // argument of addRemoveParticipant.
                while (commaIdx > -1) {
                    String participant	= removedParticipants.substring(0, commaIdx).trim();
                    if(!participant.equals("")) {
                        ret.addRemoveParticipant(participant, false, false, true);
                    }
                    removedParticipants = removedParticipants.substring(commaIdx + 1).trim();
                    commaIdx = removedParticipants.indexOf(",");
                }

                //adding last participant if there is only one
                removedParticipants = removedParticipants.trim();
                if(!removedParticipants.equals("")) {
                    ret.addRemoveParticipant(removedParticipants, false, false, true);
                }
            }
	    }

    	return ret;
    }
    
    /**
     * Returns true, after logging with aMethod as the prefix, when the session is null or has no
     * positive id; callers treat true as the signal to return early.
     */
    private boolean printImConversationError(ImSession aImConversation, String aMethod) {
    	boolean ret = false;
    	if(aImConversation == null) {
    		Log.e(LOG_TAG, aMethod + " - error, imConversation is null!");
			ret = true;
    	}
    	else if(aImConversation.getId() <= 0) {
    		Log.e(LOG_TAG, aMethod + " - error, imConversation id is invalid! id=" + aImConversation.getId());
			ret = true;
    	}
    	return ret;
    }
    
    /**
     * Null-safe log text for a session.
     */
    private String getImSessionBasicInfo(ImSession aImConversation) {
    	return aImConversation == null ? "imSession is null" 
    				 : "acc:" + aImConversation.getAccountId() +  " addr:" + aImConversation.getRemoteAddress() +
    				 " type:" +  aImConversation.getSessionType() + " chatroom:" + aImConversation.getMUCRoom();
    }

    
    private String getImSessionBasicInfo(String aAccountId, String aRemoteAddr, ImSession.ESessionType aSessionType) {
    	return "acc:" + aAccountId + " addr:" + aRemoteAddr + " type:" +  aSessionType;
    }


    /**
     * Returns {highest, lowest} SyncRev among the conversation's messages with a positive
     * revision, deleted ones included since the query does not filter on Deleted; null for a null
     * or unsaved session.
     */
    public long[] getHiAndLoRevisions(ImSession aImConversation) {
        long []ret = null;
        if (aImConversation == null || aImConversation.getId() <= 0) {
            Log.e(LOG_TAG, "getHiAndLoRevisions error - invalid or no session");
            return ret;
        }
        ret = new long[2];
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT MAX(m.SyncRev) as syncMax, MIN(m.SyncRev) as syncMin FROM ImMessages m"
                + " WHERE m.ConversationId = ? AND m.SyncRev > 0", new String[]{String.valueOf(aImConversation.getId())});
        // MAX and MIN without GROUP BY always return one row, so moveToFirst succeeds even when no
        // message has a revision; both columns are then NULL.
        if (c != null && c.moveToFirst()) {
            ret[0] = c.getLong(c.getColumnIndex("syncMax"));
            ret[1] = c.getLong(c.getColumnIndex("syncMin"));
        }
        closeCursor(c);
        return ret;
    }

    //___________________________________________ ImMessage table handling
    public InstantMessage getImById(InstantMessage aIm) {
        // Reloads the stored copy of aIm, giving the new object aIm's session; returns null when
        // aIm is null, unsaved or has no session.
        if(aIm == null || aIm.getId() <= 0 || aIm.getImSession() == null) {
            Log.e(LOG_TAG, "getImById error - invalid param im");
            return null;
        }
        return getImById(aIm.getId(), aIm.getImSession());
    }

    /**
     * Loads a message by id and resolves its session from the live sessions or the database.
     */
    public InstantMessage getImById(long aImId) {
        return getImById(aImId, null);
    }

    /**
     * A session passed in is used as given; with none, the row's ConversationId is matched first
     * against the sessions the IM controller holds and only then loaded from the database. Returns
     * null for an id of 0 or below or no such row.
     */
    private InstantMessage getImById(long aImId, ImSession aSession) {
        InstantMessage ret = null;
        if(aImId <= 0) {
            return ret;
        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("ImMessages", null, "Id = ?",
                new String[] { String.valueOf(aImId) }, null, null, null);

        if( c.moveToFirst() ){
            ImSession imSession = aSession;
            if(aSession == null) {
                long convId = c.getLong(c.getColumnIndex("ConversationId"));
                //try first from AllSessions
                Collection<ImSession> allSessions = ((IImCtrlEvents) mCtrl.getImCtrl().getEvents()).getAllSessions();
                for (ImSession session : allSessions) {
                    if(session.getId() == convId) {
                        imSession = session;
                        break;
                    }
                }
                //if not found in allSessions, try from db
                if(imSession == null) {
                    imSession = getImSessionById(convId, db);
                }

            }
            ret = getImMessageFromCursor(c, imSession);
        }
        closeCursor(c);
        return ret;
    }


    public InstantMessage getImByExtId( String aExtId) {
        return getImByExtId(aExtId, null);
    }

    /**
     * Same lookup as getImById but by ExternalId; when several rows share the id, the first row
     * the query returns is used. An empty id returns null.
     */
    public InstantMessage getImByExtId(String aExtId, ImSession aSession) {
        Log.d(LOG_TAG, "getImByExtId externalId: " + aExtId);

        InstantMessage ret = null;
        if(TextUtils.isEmpty(aExtId)) {
            Log.e(LOG_TAG, "getImByExtId - error, externalId is null" );
            return ret;
        }

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query("ImMessages", null, "ExternalId = ?",
                new String[] { aExtId }, null, null, null);

        if( c.moveToFirst() ){
            ImSession imSession = aSession;
            if(aSession == null) {
                long convId = c.getLong(c.getColumnIndex("ConversationId"));
                //try first from AllSessions
                Collection<ImSession> allSessions = ((IImCtrlEvents) mCtrl.getImCtrl().getEvents()).getAllSessions();
                for (ImSession session : allSessions) {
                    if(session.getId() == convId) {
                        imSession = session;
                        break;
                    }
                }
                //if not found in allSessions, try from db
                if(imSession == null) {
                    imSession = getImSessionById(convId, db);
                }

            }
            ret = getImMessageFromCursor(c, imSession);
        }
        closeCursor(c);
        return ret;
    }

    /**
     * Inserts aIm without looking for a stored row with the same external id; returns the new id,
     * or 0 when the message is rejected.
     */
    public long createImMessage(InstantMessage aIm){
        return insertOrUpdateIm(aIm, false, false);
    }

    /**
     * Inserts aIm unless a message with its external id already exists in the same conversation,
     * in which case that row's id is set on aIm and returned.
     */
    public long createImSkipIfExists(InstantMessage aIm) {
        return insertOrUpdateIm(aIm, true, false);
    }

    /**
     * Inserts when no stored message has aIm's external id; otherwise updates only if
     * ImpsUtils.imUpdateRequired reports a difference, returning 0 when nothing is written. The
     * update goes by aIm's own id, so aIm must already carry the row id for it to take effect.
     */
    public long createOrUpdateIm(InstantMessage aIm) {
        long ret = 0;
        if(aIm == null) {
            Log.e(LOG_TAG, "createOrUpdateIm - error, imMessage is null!");
            return ret;
        }

        InstantMessage imInDb = getImByExtId(aIm.getExternalId(), aIm.getImSession());

        if(imInDb == null) {
            ret = createImMessage(aIm);
        } else {
            if(ImpsUtils.imUpdateRequired(imInDb, aIm)) {
                ret = updateIm(aIm);
            }
        }
        return ret;
    }

    /**
     * Returns the message id, or 0 when aIm is null, its session has no id, or it is marked
     * deleted. With aCheckIfExistInDb an existing row with the same external id stops the write;
     * with aForceUpdate that row is updated instead. Example: skip-if-exists on an extId stored as
     * row 42 sets aIm's id to 42 and returns 42.
     */
    private long insertOrUpdateIm(InstantMessage aIm, boolean aCheckIfExistInDb, boolean aForceUpdate) {
        long ret = 0;
        if(aIm == null) {
            Log.e(LOG_TAG, "createImMessage - error, imMessage is null!");
            return ret;
        }
        if(aIm.getImSession() == null || aIm.getImSession().getId() <= 0 ) {
            Log.e(LOG_TAG, "createImMessage - error, imConversation is null or imConversation has no id!");
            return ret;
        }

        if(aIm.isDeleted()) {
            Log.d(LOG_TAG, "createImMessage - got deleted im, no need to store it to DB");
            return ret;
        }

        if(!TextUtils.isEmpty(aIm.getMessage())) {
            Log.d(LOG_TAG, "createImMessage" + " type:" + aIm.getMessageType() + " extId:"  + aIm.getExternalId()
                    + " skip if exist:" + aCheckIfExistInDb + " " + getImSessionBasicInfo(aIm.getImSession()));
        }

        boolean updateNeeded = false;
        if(aIm.getImSession() != null && (aCheckIfExistInDb || aForceUpdate)) {
            // getMsgIdByExtId returns 0 for invalid input and -1 for no match, so only a positive
            // value means an existing row.
            int id = getMsgIdByExtId(aIm);
            if(id > 0) {
                if(aIm.getId() <= 0) {
                    aIm.setId(id);
                }
                if(aCheckIfExistInDb) {
                    Log.d(LOG_TAG, "createImMessage - message with extId " + aIm.getExternalId() +
                            " for conversation: " + aIm.getImSession().getRemoteAddress() + " already exist. Skip insert/update");
                    aIm.setId(id);
                    return id;
                } else {
                    updateNeeded = true;
                }
            }
        }

        // Update mode leaves out the columns written only at insert, so an existing row keeps its
        // conversation, direction, text and creation time.
        ContentValues values = mapIm2ContentValues(aIm, updateNeeded);

        if(!updateNeeded) {
            SQLiteDatabase db = this.getWritableDatabase();
            // db.insert returns -1 on failure, and that value becomes aIm's id and the return
            // value.
            long id = db.insert("ImMessages", null, values);
            aIm.setId(id);
        } else {
            updateIm(aIm.getId(), values);
        }
        return  aIm.getId();
    }

    /**
     * Writes all updatable columns of aMessage to its row; returns the rows changed, or 0 for a
     * null or unsaved message.
     */
    public int updateIm(InstantMessage aMessage) {
        if(aMessage == null || aMessage.getId() <= 0 ) {
            return 0;
        }
        return updateIm(aMessage.getId(), mapIm2ContentValues(aMessage, true));
    }
    
    /**
     * Returns 0 for an invalid id or an empty value set, otherwise updates the single row with
     * that id.
     */
    private int updateIm(long aIdToUpdate, ContentValues values) {
        if(aIdToUpdate <= 0 || values == null || values.size() == 0) {
    		return 0;
    	}
    	
    	SQLiteDatabase db = this.getWritableDatabase();
    	return db.update("ImMessages", values, "Id = ?",
                new String[] {String.valueOf(aIdToUpdate)});
    }
    
    /**
     * Builds the column values for a message. ServerId is written only when positive, so an update
     * never clears a stored server id; RemoteAddress is stored without its domain, and
     * getImMessageFromCursor adds the account domain back for incoming messages.
     */
    private ContentValues mapIm2ContentValues(InstantMessage aIm, boolean aUpdate) {
    	ContentValues ret = new ContentValues();

        ret.put("ExternalId", aIm.getExternalId());
        ret.put("Read", aIm.isRead() ? 1 : 0);
        ret.put("Pending", aIm.isPending() ? 1 : 0);
        ret.put("Delivery", aIm.isDelivered() ? 1 : 0);
        ret.put("Deleted", aIm.isDeleted() ? 1 : 0);
        ret.put("Error",	aIm.getErrorType() != null ? aIm.getErrorType().ordinal() : 0);
        ret.put("ModTime", aIm.getDateModified().getTime());
        if(aIm.getXmppServerId() > 0) {
            ret.put("ServerId", aIm.getXmppServerId());
        }
        ret.put("XmppThreadId", aIm.getXmppThreadId());
        ret.put("SyncRev", aIm.getXmppSyncRevision());
        ret.put("RemoteAddress", ImpsUtils.removeDomainFromAddress(aIm.getRemoteAddress()));
        // FileTransferState is written only for file transfers with a known state; a null state
        // leaves the column untouched.
        if(aIm.isFileTransfer() && aIm.getFileTransferState() != null) {
            ret.put("FileTransferState", aIm.getFileTransferState().ordinal());
        }
    	if(!aUpdate){
            ret.put("ConversationId", aIm.getImSession().getId());
    		ret.put("Incoming", aIm.getMessageType().ordinal());
            ret.put("Message", aIm.getMessage());
            ret.put("Time", aIm.getDateCreated().getTime());

            // For file transfers the Message column holds the encoded handle instead of the text,
            // for example "handle:17", which parseFtParams reads back.
            if(aIm.isFileTransfer()) {
                String text = getFtParams(aIm);
                ret.put("Message", text);
                ret.put("FilePath", aIm.getFilePath());
                ret.put("FileSize", aIm.getFileSize());
            }
   		}

        return ret;
    }

    /**
     * Encodes the transfer handle as handle:<number>; returns null for a null or non-transfer
     * message.
     */
    private String getFtParams(InstantMessage aIm) {
        String result = null;
        if(aIm == null || !aIm.isFileTransfer()) {
            Log.e(LOG_TAG, "getFtParams - message is null or is not FT");
            return result;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("handle").append(":").append(aIm.getFileTransferHandle());
        return sb.toString();
    }

    /**
     * Splits the text on #!# into key:value entries and applies a handle entry whose value is
     * digits only. Example: "handle:17" sets handle 17; "handle:x" and entries without a colon are
     * ignored, and only the part right after the key is read.
     */
    private void parseFtParams(String aTextToParse, InstantMessage aInstantMessage) {
        if(TextUtils.isEmpty(aTextToParse) || aInstantMessage == null) {
            Log.e(LOG_TAG, "parseFtParams - textToParse is empty or instantMessage is null");
            return;
        }
        String [] params = aTextToParse.split("#!#");
        for(String param : params) {
            if(!param.contains(":")) {
                continue;
            }
            String [] keyValue = param.split(":");
            if(TextUtils.equals(keyValue[0], "handle") && TextUtils.isDigitsOnly(keyValue[1])) {
                aInstantMessage.setFileTransferHandle(Integer.parseInt(keyValue[1]));
                continue;
            }
        }
    }

    /**
     * Flags the message deleted when its session uses remote sync and removes the row otherwise;
     * returns true when a row changed, false for a null message or session.
     */
    public boolean deleteIm(InstantMessage aIm) {
        boolean ret = false;
        if(aIm == null || aIm.getImSession() == null) {
            Log.e(LOG_TAG, "deleteIm error message or session is null");
            return ret;
        }

        ret = remoteSyncEnabled(aIm.getImSession()) ? fakeDeleteImMessage(aIm) : realDeleteIm(aIm);

    	return ret;
    } 
    
    /**
     * The in-memory flag is set even when no row matches; the row is matched by both its id and
     * its conversation id.
     */
    private boolean fakeDeleteImMessage(InstantMessage aIm) {
        aIm.setDeleted(true);

        SQLiteDatabase db = this.getWritableDatabase();
        String[] whereParams = new String[] { String.valueOf(aIm.getId()),  String.valueOf(aIm.getImSession().getId()) };

        ContentValues values = new ContentValues();
        values.put("Deleted", 1);

        int ret = db.update("ImMessages", values,
                "Id = ? AND ConversationId = ?", whereParams);
        return ret > 0;
    }

    /**
     * Removes the row only when it belongs to the message's conversation.
     */
    private boolean realDeleteIm(InstantMessage aIm) {

        SQLiteDatabase db = this.getWritableDatabase();
        int ret = db.delete("ImMessages", "Id = ? AND ConversationId = ?" ,
                new String[] { String.valueOf(aIm.getId()),  String.valueOf(aIm.getImSession().getId()) } );

        return ret > 0;
    }
    
    
    /**
     * Marks every unread incoming message of the conversation as read and returns how many
     * changed; 0 for an invalid session.
     */
    public int markConversationAsRead(ImSession aImConversation) {
        Log.d(LOG_TAG, "markConversationAsRead " + getImSessionBasicInfo(aImConversation));
        if (printImConversationError(aImConversation, "updateReadForConversation")) {
            return 0;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("Read", 1);

        int ret = db.update("ImMessages", values,
                "ConversationId= ? AND Read = ? AND Incoming = ?",
                new String[] { String.valueOf( aImConversation.getId() ),
                    String.valueOf( 0 ),
                    String.valueOf( InstantMessage.EInstantMessageType.Incoming.ordinal() ) } );

        return ret;
    }

    /**
     * Same as markConversationAsRead but for outgoing messages; returns how many changed.
     */
    public int markOutgoingMessagesAsRead(ImSession aImConversation) {
        Log.d(LOG_TAG, "markOutgoingMessagesAsRead " + getImSessionBasicInfo(aImConversation));
        if (printImConversationError(aImConversation, "updateReadForConversationOutgoingMessages")) {
            return 0;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("Read", 1);

        int ret = db.update("ImMessages", values,
                "ConversationId= ? AND Read = ? AND Incoming = ?",
                new String[] { String.valueOf( aImConversation.getId() ),
                        String.valueOf( 0 ),
                String.valueOf( InstantMessage.EInstantMessageType.Outgoing.ordinal() ) } );

        return ret;
    }
    
    /**
     * Writes aIm's read flag and sets ModTime to now; returns the rows changed, or 0 for an
     * unsaved message.
     */
    public int updateImReadState(InstantMessage aIm) {
        int ret = 0;

        if(aIm == null || aIm.getId() <= 0 ) {
            return ret;
        }
        ContentValues values = new ContentValues();
        values.put("Read", aIm.isRead() ? 1 : 0);
        values.put("ModTime", System.currentTimeMillis());

        ret = updateIm(aIm.getId(), values);

        return ret;
    }
    
    /**
     * Counts unread, undeleted incoming messages across every conversation, with no sync filter
     * and no check of the conversation's own Deleted flag.
     */
    private int getNoOfUnreadMessages() {
    	int ret = 0;
    	
    	SQLiteDatabase db = this.getReadableDatabase();        
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM ImMessages WHERE Read = 0 AND Deleted = 0 AND Incoming = "
                + InstantMessage.EInstantMessageType.Incoming.ordinal(), null);
    	
    	if( c != null && c.moveToFirst() ){
    		
    		ret =  c.getInt( 0);        	
        }
        
        closeCursor(c);
        return ret;
    }

    /**
     * A null type falls back to the global count. The sync fragment is appended only for eIM; its
     * c and m references match the aliases of this query.
     */
    public int getNoOfUnreadMessages(ImSession.ESessionType aSessionType) {
    	int ret = 0;

        if(aSessionType == null) {
            ret = getNoOfUnreadMessages();
            return ret;
        }

    	SQLiteDatabase db = this.getReadableDatabase();

        String syncConditionStr = aSessionType == ImSession.ESessionType.eIM ? getSyncCondition() : "";
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM ImMessages m LEFT JOIN ImConversations c on c.Id = m.ConversationId"
                + " WHERE m.Read = 0 AND m.Deleted = 0 AND c.Type = " + String.valueOf(aSessionType.ordinal())
                + " AND m.Incoming = " + InstantMessage.EInstantMessageType.Incoming.ordinal() + syncConditionStr, null);
    	
    	if( c != null && c.moveToFirst() ){
    		ret =  c.getInt( 0);        	
        }
        
        closeCursor(c);
        return ret;
    }

    /**
     * Counts undeleted conversations that have at least one unread, undeleted incoming message.
     * Inside the subquery, c.AccountId and MUCRoom from the sync fragment resolve to the outer
     * conversation row.
     */
    public int getNoOfUnreadSessions() {
        int ret = 0;

        SQLiteDatabase db = this.getReadableDatabase();

        String syncConditionStr = getSyncCondition();

        Cursor c = db.rawQuery("SELECT COUNT(*) FROM ImConversations c WHERE c.Deleted = 0 AND c.Id IN"
                + " (SELECT m.ConversationId FROM ImMessages m WHERE m.Read = 0 AND m.Deleted = 0 AND m.Incoming = "
                + InstantMessage.EInstantMessageType.Incoming.ordinal() + syncConditionStr
                + " GROUP BY m.ConversationId)", null);

        if( c != null && c.moveToFirst() ){
            ret =  c.getInt( 0);
        }
        closeCursor(c);
        return ret;
    }

    /**
     * Same count restricted to one session type, passed as a bound parameter; a null type counts
     * all types.
     */
    public int getNoOfUnreadSessions(ImSession.ESessionType aSessionType) {
        int ret = 0;
        if(aSessionType == null) {
            ret = getNoOfUnreadSessions();
            return ret;
        }

        SQLiteDatabase db = this.getReadableDatabase();
        String syncConditionStr = aSessionType == ImSession.ESessionType.eIM ? getSyncCondition() : "";
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM ImConversations c WHERE c.Type = ? AND c.Deleted = 0 AND c.Id IN"
                + " (SELECT m.ConversationId FROM ImMessages m WHERE m.Read = 0 AND m.Deleted = 0 AND m.Incoming = "
                + InstantMessage.EInstantMessageType.Incoming.ordinal() + syncConditionStr
                + " GROUP BY m.ConversationId)",
                new String[]{String.valueOf(aSessionType.ordinal())});
        if( c != null && c.moveToFirst() ){
            ret =  c.getInt( 0);
        }
        closeCursor(c);
        return ret;
    }

    /**
     * Counts unread incoming messages of one conversation, only those with a nonzero ServerId when
     * remote sync applies, and stores the count on the session before returning it; an invalid
     * session returns 0 and is left unchanged.
     */
    public int getNoOfUnreadMsgs(ImSession aImSession) {
        int ret = 0;
        if (aImSession == null || aImSession.getId() <= 0) {
            Log.e(LOG_TAG, "getNoOfUnreadMsgs error, imSession is null or invalid id");
            return ret;
        }
        SQLiteDatabase db = this.getReadableDatabase();

        boolean syncEnabled = remoteSyncEnabled(aImSession);

        String syncConditionStr = syncEnabled ? " AND m.ServerId <> 0" : "";

        Cursor c = db.rawQuery("SELECT COUNT(m.Id) FROM ImConversations c LEFT JOIN ImMessages m on m.ConversationId = c.Id"
                + " WHERE c.Id= ? AND c.Deleted = 0 AND m.Read = 0 AND m.Deleted = 0 AND m.Incoming = "
                + InstantMessage.EInstantMessageType.Incoming.ordinal() + syncConditionStr,
                new String[]{String.valueOf(aImSession.getId())});

        if (c != null && c.moveToFirst()) {
            ret = c.getInt(0);
        }
        closeCursor(c);
        aImSession.setNumberOfUnreadMessages(ret);
        return ret;
    }

    /**
     * Refreshes a session from the database. checkSessionMsgs runs first and may mark the session
     * deleted, in which case its unread count, messages and last message are cleared and nothing
     * else is loaded.
     */
    public void populateSessionData(ImSession aImSession, boolean aCalclAndPopulateUnreadMsgs, boolean aPopulateLastMsg ) {
        if(aImSession == null  || aImSession.getId() <= 0) {
            Log.e(LOG_TAG, "populateSessionData error, imSession is null or invalid id");
            return;
        }

        checkSessionMsgs(aImSession);
        if(aImSession.isSessionDeleted()) {
            aImSession.setNumberOfUnreadMessages(0);
            aImSession.removeAllInstantMessages();
            aImSession.setLastMessage(null);
            return;
        }

        SQLiteDatabase db = this.getReadableDatabase();

        String remoteSyncCondition = remoteSyncEnabled(aImSession) ? " AND ServerId <> 0" : "";

        // The unread count uses the same filters as getNoOfUnreadMsgs, with the Incoming value
        // bound as a parameter.
        if(aCalclAndPopulateUnreadMsgs) {
            Cursor c = db.rawQuery("SELECT COUNT(m.Id) FROM ImConversations c LEFT JOIN ImMessages m on m.ConversationId = c.Id"
                            + " WHERE c.Id = ? AND c.Deleted = 0 AND m.Read = 0 AND m.Deleted = 0 AND m.Incoming = ?"
                            + remoteSyncCondition,
                    new String[]{String.valueOf(aImSession.getId()), String.valueOf(InstantMessage.EInstantMessageType.Incoming.ordinal())});

            int ret = 0;
            if (c != null && c.moveToFirst()) {
                ret = c.getInt(0);
            }
            closeCursor(c);
            aImSession.setNumberOfUnreadMessages(ret);
        }
        if(aPopulateLastMsg) {
            // Fetches the newest undeleted message through SQLite's MAX bare-column rule; if none
            // passes the filters, the session is emptied and marked deleted in memory only.
            String sql = "SELECT *, MAX(Time) FROM ImMessages WHERE ConversationId = ? AND Deleted = 0"
                    + remoteSyncCondition + " GROUP BY ConversationId";

            Cursor c = db.rawQuery(sql, new String[] {String.valueOf(aImSession.getId())});

            if(c != null && c.moveToFirst()) {
                aImSession.updateImInSession(getImMessageFromCursor(c, aImSession));
            }
            else {
                aImSession.removeAllInstantMessages();
                aImSession.updateLastMsgInfo();
                aImSession.setDeleted(true);
            }
            closeCursor(c);
        }
    }

    /**
     * Replaces the session's messages with all its undeleted stored messages, oldest first, then
     * recomputes last message info and timestamps; with remote sync only messages with a nonzero
     * ServerId are loaded.
     */
    public void getAllConversationMessages(ImSession aImConversation) {
        Log.d(LOG_TAG, "getAllConversationMessages " + getImSessionBasicInfo(aImConversation));
        if (printImConversationError(aImConversation, "getNoOfUnreadMessages(imConversation)")) {
            return;
        }

        ArrayList<InstantMessage> ret = new ArrayList<InstantMessage>();

        SQLiteDatabase db = getReadableDatabase();

        String remoteSyncCondition = remoteSyncEnabled(aImConversation) ? " AND ServerId <> 0" : "";

        Cursor c = db.query("ImMessages", null,
                "ConversationId = ? AND Deleted = ?" + remoteSyncCondition,
                new String[] { String.valueOf(aImConversation.getId()), "0" }, null, null, "Time ASC");

        if (c != null && c.moveToFirst()) {
            do {
                InstantMessage im = getImMessageFromCursor(c, aImConversation);
                ret.add(im);
            } while (c.moveToNext());
        }

        closeCursor(c);

        aImConversation.setAllSessionMessages(ret);
        aImConversation.updateLastMsgInfo();
        aImConversation.recreateTimestamps();
    }

    /**
     * Builds a message from the current row, moving to the first row only when the cursor is
     * unpositioned; returns null for a null or empty cursor. Incoming is used as an ordinal of
     * EInstantMessageType and Error as an ordinal of ImpsUtils.EImErrorType.
     */
    private InstantMessage getImMessageFromCursor(Cursor c, ImSession aImConversation) {
        InstantMessage ret = null;
        if(c == null) {
            Log.e(LOG_TAG, "getImMessageFromCursor - error, cursor is null");
            return ret;
        }
        if( c.getPosition() != -1 || c.moveToFirst() ){
            long id =			c.getLong(c.getColumnIndex("Id"));
            int type =			c.getInt(c.getColumnIndex("Incoming"));
            int read =			c.getInt(c.getColumnIndex("Read"));
            long time =		    c.getLong(c.getColumnIndex("Time"));
            String message =	c.getString(c.getColumnIndex("Message"));
            String extId =      c.getString(c.getColumnIndex("ExternalId"));
            int pending =       c.getInt(c.getColumnIndex("Pending"));
            int delivery =      c.getInt(c.getColumnIndex("Delivery"));
            int deleted =   	c.getInt(c.getColumnIndex("Deleted"));
            int error =		    c.getInt(c.getColumnIndex("Error"));
            long modTime =      c.getLong(c.getColumnIndex("ModTime"));
            long serverId =      c.getLong(c.getColumnIndex("ServerId"));
            String xmppThreadId =     c.getString(c.getColumnIndex("XmppThreadId"));
            long syncRev =      c.getLong(c.getColumnIndex("SyncRev"));
            String remAddress =      c.getString(c.getColumnIndex("RemoteAddress"));
            String ftFilePath =      c.getString(c.getColumnIndex("FilePath"));
            int ftFileSize =      c.getInt(c.getColumnIndex("FileSize"));
            int fileTransferState = c.getInt(c.getColumnIndex("FileTransferState"));

            Date dateCreated = new Date(time);
            Date dateModified = new Date(modTime);

            // Stored error values past the enum's end map to ordinal 0. Example: with four error
            // types, a stored 6 becomes the first type instead of an out-of-range array index.
            int errorType = error;
            if(ImpsUtils.EImErrorType.values().length <= error) {
                errorType = 0;
            }

            ret = new InstantMessage(aImConversation, InstantMessage.EInstantMessageType.values()[type],
                    message, dateCreated, dateModified);
            ret.setId(id);
            ret.setRead(read == 1);
            ret.setExternalId(extId);
            ret.setPending(pending == 1);
            ret.setDelivered(delivery == 1);
            ret.setDeleted(deleted == 1);
            ret.setErrorType(ImpsUtils.EImErrorType.values()[errorType]);
            ret.setXmppServerId(serverId);
            ret.setXmppThreadId(xmppThreadId);
            ret.setXmppSyncRevision(syncRev);

            // Incoming group chat messages take their sender from RemoteAddress when present;
            // other incoming messages use the session's remote address, and either way the
            // account's Domain setting is added back.
            if(ret.getMessageType() == InstantMessage.EInstantMessageType.Incoming) {
                boolean isGroupChatMessage = aImConversation.isGroupChat() && !TextUtils.isEmpty(remAddress);
                String address = isGroupChatMessage ? remAddress : aImConversation.getRemoteAddress();
                ret.setRemoteAddress(ImpsUtils.getAddressWithDomain(address, aImConversation.getAccount().getStr(EAccSetting.Domain)));
            }
            if(ret.isFileTransfer()) {
                ret.setFilePath(ftFilePath);
                ret.setFileSize(ftFileSize);
                // A stored 0 gives a null state; other values are ordinals of EFileTransferState.
                ret.setFileTransferState(fileTransferState == 0 ? null : InstantMessage.EFileTransferState.values()[fileTransferState]);
                parseFtParams(message, ret);
            }
        }

        return ret;
    }

    /**
     * Finds a message row by external id, inside the session's conversation when it has an id,
     * otherwise inside any conversation of the session's account. Returns 0 for invalid input, -1
     * when nothing matches, or the first matching id.
     */
    private int getMsgIdByExtId(InstantMessage aIm) {
        int ret = 0;
        if(aIm == null || TextUtils.isEmpty(aIm.getExternalId()) || aIm.getImSession() == null || TextUtils.isEmpty(aIm.getImSession().getAccountId())) {
            Log.e(LOG_TAG, "getMsgIdByExtId - error, invalid params");
            return ret;
        }

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;

        if(aIm.getImSession().getId() > 0) {
            c = db.query("ImMessages", new String[]{"Id"}, "ExternalId = ? AND ConversationId = ?",
                    new String[]{aIm.getExternalId(), String.valueOf(aIm.getImSession().getId())}, null, null, null);
        } else {
            c = db.rawQuery("SELECT Id FROM ImMessages WHERE ExternalId = ? AND ConversationId IN"
                    + " (SELECT c.Id FROM ImConversations c WHERE c.AccountId = ?)",
                    new String[]{aIm.getExternalId(), aIm.getImSession().getAccountId()});
        }

        ret = -1;
        if( c != null && c.moveToFirst() ){
            ret = c.getInt( c.getColumnIndex( "Id" ));
        }
        closeCursor(c);
        return ret;
    }

    /**
     * Deletes messages without an external id whose Time is before aDate and whose Delivery column
     * equals the chosen value. A null date gives anchor 0, so only rows with negative times could
     * match.
     */
    public int deleteNonExternalMessagesOlderThan(Date aDate, boolean aKeepFailedMessages) {
        Log.d(LOG_TAG, "deleteNonExternalMessagesOlderThan keepFailedMessages=" + aKeepFailedMessages);
        SQLiteDatabase db = this.getWritableDatabase();

        long timeAnchor = aDate != null ? aDate.getTime() : 0;
        int deliveryCondition =  aKeepFailedMessages ? 0 : 1;

        db.delete("ImMessages",
                "ExternalId IS NULL AND Time < ? AND Delivery = ?",
                new String[]{String.valueOf(timeAnchor), String.valueOf(deliveryCondition)} );

        return 0;
    }

    /*
     * Parses the numeric suffix of an "acc_" account id.
     */
    private int getAccountId(String aAccName){
            // Example: "acc_12" gives 12; the first four characters are dropped, and parseInt
            // throws NumberFormatException when the rest is not an integer.
            return Integer.parseInt(aAccName.substring(4));
    }
    
    //___________________________________________ ImMetadata table handling
	public String getMetaData(String aKey) {
        // Returns the Value stored under Name = aKey, or null for an empty key or no row.
        Log.d(LOG_TAG, "getMetaData for name: " + aKey);
        String ret = null;
        if(TextUtils.isEmpty(aKey)) {
            Log.w(LOG_TAG, "getMetaData name is null");
            return ret;
        }

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query("ImMetadata",
                            null,
                            "Name = ?",
                            new String[] { String.valueOf(aKey) }, null, null, null);

        ret = getImMetadataFromCursor(c);
        closeCursor(c);
        return ret;
    }

    /**
     * Upserts a metadata entry: an existing row is updated by name and a new one inserted when no
     * row matched. A null value is stored as an empty string. Returns true when a row was updated
     * or inserted.
     */
    public boolean updateImMetadata(String aKey, String aValue) {
        Log.d(LOG_TAG, "updateImMetadata, name: " + aKey + " value: " + aValue);
        boolean ret = false;
        if(TextUtils.isEmpty(aKey)) {
            Log.w(LOG_TAG, "updateImMetadata name is null");
            return ret;
        }

        SQLiteDatabase db = getWritableDatabase();
        String []whereParams = new String[] { String.valueOf(aKey) };

        ContentValues values = new ContentValues();
        values.put("Value", aValue != null ? aValue : "");
        int updateRetVal = db.update("ImMetadata", values, "Name = ?" , whereParams);

        // update returns the number of rows changed, so 0 means the key is new; only then is Name
        // added and the row inserted, with insert's -1 counting as failure.
        if(updateRetVal <= 0 ) {
            if(updateRetVal == 0) {
                values.put("Name", aKey);
                long dBRetVal = db.insert("ImMetadata", null, values);

                ret = dBRetVal != -1;
            }
        }

        else {
            ret = true;
        }

        return ret;
    }

    /**
     * Reads Value from the current row, or the first row when unpositioned; null for a null or
     * empty cursor.
     */
    private String getImMetadataFromCursor(Cursor c) {
        String ret = null;
        if(c == null) {
            Log.e(LOG_TAG, "getImMetadataFromCursor - error, cursor is null");
            return ret;
        }
        if( c.getPosition() != -1 || c.moveToFirst() ){
            ret =	c.getString(c.getColumnIndex("Value"));
        }

        return ret;
    }
    
    /**
     * Null-safe and repeatable close used after the queries in this class.
     */
    private void closeCursor(Cursor aCursor) {
    	if(aCursor != null && !aCursor.isClosed()){
			aCursor.close();
    	}
    }

    /**
     * returns ext IDs of VAS SMS messages for each conversation
     */
    public ArrayList<Pair<String, String>> getRogersExtIdsPairs() {
        // For each conversation having messages whose ExternalId starts with VAS-SMS-, adds
        // (conversation ExternalId, ExternalId of its newest such message); the message id comes
        // from the row holding MAX(m.Time) under SQLite's bare-column rule.
        Log.d(LOG_TAG, "getExtIdsPairs called");
        ArrayList<Pair<String, String>> ret = new ArrayList<Pair<String, String>>();

        SQLiteDatabase db = getReadableDatabase();
        //selection: message ext id with the latest time, conversation ext id, only messages with VAS SMS ext id
        //grouping: by conversation id
        Cursor c = db.rawQuery("SELECT m.ExternalId as msgExtId, c.ExternalId convExtId, MAX(m.Time) FROM ImMessages m"
                + " LEFT JOIN ImConversations c on c.Id = m.ConversationId WHERE m.ExternalId LIKE ? GROUP BY c.Id",
                new String[]{"VAS-SMS-%"} );

        if( c != null && c.moveToFirst() ){
            do{
                String convExtId = c.getString( c.getColumnIndex( "convExtId" ));
                String msgExtId = c.getString( c.getColumnIndex( "msgExtId" ));
                ret.add(new Pair<String, String>(convExtId, msgExtId));
            }while( c.moveToNext() );
        }

        closeCursor(c);

        return ret;
    }

    /**
     * Deletes conversation messages that have an external id which is not a VAS SMS id.
     */
    public int deleteNonRogersExtMsgsFromConversation(ImSession aImConversation) {
        Log.d(LOG_TAG, "deleteNonRogersExtMsgsFromConversation");

        // An invalid session returns 0 without a query; rows with a null ExternalId are kept
        // because they fail the IS NOT NULL test. Otherwise returns the number of rows deleted.
        return printImConversationError(aImConversation, "deleteNonRogersExtMsgsFromConversation") ? 0
            : getWritableDatabase().delete("ImMessages", "ExternalId IS NOT NULL AND ConversationId = ? AND ExternalId NOT LIKE ?",
                new String[] {String.valueOf(aImConversation.getId()), "VAS-SMS-%" } );
    }


    /**
     * gets last message ext id for the conversation
     */
    public String getRogersLastExtId(ImSession aImConversation) {
        // Returns null for a null or unsaved session without querying.
        return printImConversationError(aImConversation, "getLastExternalId(imConversation)") ? null : getRogersExtId(aImConversation, true);
    }


    /**
     * aMaxTime picks the newest (MAX) or oldest (MIN) matching message. The aggregate without
     * GROUP BY always yields one row, and with no matching message its ExternalId is null, which
     * is returned.
     */
    private String getRogersExtId(ImSession aImConversation, boolean aMaxTime) {
        SQLiteDatabase db = getReadableDatabase();

        String sqlQuery = "SELECT ExternalId, " + ( aMaxTime ? "MAX" : "MIN") + "(Time) FROM ImMessages WHERE ConversationId = ?  AND ExternalId LIKE ?";
        Cursor c = db.rawQuery( sqlQuery, new String[]{ String.valueOf(aImConversation.getId()), "VAS-SMS-%" } );

        String ret = null;
        if( c != null && c.moveToFirst()){

            ret =  c.getString( c.getColumnIndex( "ExternalId" ));
        }
        closeCursor(c);
        return ret;
    }

    //_______________________________________________ Migration interface

    ImDbMigrationHelper.ImDbParcel migrationReadImSessions() {
        // Exports the whole database, deleted rows included, into a parcel: each conversation with
        // its messages in time order, then all metadata, stamped with this schema version. Row ids
        // are not exported; messages are nested under their conversation instead.
        Log.d(LOG_TAG, "migrationReadImSessions - start!");
        long start = System.currentTimeMillis();

        ImDbMigrationHelper.ImDbParcel exportedDbParcel = new ImDbMigrationHelper.ImDbParcel();
        exportedDbParcel.dbVersion = ImDbMigrationHelper.getDbVersionString(DATABASE_VERSION);

        SQLiteDatabase db = getReadableDatabase();
        //collecting ImConversations from DB
        Cursor c = db.query("ImConversations", null , null, null, null, null, null);
        if(c != null && c.moveToFirst()) {
            do {
                ImDbMigrationHelper.ImSessionParcel convParcel = new ImDbMigrationHelper.ImSessionParcel();
                exportedDbParcel.sessionParcels.add(convParcel);
                convParcel.type =           c.getInt(c.getColumnIndex("Type"));
                convParcel.imAddress =      c.getString(c.getColumnIndex("ImAddress"));
                convParcel.displayName =    c.getString(c.getColumnIndex("DisplayName"));
                convParcel.contactId =      c.getInt(c.getColumnIndex("ContactId"));
                convParcel.accountId =      c.getString(c.getColumnIndex("AccountId"));
                convParcel.modTime =        c.getLong(c.getColumnIndex("ModTime"));
                convParcel.extId =          c.getString(c.getColumnIndex("ExternalId"));
                convParcel.gcParticipants = c.getString(c.getColumnIndex("MUCRoom"));
                convParcel.deleted =	    c.getLong(c.getColumnIndex("Deleted")) == 1;

                // A nested query per conversation reads its messages while the outer cursor stays
                // open.
                long convId =                c.getLong(c.getColumnIndex("Id"));
                // collecting all ImMessages for current ImConversation
                Cursor cMessages = db.query("ImMessages", null, "ConversationId = ?",
                        new String[] { String.valueOf( convId ) }, null, null, "Time ASC" );

                if( cMessages != null && cMessages.moveToFirst() ) {
                    do {
                        ImDbMigrationHelper.ImParcel msgParcel = new ImDbMigrationHelper.ImParcel();
                        convParcel.messages.add(msgParcel);
                        msgParcel.type = cMessages.getInt(cMessages.getColumnIndex("Incoming"));
                        msgParcel.read = cMessages.getInt( cMessages.getColumnIndex( "Read" )) == 1;
                        msgParcel.time = cMessages.getLong(cMessages.getColumnIndex("Time"));
                        msgParcel.modTime = cMessages.getLong( cMessages.getColumnIndex( "ModTime" ));
                        msgParcel.message = cMessages.getString( cMessages.getColumnIndex( "Message" ));
                        msgParcel.extId = cMessages.getString( cMessages.getColumnIndex( "ExternalId" ));
                        msgParcel.pending = cMessages.getInt( cMessages.getColumnIndex( "Pending" )) == 1;
                        msgParcel.delivery = cMessages.getInt( cMessages.getColumnIndex( "Delivery" )) == 1;
                        msgParcel.deleted = cMessages.getInt( cMessages.getColumnIndex( "Deleted" )) == 1;
                        msgParcel.error = cMessages.getInt( cMessages.getColumnIndex( "Error" ));
                        // ServerId and SyncRev are read as strings here, while
                        // getImMessageFromCursor reads them as longs.
                        msgParcel.xmppServerId = cMessages.getString( cMessages.getColumnIndex( "ServerId" ));
                        msgParcel.xmppThreadId = cMessages.getString( cMessages.getColumnIndex( "XmppThreadId" ));
                        msgParcel.syncRev = cMessages.getString( cMessages.getColumnIndex( "SyncRev" ));
                        msgParcel.remoteAddr = cMessages.getString( cMessages.getColumnIndex( "RemoteAddress" ));

                    } while (cMessages.moveToNext());
                }//end ImMessages

                closeCursor(cMessages);
            } while (c.moveToNext());
        } // end ImConversations
        closeCursor(c);

        // collecting all Metadata from the source
        c = db.query("ImMetadata", null, null, null, null, null, null);
        if(c != null && c.moveToFirst()){
            do {
                ImDbMigrationHelper.ImMetadataParcel metadataParcel = new ImDbMigrationHelper.ImMetadataParcel();
                exportedDbParcel.metaParcels.add(metadataParcel);
                metadataParcel.name = c.getString(c.getColumnIndex("Name"));
                metadataParcel.value = c.getString(c.getColumnIndex("Value"));

            }while (c.moveToNext());
        }
        long finish = System.currentTimeMillis();
        Log.d(LOG_TAG, "migrationReadImSessions - end! time(ms): " + (finish - start));

        return  exportedDbParcel;
    }

    /**
     * Imports a parcel made by migrationReadImSessions into this database, giving each
     * conversation a new id and linking its messages to it. Returns false only for a parcel
     * missing its lists, and true once all inserts have been issued.
     */
    boolean migrationWriteImDb(ImDbMigrationHelper.ImDbParcel aImDbParcel){
        boolean ret = false;
        if(aImDbParcel == null || aImDbParcel.sessionParcels == null || aImDbParcel.metaParcels == null) {
            Log.w(LOG_TAG, "migrationWriteImDb - invalid params, abort migration for user: " + mOwner);
            return ret;
        }
        Log.d(LOG_TAG, "migrationWriteImDb - start! No. of sessions for import: " + aImDbParcel.sessionParcels.size());
        long start = System.currentTimeMillis();
        SQLiteDatabase db = getWritableDatabase();
        int totalNumberOfMsgs = 0;
        // The parcel's version value is turned back into a number to decide which source-version
        // fixes apply.
        int importedDbVersion = ImDbMigrationHelper.getDbVersionString(aImDbParcel.dbVersion);
        boolean isSmsEnabled = ImpsUtils.isSmsEnabled();
        String noParticipantsString = Utils.getResourceString("tNoParticipants");
        for(ImDbMigrationHelper.ImSessionParcel convParcel : aImDbParcel.sessionParcels) {
            //conversion of Sessions from source
            if(!isSmsEnabled && convParcel.type == ImSession.ESessionType.eSMS.ordinal()){
                continue;
            }

            // For sources older than version 5, a group chat whose stored participants equal the
            // localized tNoParticipants text is skipped.
            if((importedDbVersion < 5 && noParticipantsString.equals(convParcel.gcParticipants))) {
                continue; //skip group chat without participants
            }

            ContentValues convContentValues = new ContentValues(); //creating new ContentValues to CV table object
            convContentValues.put("Type",	            convParcel.type);
            convContentValues.put("ImAddress",	        convParcel.imAddress);
            convContentValues.put("DisplayName",	    convParcel.displayName);
            convContentValues.put("ContactId",	        convParcel.contactId);
            convContentValues.put("AccountId", 	        convParcel.accountId);
            convContentValues.put("ModTime",            convParcel.modTime);
            convContentValues.put("ExternalId",         convParcel.extId);
            convContentValues.put("MUCRoom",            convParcel.gcParticipants);
            convContentValues.put("Deleted",	        convParcel.deleted?1:0);

            // The new row id links the messages below; a failed insert's -1 would be stored as
            // their ConversationId.
            long convId = db.insert("ImConversations", null, convContentValues); // inserting the conv into db and taking his id

            totalNumberOfMsgs += convParcel.messages.size();
            if(convParcel.messages != null && !convParcel.messages.isEmpty()) {
                for (ImDbMigrationHelper.ImParcel msgParcel: convParcel.messages) {
                    ContentValues msgContentValues = new ContentValues();//creating new ContentValues to Msg table object
                    msgContentValues.put("Incoming",       msgParcel.type);
                    msgContentValues.put("Read",           msgParcel.read ? 1 : 0);
                    msgContentValues.put("Time",           msgParcel.time);
                    msgContentValues.put("ModTime",        msgParcel.modTime);
                    msgContentValues.put("Message",        msgParcel.message);
                    msgContentValues.put("ExternalId",     msgParcel.extId);
                    msgContentValues.put("Pending",        msgParcel.pending ? 1 : 0);
                    msgContentValues.put("Delivery",       msgParcel.delivery ? 1 : 0);
                    msgContentValues.put("Deleted",        msgParcel.deleted ? 1 : 0);
                    msgContentValues.put("Error",          msgParcel.error);
                    msgContentValues.put("ServerId",       msgParcel.xmppServerId);
                    msgContentValues.put("XmppThreadId",   msgParcel.xmppThreadId);
                    msgContentValues.put("SyncRev",        msgParcel.syncRev);
                    // Domains are stripped so imported addresses match the form
                    // mapIm2ContentValues writes.
                    msgContentValues.put("RemoteAddress",  ImpsUtils.removeDomainFromAddress(msgParcel.remoteAddr));
                    msgContentValues.put("ConversationId", convId);//linking message to conversation

                    db.insert("ImMessages", null, msgContentValues); // inserting the message into db

                }
            }
        }

        //conversion of Metadata from source
        for( ImDbMigrationHelper.ImMetadataParcel metadataParcel : aImDbParcel.metaParcels) {
            ContentValues metaContentValues = new ContentValues();//creating new ContentValues to Meta table object
            metaContentValues.put("Name", metadataParcel.name);
            metaContentValues.put( "Value", metadataParcel.value);
            db.insert("ImMetadata",null, metaContentValues); // inserting all metadata from source to db
        }

        // Sources older than version 5 get the same sender prefix split as an upgrade; it runs
        // over the whole target database, rows present before the import included.
        if(importedDbVersion < 5) {
            upgradeFromVer4ToVer5(db);
        }

        long finish = System.currentTimeMillis();
        Log.d(LOG_TAG, "migrationWriteImDb - end! time(ms): " + (finish - start) + ", total msgs: " + totalNumberOfMsgs);
        ret = true;
        return ret;
    }
}
