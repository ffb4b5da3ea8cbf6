package com.lanvino.common.uiframework.helpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide store of UI values that must outlive an activity or fragment instance, such as
 * typed text or a page stack. Values are kept in memory only, under a string or an int key.
 */
public final class UiStorage {

	private static final UiStorage sInstance = new UiStorage();

	private final Map<Object, Object> mValues = new HashMap<Object, Object>();

	private UiStorage() {}

	public static UiStorage get() {
		return sInstance;
	}

	public synchronized void save(String id, Object data) {
		mValues.put(id, data);
	}

	public synchronized void save(int id, Object data) {
		mValues.put(Integer.valueOf(id), data);
	}

	/**
	 * @return the value saved under the id, or null
	 */
	public synchronized Object restore(String id) {
		return mValues.get(id);
	}

	public synchronized Object restore(int id) {
		return mValues.get(Integer.valueOf(id));
	}

	public synchronized void clear(String id) {
		mValues.remove(id);
	}

	public synchronized void clear(int id) {
		mValues.remove(Integer.valueOf(id));
	}

	public synchronized void clearAll() {
		mValues.clear();
	}
}
