/*
 * Stores analytics counters and per-call records in a local SQLite database reached through one
 * shared helper instance. Free-form name/value pairs live in miscData, per-account counters in
 * account keyed by (accountId, userName), and call rows in call. Accounts are addressed by a nick
 * that is either digits or "acc_" followed by digits; getAccountId turns it into the stored
 * integer, and getAllAccountsNicks4User hands back nicks in that same "acc_" form. Every counter
 * and call value is kept as text, so increments read the current text, parse it, and write the
 * result back. Query results come back as AnalyticsDO objects built column by column from a
 * cursor.
 */
package com.lanvino.common.controller.analytics.generic.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.util.AndroidLog;

import java.util.ArrayList;

public class AnalyticsDatabaseHelper extends SQLiteOpenHelper {

    private final static String TAG = "AnalyticsDatabaseHelper";

    private final static String DB_NAME = "analytics_new.db";
    private final static int DB_VERSION = 1;
    /**
     * Each statement is run once by onCreate after the tables exist; "if not exists" lets a
     * statement be repeated without failing.
     */
    private final static String[] DB_INDEXES = new String[] {
        "create index if not exists idx_Misc_Name on miscData(name)",
    };

    /**
     * Lazily created by getInstance and cleared by destroyInstance, so a later getInstance after
     * destroyInstance builds a fresh helper.
     */
    private static AnalyticsDatabaseHelper instance;

    private AnalyticsDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Only the first call's controller supplies the Context; later calls return the existing
     * instance whatever controller they pass.
     */
    public static AnalyticsDatabaseHelper getInstance(IController controller) {
        if (null == instance) {
            instance = new AnalyticsDatabaseHelper(controller.getContext());
        }
        return instance;
    }

    /**
     * Closes the database before dropping the reference, so the next getInstance opens a new
     * connection.
     */
    public static void destroyInstance() {
        if (instance != null) {
            instance.closeDB();
            instance = null;
        }
    }

    private void closeDB() {
        SQLiteDatabase connection = getReadableDatabase();
        if (connection != null && connection.isOpen()) {
            connection.close();
        }
    }

