/*
 * Stores settings as strings in per-user SharedPreferences files. Reads go straight to the current
 * user's file. Writes collect in one Editor opened for the user current at the first write, and
 * they reach the file only when flush commits it. A setting with one value is stored as plain
 * text. Any other setting is stored as a JSON array, and readRaw tells the two forms apart by a
 * leading "[".
 */
package com.lanvino.common.controller.settings.persister;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Keeps each user's settings in a SharedPreferences file of its own ("settings" for user "",
 * "settings_<user>" otherwise).
 * A user exists once something is stored for it.
 */
public class SharedPreferencesSettingsPersister implements ISettingsPersister {

	private final String mName;
	private String mUser;
	/**
	 * The pending edits. It is null when nothing is waiting, and flush resets it after committing.
	 */
	private SharedPreferences.Editor mEditor;

	public SharedPreferencesSettingsPersister(String name, String user) {
		mName = name;
		mUser = user == null ? "" : user;
	}

	/**
	 * A setting is stored under its group and name, e.g. OtherSettings_AutoStartOnBoot, one value as
	 * plain text (as BriaServiceManager reads it at boot) and several as a JSON array.
	 */
	private static String key(ESetting setting) {
		return setting.getGroup() + "_" + setting.getName();
	}

	private SharedPreferences getPreferences(String user) {
		// The empty user maps to the base name: for name "settings", user "" gives file "settings"
		// and user "bob" gives "settings_bob".
		String file = user.length() == 0 ? mName : mName + "_" + user;
		return Utils.getContext().getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	private synchronized SharedPreferences.Editor getEditor() {
		if (mEditor == null)
			mEditor = getPreferences(mUser).edit();
		return mEditor;
	}

	@Override
	public synchronized String getUser() {
		return mUser;
	}

	/**
	 * Writes not yet flushed go to the previous user.
	 */
	@Override
	public synchronized void setUser(String user) {
		flush();
		mUser = user == null ? "" : user;
	}

	@Override
	public boolean userExists(String user) {
		// The user exists once its file holds any key at all.
		return !getPreferences(user == null ? "" : user).getAll().isEmpty();
	}

	@Override
	public boolean isPersisted(ESetting setting) {
		return getPreferences(getUser()).contains(key(setting));
	}

	@Override
	public ArrayList<String> readRaw(ESetting setting) {
		ArrayList<String> data = new ArrayList<String>();
		// Edits that are not yet flushed are not visible here, because an Editor's changes reach
		// SharedPreferences only on commit.
		String stored = getPreferences(getUser()).getString(key(setting), null);
		if (stored == null)
			return data;
		if (!stored.startsWith("[")) {
			data.add(stored);
			return data;
		}
		try {
			JSONArray array = new JSONArray(stored);
			for (int i = 0; i < array.length(); i++)
				data.add(array.getString(i));
		} catch (JSONException e) {
			throw new RuntimeException("Invalid stored value of " + setting.getName(), e);
		}
		return data;
	}

	@Override
	public synchronized void writeRaw(ESetting setting, String[] data) {
		// A single value that itself starts with "[" is written as a JSON array so that readRaw
		// does not mistake it for one. For example, ["[x"] is stored as ["[x"] in JSON. An empty
		// array is stored as "[]" and reads back as an empty list.
		if (data.length == 1 && !data[0].startsWith("[")) {
			getEditor().putString(key(setting), data[0]);
			return;
		}
		JSONArray array = new JSONArray();
		for (String item : data)
			array.put(item);
		getEditor().putString(key(setting), array.toString());
	}

	@Override
	public SettingValue readSettingValue(ESetting setting) {
		// A setting that is not stored gives null, not the type's empty value.
		if (!isPersisted(setting))
			return null;
		SettingValue value = setting.getType().getInstance();
		ArrayList<String> data = readRaw(setting);
		value.deserialize(data.toArray(new String[data.size()]));
		return value;
	}

	@Override
	public synchronized void writeSettingValue(ESetting setting, SettingValue value) {
		// A null value queues a removal of the key; the removal also waits for flush.
		if (value == null)
			getEditor().remove(key(setting));
		else
			writeRaw(setting, value.serialize());
	}

	@Override
	public synchronized void flush() {
		if (mEditor != null) {
			// commit writes synchronously before the Editor is dropped, so the next write opens a
			// fresh Editor.
			mEditor.commit();
			mEditor = null;
		}
	}
}
