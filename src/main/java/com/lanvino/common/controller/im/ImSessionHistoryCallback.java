package com.lanvino.common.controller.im;

/**
 * Progress of loading the file-based IM history (the store used before the IM database).
 */
public interface ImSessionHistoryCallback {

	void loadedSomeSessionsFromFile();

	void finishedLoadSessionsFromFileTask();

	void finishedLoadSessionsFromFileTask(int migratedCount, int migrationFailures);
}