    /**
     * Creates the three tables, then the indexes. miscData.name is not unique, so setMiscDataValue
     * keeps one row per name by trying an update before inserting.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("create table if not exists miscData("
                + "id integer primary key autoincrement, "
                + "name text not null, "
                + "value text not null)");

        db.execSQL("create table if not exists user("
                + "userName text primary key not null)");

        db.execSQL("create table if not exists account("
                + "accountId integer not null, "
                + "userName not null references user(userName), "
                + "failedRegistrations text, "
                + "outgoingIms text, "
                + "incomingIms text, "
                + "primary key(accountId, userName))");

        db.execSQL("create table if not exists call("
                + "id integer primary key autoincrement, "
                + "accountId integer references account(accountId), "
                + "userName text references account(username), "
                + "callId text, "
                + "callStart text, "
                + "callDuration text, "
                + "incoming text, "
                + "callSuccessful text, "
                + "failedDialedCallReason text, "
                + "numDigitsDialed text, "
                + "callTransfer text, "
                + "localConference text, "
                + "maxConferenceParticipants text, "
                + "videoConference text, "
                + "audioInCodec text, "
                + "audioOutCodec text, "
                + "recordedCall text, "
                + "usbDevice text, "
                + "bluetoothDevice text, "
                + "videoOutDevice text, "
                + "videoOutCodec text, "
                + "videoOutLayout text, "
                + "videoOutWidth text, "
                + "videoOutHeight text, "
                + "videoInCodec text, "
                + "videoInLayout text, "
                + "videoInWidth text, "
                + "videoInHeight text, "
                + "oneWayAudio text, "
                + "poorNetworkQualityIndicated text, "
                + "dataNetworkType text, "
                + "networkIpChange text, "
                + "vqmReport text, "
                + "mediaEncryption text"
                + ")");

        for (String idx : DB_INDEXES) {
            db.execSQL(idx);
        }
    }

    /**
     * Only logs the version change; no schema change is made here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        AndroidLog.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion);

    }

    /**
     * Returns the given column from the first matching row only. When nothing matches it returns
     * "", and when the query throws it returns "error - " plus the exception message, so callers
     * cannot tell an empty stored value from a missing row.
     */
    public String getValueFromDB(String tableName, String columnName, String mask, String[] maskValue) {
        String value = null;
        SQLiteDatabase connection = getReadableDatabase();
        Cursor cursor = null;
        String[] columns = new String[] { columnName };
        try {
            cursor = connection.query(tableName, columns, mask, maskValue, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndex(columnName));
            }
        } catch (Exception e) {
            AndroidLog.e(TAG, "getValueFromDB error - table=" + tableName
                                + " columnName=" + columnName + " selection=" + mask + " " + e.getMessage());
            value = "error - " + e.getMessage();
        } finally {
            closeCursor(cursor);
        }
        // A null read (no row or a SQL NULL) is turned into "".
        return (value == null ? "" : value);
    }

    /**
     * Unlike getValueFromDB, exceptions are not caught here and reach the caller; a missing name
     * yields "".
     */
    public String getMiscDataValue(String name) {
        String value = null;
        SQLiteDatabase connection = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = connection.query("miscData", new String[]{"value"}, "name = ?", new String[]{name}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndex("value"));
            }
        } finally {
            closeCursor(cursor);
        }
        return (value == null ? "" : value);
    }

    /**
     * Works as an upsert: rows whose name matches get the new value, and only when no row was
     * updated is a new row inserted. With duplicate names already present, all of them are
     * updated.
     */
    public boolean setMiscDataValue(String name, String value) {
        SQLiteDatabase connection = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("value", value);
        int updateStatus = connection.update("miscData", cv, "name = ?", new String[]{name});
        if (updateStatus == 0) {
            //update didn`t work, need to insert the value
            cv.put("name", name);
            // cv already holds "value", so adding "name" completes the row; insert returns -1 on
            // failure, which becomes false.
            return (connection.insert("miscData", null, cv) != -1);
        } else {
            return true;
        }
    }

    /**
     * A missing, empty or non-numeric stored value restarts the counter at 1. Example: "4" becomes
     * "5", "" becomes "1", "abc" becomes "1". A digit string too large for int makes
     * Integer.parseInt throw.
     */
    public boolean incMiscDataValue(String name) {
        int value = 1;
        String s = getMiscDataValue(name);
        if (!TextUtils.isEmpty(s) && TextUtils.isDigitsOnly(s)) {
            value = Integer.parseInt(s);
            value++;
        }
        return setMiscDataValue(name, String.valueOf(value));
    }

    /**
     * Returns one "acc_"+accountId entry per account row of the user, for example accountId 12
     * gives "acc_12", the form getAccountId parses back. An empty userName logs and returns an
     * empty list.
     */
    public ArrayList<String> getAllAccountsNicks4User(String userName) {
        ArrayList<String> result;
        if (TextUtils.isEmpty(userName)) {
            AndroidLog.e(TAG, "getAllAccountsNicks4User error - userName is null or empty");
            return new ArrayList<String>();
        }

        SQLiteDatabase connection = getReadableDatabase();
        Cursor cursor = null;

        String colName = "accountId";
        String query = "userName = ?";
        String[] args = new String[] {userName};

        try {
            cursor = connection.query("account", new String[]{colName}, query, args, null, null, null);

            result = new ArrayList<String>();
            if (cursor == null || !cursor.moveToFirst()) {
                return result;
            }

            do {
                result.add("acc_" + cursor.getString(cursor.getColumnIndex(colName)));
            } while (cursor.moveToNext());
        } finally {
            closeCursor(cursor);
        }
        return result;
    }

    /**
     * Creates the account row with zero counters when it does not exist yet, so an existing row is
     * expected afterwards. Returns null when the nick or userName is empty or the insert failed.
     */
    public AnalyticsDO getAccountDO(String accNick, String userName) {
        if (!insertUserAccountIfNotExist(accNick, userName)) {
            return null;
        }
        int accountId = getAccountId(accNick);
        SQLiteDatabase connection = getReadableDatabase();
        Cursor cursor = null;
        String colName = "accountId";
        String query = colName + " = ? AND userName = ?";
        String[] args = new String[] {String.valueOf(accountId), userName};
        AnalyticsDO result;
        try {
            // A null projection selects every column, so the returned object carries all account
            // fields.
            cursor = connection.query("account", null, query, args, null, null, null);
            result = getDOFromCursor(cursor);
        } finally {
            closeCursor(cursor);
        }
        return result;
    }

    /**
     * Returns true both when the row already exists and when it was inserted. If query returns a
     * null cursor the else branch also reports true without inserting.
     */
    public boolean insertUserAccountIfNotExist(String accNick, String userName) {
        if (printAccountError(accNick, userName, "insertUserAccountIfNotExist")) { return false; }
        SQLiteDatabase connection = getWritableDatabase();
        int accountId = getAccountId(accNick);
        Cursor cursor = null;
        boolean result;
        try { //check if exist
            cursor = connection.query("account",
                                        new String[] {"accountId", "userName"},
                                        "accountId = ? and userName = ?",
                                        new String[]{String.valueOf(accountId), userName}, null, null, null);
            // New accounts start with all three counters at 0.
            if (cursor != null && cursor.getCount() <= 0) {//need to insert account to db
                ContentValues cV = new ContentValues();
                cV.put("accountId", accountId);
                cV.put("userName", userName);
                cV.put("failedRegistrations", 0);
                cV.put("outgoingIms", 0);
                cV.put("incomingIms", 0);
                result = connection.insert("account", null, cV) > -1L;
            } else {
                result = true;
            }
        } finally {
            closeCursor(cursor);
        }
        return result;
    }

    /**
     * Only the non-null counters are written, leaving the others unchanged on update. If no row
     * matched, a new row is inserted with the key columns added, and counters not passed stay
     * NULL.
     */
    private boolean updateUserAccount(String accNick, String userName, String failedRegs, String outgoingIms, String incomingIms) {
        if (printAccountError(accNick, userName, "updateUserAccount")) { return false; }
        SQLiteDatabase connection = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        if (failedRegs != null) {
            contentValues.put("failedRegistrations", failedRegs);
        }
        if (outgoingIms != null) {
            contentValues.put("outgoingIms", outgoingIms);
        }
        if (incomingIms != null) {
            contentValues.put("incomingIms", incomingIms);
        }
        int accountId = getAccountId(accNick);
        boolean result;
        if (connection.update("account", contentValues, "accountId = ? and userName = ?", new String[]{String.valueOf(accountId), userName}) == 0) {
            //update didn`t work, need to insert account
            contentValues.put("accountId", accountId);
            contentValues.put("userName", userName);
            result = connection.insert("account", null, contentValues) > -1L;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Calls of the account are removed before the account row itself. The result is true only if
     * an account row was deleted; deleted calls alone do not count.
     */
    public boolean deleteUserAccount(String accNick, String userName) {
        if (printAccountError(accNick, userName, "deleteUserAccount")) { return false; }
        SQLiteDatabase connection = getWritableDatabase();
        String[] args = new String[]{String.valueOf(getAccountId(accNick)), userName};
        connection.delete("call", "accountId = ? and userName = ?", args);
        return connection.delete("account", "accountId = ? and userName = ?", args) > 0;
    }

    public boolean incAccountFailedRegs(String accNick, String userName) {
        return incAccountSpecField(accNick, userName, "failedRegistrations");
    }

    public boolean incAccountOutgoingIMs(String accNick, String userName) {
        return incAccountSpecField(accNick, userName, "outgoingIms");
    }

    public boolean incAccountIncomingIMs(String accNick, String userName) {
        return incAccountSpecField(accNick, userName, "incomingIms");
    }

    /**
     * Reads the current counter through getAccountDO, which also creates the account if needed,
     * then writes counter+1 through updateUserAccount. Example: stored "0" becomes "1". A name
     * other than the three known columns leaves result false and writes nothing.
     */
    private boolean incAccountSpecField(String accNick, String userName, String name) {
        boolean result = false;
        AnalyticsDO accountDO = getAccountDO(accNick, userName);
        if (accountDO != null) {
            String val = accountDO.getValue(name);
            int value = 1;
            // Non-numeric or empty text restarts the counter at 1, as in incMiscDataValue.
            if (!TextUtils.isEmpty(val) && TextUtils.isDigitsOnly(val)) {
                value = Integer.parseInt(val);
                value++;
            }
            String s = String.valueOf(value);
            if (TextUtils.equals(name, "failedRegistrations")) {
                result = updateUserAccount(accNick, userName, s, null, null);
            } else if (TextUtils.equals(name, "outgoingIms")) {
                result = updateUserAccount(accNick, userName, null, s, null);
            } else if (TextUtils.equals(name, "incomingIms")) {
                result = updateUserAccount(accNick, userName, null, null, s);
            }
        }
        return result;
    }

    /**
     * Maps a nick to the stored id: "7" gives 7, "acc_12" gives 12 (text after the 4-character
     * prefix), anything else gives -1. Text after "acc_" that is not a valid int makes
     * Integer.parseInt throw.
     */
    private int getAccountId(String accNick) {
        if (TextUtils.isDigitsOnly(accNick)) {
            return Integer.parseInt(accNick);
        } else if (accNick.startsWith("acc_")) {
            return Integer.parseInt(accNick.substring(4));
        } else {
            return -1;
        }
    }

    /**
     * Returns at most limit call rows of the user with only the six projected columns; a null
     * limit passes no LIMIT clause, so all rows are returned. An empty userName logs and returns
     * an empty list.
     */
    public ArrayList<AnalyticsDO> getCallsBasic4User(String userName, Integer limit) {
        ArrayList<AnalyticsDO> result;
        if (TextUtils.isEmpty(userName)) {
            AndroidLog.e(TAG, "getCallsBasic4User error, userName is null/empty");
            return new ArrayList<AnalyticsDO>();
        }

        SQLiteDatabase connection = getReadableDatabase();
        Cursor cursor = null;

        String where = "username = ?";
        String[] selectionArgs = {userName};
        String[] projection = new String[] {
                "id", "accountId", "userName",
                "videoOutCodec", "videoInCodec", "vqmReport"
        };
        String limitClause = (limit == null) ? null : String.valueOf(limit);

        try {
             cursor = connection.query("call",
                    projection,
                    where,
                    selectionArgs,
                    null, null, null, limitClause);
            result = new ArrayList<AnalyticsDO>();
            if (cursor == null || !cursor.moveToFirst()) {
                return result;
            }

            // The cursor is already on a row here, so getDOFromCursor reads the current row
            // instead of jumping back to the first.
            do {
                AnalyticsDO resultDO = getDOFromCursor(cursor);
                result.add(resultDO);
            } while (cursor.moveToNext());
        } finally {
            closeCursor(cursor);
        }

        return result;
    }

    /**
     * Returns every column of the call whose id matches, or null when no row matches.
     */
    public AnalyticsDO getCallDO(String id) {
        SQLiteDatabase connection = getReadableDatabase();
        Cursor cursor = null;
        String colName = "id";
        String query = colName + " = ?";
        String[] args = new String[] {id};
        AnalyticsDO result;
        try {
            cursor = connection.query("call", null, query, args, null, null, null);
            result = getDOFromCursor(cursor);
        } finally {
            closeCursor(cursor);
        }
        return result;
    }

    /**
     * Needs both accountId and userName in the object; otherwise logs and returns false.
     */
    public boolean insertCall(AnalyticsDO cDO) {
        if (cDO == null || TextUtils.isEmpty(cDO.getValue("accountId")) || TextUtils.isEmpty(cDO.getValue("userName"))) {
            AndroidLog.e(TAG, "insertCall error - callDO is null or no accountId or userName in callDO");
            return false;
        }
        String accId = cDO.getValue("accountId");
        // An "acc_" nick is turned into the numeric id and written back into the caller's object,
        // so the stored call row and the object both carry the number, for example "acc_3" becomes
        // "3".
        if (accId.startsWith("acc_")) {
            accId = String.valueOf(getAccountId(accId));
            cDO.setValue("accountId", accId);
        }
        String userName = cDO.getValue("userName");
        SQLiteDatabase connection = getWritableDatabase();
        // Makes sure an account row exists for this call before the call row is inserted.
        insertUserAccountIfNotExist(accId, userName);
        ContentValues contentValues = new ContentValues();
        // Every field of the object becomes a column value, so a field name that is not a column
        // of call makes the insert fail and the method return false.
        for (String fieldName : cDO.getFields()) {
            contentValues.put(fieldName, cDO.getValue(fieldName));
        }
        return connection.insert("call", null, contentValues) > -1;
    }

    /**
     * Sets all three counters back to "0" for every account of the user; account and call rows
     * themselves are kept.
     */
    public void resetUserAccData(String userName) {
        if (TextUtils.isEmpty(userName)) {
            AndroidLog.e(TAG, "resetAllUserData error - invalid userName");
            return;
        }
        SQLiteDatabase connection = getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("failedRegistrations", "0");
        cv.put("outgoingIms", "0");
        cv.put("incomingIms", "0");
        connection.update("account", cv, "userName = ?", new String[]{userName});
    }

    /**
     * Deletes the user's calls across all of their accounts; account rows are left in place.
     */
    public void deleteAllUserCalls(String userName) {
        if (TextUtils.isEmpty(userName)) {
            AndroidLog.e(TAG, "deleteAllUserCalls error - invalid userName");
            return;
        }
        getWritableDatabase().delete("call", "userName = ?", new String[] {userName});
    }

    /**
     * Returns true when either argument is null or empty, after logging the calling method's name;
     * callers then return false.
     */
    private boolean printAccountError(String accNick, String userName, String method) {
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(accNick)) {
            AndroidLog.e(TAG, method + " error, invalid userName or accNick");
            return true;
        }
        return false;
    }

    /**
     * Reads the cursor's current row if it is already positioned, otherwise moves to the first
     * row. Each column is read as a string under its column name, and null is returned for a null
     * or empty cursor.
     */
    private AnalyticsDO getDOFromCursor(Cursor cursor) {
        AnalyticsDO result;
        if (cursor != null && (cursor.getPosition() != -1 || cursor.moveToFirst())) {
            result = new AnalyticsDO();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                result.setValue(cursor.getColumnName(i), cursor.getString(i));
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Safe to call with null or an already closed cursor, so finally blocks can call it even when
     * the query threw.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
