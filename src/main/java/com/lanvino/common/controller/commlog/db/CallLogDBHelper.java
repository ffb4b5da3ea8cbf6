/*
 * Stores call log rows in one SQLite table and serves URI-based insert, query, update and delete
 * requests for it, in the manner of a content provider backend. Each request first matches its URI
 * against a lazily built matcher: the bare collection path targets all rows, and a path ending in
 * a number targets one row by _id. Writes notify the context's content resolver so observers can
 * refresh, and query cursors are registered on the request URI for those notifications. Two
 * package-private methods dump every row into parcels and reimport parcels filtered by the last
 * provisioned username, so logs can be moved between databases.
 */
package com.lanvino.common.controller.commlog.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.commlog.CommLogConstants;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Used as a process-wide singleton through getInstance; the private constructor means that callers
 * cannot create a second helper for the same file this way.
 */
public class CallLogDBHelper extends SQLiteOpenHelper
{

	private final static String LOG_TAG = CallLogDBHelper.class.getCanonicalName();

	/**
	 * Created by the first getInstance call and then kept for the life of the process.
	 */
	private static CallLogDBHelper sInstance = null;

	private static final String DB_NAME = "camm_logs_6.db";

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files, so a new
	 * version needs a matching step there as well as the column in onCreate.
	 */
	private static final int DATABASE_VERSION = 15;

	private static final String TABLE_COMMLOGS = "commlogs";

	private IController mCtrl;

	private UriMatcher mUriMatcher = null;

	/**
	 * Identity map from requested column name to table column, shared by both query URI forms.
	 */
	private HashMap<String, String> mNotesProjectionMap = null;

	private CallLogDBHelper(Context context, IController ctrl)
	{
		super(context, DB_NAME, null, DATABASE_VERSION);
		mCtrl = ctrl;
	}

	/**
	 * Built once on first use and lists every column that onCreate creates, so a new column must
	 * be added here too or queries cannot request it through the map.
	 */
	private HashMap<String, String> getNotesProjectionMap()
	{
		if (mNotesProjectionMap == null)
		{
			mNotesProjectionMap = new HashMap<String, String>();
			mNotesProjectionMap.put("_id", "_id");
			mNotesProjectionMap.put("name", "name");
			mNotesProjectionMap.put("commlog_contact_id", "commlog_contact_id");
			mNotesProjectionMap.put("number", "number");
			mNotesProjectionMap.put("number_type", "number_type");
			mNotesProjectionMap.put("dtime", "dtime");
			mNotesProjectionMap.put("action", "action");
			mNotesProjectionMap.put("transfer", "transfer");
			mNotesProjectionMap.put("callstat", "callstat");
			mNotesProjectionMap.put("duration", "duration");
			mNotesProjectionMap.put("newlog", "newlog");
			mNotesProjectionMap.put("account", "account");
			mNotesProjectionMap.put("recording_file", "recording_file");
			mNotesProjectionMap.put("forwarded_to", "forwarded_to");
			mNotesProjectionMap.put("account_domain", "account_domain");
			mNotesProjectionMap.put("account_username", "account_username");
			mNotesProjectionMap.put("remote_host", "remote_host");
			mNotesProjectionMap.put("user", "user");
			mNotesProjectionMap.put("remote_name", "remote_name");
		}
		return mNotesProjectionMap;
	}

