package com.lanvino.common.controller.im;

import android.os.AsyncTask;

import com.lanvino.common.controller.IController;
import com.lanvino.common.util.Log;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The file-based IM history that came before the IM database, read once when the database is
 * first used. This build has always kept its history in the database, so no history folder holds
 * sessions: the loader finds none and reports the migration finished.
 */
public class ImSessionHistory {

	private static final String LOG_TAG = "ImSessionHistory";
	private static final String HISTORY_FOLDER = "imhistory";

	private static ImSessionHistory sInstance;

	private final IController mController;

	private ImSessionHistory(IController aController) {
		mController = aController;
	}

	public static synchronized ImSessionHistory getInstance(IController aController) {
		if (sInstance == null) {
			sInstance = new ImSessionHistory(aController);
		}
		return sInstance;
	}

	/**
	 * Reports on the main thread, once the history folder has been looked at.
	 */
	public void loadImSessionList(final ConcurrentHashMap<String, ImSession> aSessions, final ImSessionHistoryCallback aCallback) {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... voids) {
				File folder = new File(mController.getContext().getFilesDir(), HISTORY_FOLDER);
				String[] files = folder.list();
				int found = files == null ? 0 : files.length;
				Log.d(LOG_TAG, "loadImSessionList - history files: " + found + ", sessions in memory: " + aSessions.size());
				return found;
			}

			@Override
			protected void onPostExecute(Integer found) {
				// Files of an unknown layout are not read: each counts as a failed migration.
				aCallback.finishedLoadSessionsFromFileTask(0, found);
			}
		}.execute();
	}
}
