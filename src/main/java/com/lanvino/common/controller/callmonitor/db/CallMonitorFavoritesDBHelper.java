/*
 * Keeps favourite lines in one SQLite table keyed by line handle, each with an integer position. A
 * single shared helper is created lazily from the controller's context and closed by
 * destroyInstance. A new line's position is the row count at insert; callers change positions with
 * updateRemoteLine, and deleting a line does not renumber the rest.
 */
package com.lanvino.common.controller.callmonitor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanvino.common.controller.IController;

import java.util.HashMap;

/**
 * Favourite monitored lines of the call monitor: each line's handle with its position in the
 * favourites list.
 */
public class CallMonitorFavoritesDBHelper extends SQLiteOpenHelper
{
	private static final String DB_NAME = "call_monitor_favorites.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_LINES = "remote_lines";
	private static final String COL_URI = "uri";
	private static final String COL_POSITION = "position";

	/**
	 * Shared by all callers; getInstance and destroyInstance synchronize on the class, so creating
	 * and closing cannot interleave.
	 */
	private static CallMonitorFavoritesDBHelper sInstance = null;

	private CallMonitorFavoritesDBHelper(Context context)
	{
		super(context, DB_NAME, null, DATABASE_VERSION);
	}

	public static synchronized CallMonitorFavoritesDBHelper getInstance(IController ctrl)
	{
		// The context comes from the first caller's controller; later calls reuse this helper
		// whatever ctrl they pass.
		if (sInstance == null)
			sInstance = new CallMonitorFavoritesDBHelper(ctrl.getContext());
		return sInstance;
	}

	public static synchronized void destroyInstance()
	{
		if (sInstance != null)
			sInstance.close();
		// The next getInstance then builds a new helper and reopens the database.
		sInstance = null;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// The handle is the primary key, so a line appears at most once.
		db.execSQL("CREATE TABLE " + TABLE_LINES + " (" + COL_URI + " TEXT PRIMARY KEY, " + COL_POSITION + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	/** Adds the line at the end of the favourites; a line already there keeps its place. */
	public void addRemoteLine(String uri)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COL_URI, uri);
		// The row count before the insert becomes the position: with lines at 0, 1 and 2, the new
		// line gets 3.
		values.put(COL_POSITION, DatabaseUtils.queryNumEntries(db, TABLE_LINES));
		db.insertWithOnConflict(TABLE_LINES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public void updateRemoteLine(String uri, int position)
	{
		ContentValues values = new ContentValues();
		values.put(COL_POSITION, position);
		// An unknown handle updates no row and adds none.
		getWritableDatabase().update(TABLE_LINES, values, COL_URI + " = ?", new String[] { uri });
	}

	public void deleteRemoteLine(String uri)
	{
		getWritableDatabase().delete(TABLE_LINES, COL_URI + " = ?", new String[] { uri });
	}

	/** Every favourite line's handle with its position. */
	public HashMap<String, Integer> getAllRemoteLines()
	{
		HashMap<String, Integer> lines = new HashMap<String, Integer>();
		// No ordering is asked for, and the HashMap keeps none, so list order must come from the
		// position values.
		Cursor c = getReadableDatabase().query(TABLE_LINES, new String[] { COL_URI, COL_POSITION }, null, null, null, null, null);
		try {
			while (c.moveToNext())
				lines.put(c.getString(0), c.getInt(1));
		} finally {
			// Closed in finally so a failed read does not leave the cursor open.
			c.close();
		}
		return lines;
	}
}