	/**
	 * Only the first call's controller is used; later calls return the existing helper and ignore
	 * their argument.
	 */
	public static CallLogDBHelper getInstance(IController ctrl)
	{
		if (sInstance == null)
			sInstance = new CallLogDBHelper(ctrl.getContext(), ctrl);
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Schema for fresh installs; it must contain every column the upgrade steps add, so that
		// new and upgraded databases end up with the same table.
		db.execSQL("CREATE TABLE " + TABLE_COMMLOGS + " ("
				+ "_id INTEGER PRIMARY KEY,"
				+ "commlog_contact_id LONG,"
				+ "name TEXT,"
				+ "number TEXT,"
				+ "number_type TEXT, "
				+ "duration INTEGER, "
				+ "dtime INTEGER,"
				+ "action INTEGER,"
				+ "transfer INTEGER,"
				+ "callstat INTEGER," 
				+ "newlog INTEGER," 
				+ "account TEXT," 
				+ "recording_file TEXT, " 
				+ "forwarded_to TEXT, "
				+ "account_domain TEXT, "
				+ "account_username TEXT, "
				+ "remote_host TEXT, "
                + "user TEXT, "
                + "remote_name TEXT" + ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Steps are independent if checks rather than an else chain, so a database several
		// versions behind applies every later step in order; for example oldVersion 11 runs the
		// steps for 12, 13, 14 and 15.
		Log.w(LOG_TAG, "Upgrading Call Log database from version " + oldVersion + " to " + newVersion);

		// Databases older than 3 are rebuilt from the current schema, so none of the later steps
		// run for them and their rows are lost.
		if (oldVersion < 3)
		{
			Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_COMMLOGS + ";");
			onCreate(db);
		} else
		{
			if (oldVersion == 3)
			{
				Log.w(LOG_TAG, "Upgrading database from version " + oldVersion);
				// Only version 3 gets the account column here; versions 4 and later are expected
				// to have it already.
				db.execSQL("ALTER TABLE " + TABLE_COMMLOGS  + " ADD COLUMN account TEXT ;");
			}
			
			if (oldVersion < 5)
			{
				Log.w(LOG_TAG, "Upgrading database from version " + oldVersion);
				// Runs for versions 3 and 4, adding the transfer column.
				upgradeFromVer4ToVer5(db);
			}
			
			if (oldVersion < 6)
			{
				Log.w(LOG_TAG, "Upgrading database from version " + oldVersion + " to 6" + ", which should preserve old data");
				upgradeFromVer5ToVer6(db);
				// Every following check compares against 8 or higher, so they all still run after
				// this assignment.
				oldVersion = 6;
			}
			
			if (oldVersion < 8)
			{
				// remove logs written to DB without a number
				upgradeFromVer7ToVer8(db);
			}		
			
            if (oldVersion < 9)
            {            	
            	upgradeFromVer8ToVer9(db);
            }       
            
            if (oldVersion < 10)
            {            	
            	upgradeFromVer9ToVer10(db);
            }     
            
            if (oldVersion < 11)
            {            	
            	upgradeFromVer10ToVer11(db);
            }      
            
            if (oldVersion < 12)
            {            	
            	upgradeFromVer11ToVer12(db);
            }      
            
            if (oldVersion < 13)
            {
            	upgradeFromVer12ToVer13(db);
            }
            	
            if (oldVersion < 14) {
            	upgradeFromVer13ToVer14(db);
            }
            
            if (oldVersion < 15) {
            	upgradeFromVer14ToVer15(db);
            }
		}

	}

	private void upgradeFromVer4ToVer5(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE " + TABLE_COMMLOGS +" ADD COLUMN transfer INTEGER;");
	}

	/**
	 * Each ALTER is wrapped on its own, so if a column already exists (transfer is also added by
	 * the version 5 step) SQLite's error is only logged and the other column is still attempted.
	 */
	private void upgradeFromVer5ToVer6(SQLiteDatabase db)
	{
	    try
        {
    		db.execSQL("ALTER TABLE " + TABLE_COMMLOGS +" ADD COLUMN commlog_contact_id LONG;");
        } catch (SQLException e)
        {
            Log.w(LOG_TAG, "Catched exeption sql COMMLOGS_CONTACT_ID");
        }
		
        try
        {
            db.execSQL("ALTER TABLE " + TABLE_COMMLOGS +" ADD COLUMN transfer INTEGER;");
        } catch (SQLException e)
        {
            Log.w(LOG_TAG, "Catched exeption sql TRANSFER");
        }
	
	}
	
    private void upgradeFromVer7ToVer8(SQLiteDatabase db)
    {
         // Only rows whose number is NULL are removed; rows with an empty-string number stay, and
         // insert fills a missing number with an empty string rather than NULL.
         db.execSQL("DELETE FROM " + TABLE_COMMLOGS + " WHERE number IS NULL");
    }
    
    private void upgradeFromVer8ToVer9(SQLiteDatabase db){
        try {
            db.execSQL("ALTER TABLE "+TABLE_COMMLOGS+" ADD COLUMN recording_file TEXT;");
        } catch (SQLException e) {
            Log.w(LOG_TAG, "Catched exeption sql RECORDING_FILE");
        }
    }
    
    private void upgradeFromVer9ToVer10(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE "+TABLE_COMMLOGS+" ADD COLUMN forwarded_to TEXT;");
        } catch (SQLException e) {
            Log.w(LOG_TAG, "Catched exeption sql FORWARDED_TO");
        }
        
        try {
            db.execSQL("ALTER TABLE "+TABLE_COMMLOGS+" ADD COLUMN account_domain TEXT;");
        } catch (SQLException e) {
            Log.w(LOG_TAG, "Catched exeption sql ACCOUNT_DOMAIN");
        }
    }
    
    private void upgradeFromVer10ToVer11(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_COMMLOGS + " ADD COLUMN account_username TEXT;");
        } catch (SQLException e) {
            Log.w(LOG_TAG, "Catched exeption sql ACCOUNT_USERNAME");
        }
    }
    
    private void upgradeFromVer11ToVer12(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_COMMLOGS + " ADD COLUMN remote_host TEXT;");
        } catch (SQLException e) {
            Log.w(LOG_TAG, "Catched exeption sql REMOTE_ACCOUNT_HOST");
        }
    }
    
    /**
     * When remote_host already exists from the version 12 step, SQLite raises an error that is
     * caught and logged, so the remaining steps still run.
     */
    private void upgradeFromVer12ToVer13(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_COMMLOGS + " ADD COLUMN remote_host TEXT;");
        } catch (SQLException e) {
            Log.w(LOG_TAG, "add column remote_host, already exists");
        }
    }

    private void upgradeFromVer13ToVer14(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_COMMLOGS + " ADD COLUMN user TEXT;");
        } catch (SQLException e) {
            Log.w(LOG_TAG, "add column user, already exists");
        }
    }

    private void upgradeFromVer14ToVer15(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_COMMLOGS + " ADD COLUMN remote_name TEXT;");
        } catch (SQLException e) {
            Log.w(LOG_TAG, "add column remote_name, already exists");
        }
    }
	

	/**
	 * Accepts only the collection URI, and fills every column the caller omits with a default:
	 * empty string for text, 0 for numbers, and 1 for newlog. Returns the new row id, or -1 from
	 * SQLiteDatabase.insert on failure, in which case no change is notified.
	 */
	public long insert(Uri uri, ContentValues initialValues)
	{
		if (getUriMatcher().match(uri) != 1)
		{
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues values;
		if (initialValues != null)
		{
			// Works on a copy so that the defaults added below do not change the caller's object.
			values = new ContentValues(initialValues);
		} else
		{
			values = new ContentValues();
		}

 
		if (values.containsKey("account") == false) values.put("account", "");
		if (values.containsKey("commlog_contact_id") == false) values.put("commlog_contact_id", 0);
		if (values.containsKey("name") == false) values.put("name", "");
		if (values.containsKey("number") == false) values.put("number", "");
		if (values.containsKey("number_type") == false) values.put("number_type", "");
		if (values.containsKey("callstat") == false) values.put("callstat", 0);
		if (values.containsKey("dtime") == false) values.put("dtime", 0);
		if (values.containsKey("action") == false) values.put("action", 0);
		if (values.containsKey("transfer") == false) values.put("transfer", 0);
		if (values.containsKey("duration") == false) values.put("duration", 0);
		// New rows are marked as new unless the caller supplies its own newlog value.
		if (values.containsKey("newlog") == false) values.put("newlog", 1);
		if (values.containsKey("recording_file") == false) values.put("recording_file", "");
		if (values.containsKey("forwarded_to") == false) values.put("forwarded_to", "");
		if (values.containsKey("account_domain") == false) values.put("account_domain", "");
		if (values.containsKey("account_username") == false) values.put("account_username", "");
		if (values.containsKey("remote_host") == false) values.put("remote_host", "");
		if (values.containsKey("user") == false) values.put("user", "");
		if (values.containsKey("remote_name") == false) values.put("remote_name", "");

		SQLiteDatabase db = getWritableDatabase();
		// The name argument is SQLite's null-column hack and only matters when values is empty,
		// which the defaults above rule out.
		long rowId = db.insert(TABLE_COMMLOGS, "name", values);
		if (rowId > 0)
		{
			// The notification goes to the per-row URI built from CallLogColumns.getContentUri(),
			// not to the URI the caller passed in.
			Uri commLogsUri = ContentUris.withAppendedId(CallLogColumns.getContentUri(), rowId);
			mCtrl.getContext().getContentResolver().notifyChange(commLogsUri, null);
		}

		return rowId;
	}

	/**
	 * Matches the URI, limits the item form to one _id, sorts newest first unless the caller gives
	 * a sort order, and returns a cursor that observes changes on the request URI.
	 */
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_COMMLOGS);

		switch (getUriMatcher().match(uri))
		{
		case 1:
			qb.setProjectionMap(getNotesProjectionMap());
			break;

		case 2:
			qb.setProjectionMap(getNotesProjectionMap());
			// The # pattern guarantees that the second path segment is numeric, so it is appended
			// as is; for commlogs/42 this adds _id=42, which the builder ANDs with any caller
			// selection.
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// If no sort order is specified use the default
		String orderBy;
		if (TextUtils.isEmpty(sortOrder))
		{
			orderBy = "dtime DESC";
		} else
		{
			orderBy = sortOrder;
		}

		Cursor c = null;
		// A writable handle is opened because the recovery path below may drop and recreate the
		// table.
		SQLiteDatabase db = getWritableDatabase();

		try
		{
			c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
			c.setNotificationUri(mCtrl.getContext().getContentResolver(), uri);

		} catch (SQLiteException exception)
		{
			// Only a missing table is rebuilt. Any other error belongs to the caller's query.
			if (DatabaseUtils.queryNumEntries(db, "sqlite_master", "type='table' AND name=?", new String[] { TABLE_COMMLOGS }) > 0)
				throw exception;
			Log.d(LOG_TAG, "Bad table - recreating it");
			if (c != null)
				c.close();
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_COMMLOGS + ";");
			onCreate(db);
			// Retries once against the freshly created empty table; a second failure propagates to
			// the caller.
			c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
			c.setNotificationUri(mCtrl.getContext().getContentResolver(), uri);
		}
		return c;

	}

	/**
	 * For the item URI the row id is put in front of the caller's clause, so commlogs/7 with where
	 * newlog=1 becomes _id=7 AND (newlog=1), and whereArgs still bind only the caller's
	 * placeholders. The request URI is notified even when no row changed.
	 */
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
	{
		SQLiteDatabase db = getWritableDatabase();
		int count;
		switch (getUriMatcher().match(uri))
		{
		case 1:
			count = db.update(TABLE_COMMLOGS, values, where, whereArgs);
			mCtrl.getContext().getContentResolver().notifyChange(uri, null);
			return count;

		case 2:
			String noteId = uri.getPathSegments().get(1);
			count = db.update(TABLE_COMMLOGS, values, "_id=" + noteId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			mCtrl.getContext().getContentResolver().notifyChange(uri, null);
			return count;

		default:
			break;
		}
		// URIs that match neither code fall through the default branch to this exception.
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	/**
	 * Uses the same URI handling as update; on the collection URI a null where clause deletes
	 * every row.
	 */
	public int delete(Uri uri, String where, String[] whereArgs)
	{
		SQLiteDatabase db = getWritableDatabase();
		int count;
		switch (getUriMatcher().match(uri))
		{
		case 1:
			count = db.delete(TABLE_COMMLOGS, where, whereArgs);
			mCtrl.getContext().getContentResolver().notifyChange(uri, null);
			return count;

		case 2:
			String noteId = uri.getPathSegments().get(1);
			count = db.delete(TABLE_COMMLOGS, "_id=" + noteId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			mCtrl.getContext().getContentResolver().notifyChange(uri, null);
			return count;

		default:
			break;
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	/**
	 * Code 1 is the whole table and code 2 a single numeric row id under the authority from
	 * CommLogConstants; insert, query, update and delete all switch on these two codes.
	 */
	private UriMatcher getUriMatcher()
	{
		if (mUriMatcher == null)
		{
			mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
			mUriMatcher.addURI(CommLogConstants.getAuthority(), "commlogs", 1);
			mUriMatcher.addURI(CommLogConstants.getAuthority(), "commlogs/#", 2);
		}
		return mUriMatcher;
	}
	
	/**
     * Dumps all stored logs into parcels, oldest first.
     */
    ArrayList<CallLogDbMigrationHelper.CallLogParcel> migrationReadLogs(){
        // getReadableDatabase runs onCreate or onUpgrade first, so every column read by name below
        // exists in the table.
        Log.d(LOG_TAG, "migrationReadLogs - start!");
        long time = System.currentTimeMillis();
        ArrayList<CallLogDbMigrationHelper.CallLogParcel> result = new ArrayList<CallLogDbMigrationHelper.CallLogParcel>();
	    SQLiteDatabase db = getReadableDatabase();
	    Cursor cursor = db.query(TABLE_COMMLOGS, null, null, null, null, null, "dtime ASC");
	    if(cursor!=null && cursor.moveToFirst()){
	    	do{
                // The parcel is added to the list before its fields are set; the list holds the
                // same object, so the assignments below still end up in the result.
                CallLogDbMigrationHelper.CallLogParcel dumpClass = new CallLogDbMigrationHelper.CallLogParcel();     
                result.add(dumpClass);
                dumpClass.contactID =cursor.getLong(cursor.getColumnIndex("commlog_contact_id"));    
                dumpClass.name =cursor.getString(cursor.getColumnIndex("name"));        
                dumpClass.number =cursor.getString(cursor.getColumnIndex("number"));        
                dumpClass.numberType =cursor.getString(cursor.getColumnIndex("number_type"));        
                dumpClass.duration =cursor.getInt(cursor.getColumnIndex("duration"));        
                dumpClass.dtime =cursor.getLong(cursor.getColumnIndex("dtime"));        
                dumpClass.action =cursor.getInt(cursor.getColumnIndex("action"));        
                dumpClass.transfer =cursor.getInt(cursor.getColumnIndex("transfer"));        
                dumpClass.callStatus =cursor.getInt(cursor.getColumnIndex("callstat"));        
                dumpClass.newLog =cursor.getInt(cursor.getColumnIndex("newlog"));        
                dumpClass.account =cursor.getString(cursor.getColumnIndex("account"));        
                dumpClass.recordingFile =cursor.getString(cursor.getColumnIndex("recording_file"));        
                dumpClass.forwardedTo =cursor.getString(cursor.getColumnIndex("forwarded_to"));        
                dumpClass.accDomain =cursor.getString(cursor.getColumnIndex("account_domain"));        
                dumpClass.accUsername =cursor.getString(cursor.getColumnIndex("account_username"));        
                dumpClass.remoteAccHost =cursor.getString(cursor.getColumnIndex("remote_host"));  
                dumpClass.user = cursor.getString(cursor.getColumnIndex("user"));
                dumpClass.remoteName = cursor.getString(cursor.getColumnIndex("remote_name"));
	    	} while (cursor.moveToNext());
	    }
    	// The cursor is closed after the loop has copied every row, so the returned parcels do not
    	// depend on it.
    	if (cursor != null && cursor.isClosed() != true)
    		cursor.close();	    
    	
    	Log.d(LOG_TAG, "migrationReadLogs - end! time(ms): " + (System.currentTimeMillis() - time));
    	return result;
    }
    
    /**
     * Imports only parcels whose user equals the username of the last finished provisioning
     * request, and stamps that username onto parcels with an empty user, so those parcels are
     * always kept. For example, with username u1 a parcel for u2 is skipped, while one with an
     * empty user becomes u1 and is inserted. Rows go straight to SQLite, bypassing insert's
     * defaults and change notifications.
     */
    void migrationWriteLogs(ArrayList<CallLogDbMigrationHelper.CallLogParcel> data){
        if (data == null){
        	Log.w(LOG_TAG, "migrationWriteLogs - invalid params, abort migration");
        	return;
        }            
        // If no provisioning request has finished, accUsername stays null; then only parcels with
        // an empty user pass, because TextUtils.equals treats two nulls as equal.
        ProvisioningCtrl.ProvRequest actualRequest = Controllers.get().provisioning.getLastFinishedProvRequest();
        String accUsername = null; 
        if(actualRequest != null){
            accUsername = actualRequest.username;
        }
        SQLiteDatabase db = getWritableDatabase();
    	Log.d(LOG_TAG, "migrationWriteLogs - start! user:" + accUsername + " noOfLogs:" + data.size());
        long time = System.currentTimeMillis();
    	int count = 0;
		for (CallLogDbMigrationHelper.CallLogParcel dumpResult: data){
			if (TextUtils.isEmpty(dumpResult.user))
			    dumpResult.user = accUsername;
			if (TextUtils.equals(accUsername, dumpResult.user)) {
				ContentValues entry = new ContentValues();
				entry.put("commlog_contact_id", dumpResult.contactID);
		    	entry.put("name", dumpResult.name);
		    	entry.put("number", dumpResult.number);
		    	entry.put("number_type", dumpResult.numberType);
                entry.put("duration", dumpResult.duration);
		    	entry.put("dtime", dumpResult.dtime);
		    	entry.put("action", dumpResult.action);
		    	entry.put("transfer", dumpResult.transfer);
		    	entry.put("callstat", dumpResult.callStatus);
		    	entry.put("newlog", dumpResult.newLog);
		    	entry.put("account", dumpResult.account);
		    	entry.put("recording_file", dumpResult.recordingFile);
		    	entry.put("forwarded_to", dumpResult.forwardedTo);
		    	entry.put("account_domain", dumpResult.accDomain);
		    	entry.put("account_username", dumpResult.accUsername);
		    	entry.put("remote_host", dumpResult.remoteAccHost);
		    	entry.put("user", dumpResult.user);
		    	entry.put("remote_name", dumpResult.remoteName);
		    	// The returned row id is not checked, so count includes every attempted insert.
		    	db.insert(TABLE_COMMLOGS, null ,entry);   	
		    	count++;
			}
		}	

    	Log.d(LOG_TAG, "migrationWriteLogs - end! No of imported logs: " + count  + " time(ms): " + (System.currentTimeMillis() - time));
    }
}
