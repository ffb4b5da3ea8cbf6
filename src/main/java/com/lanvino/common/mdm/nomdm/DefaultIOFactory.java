/*
 * Implements IOFactory by handing each call straight to the matching java.io constructor, Context
 * file or preference method, or PreferenceManager, with no extra logic. The streams it returns
 * belong to the caller, who must close them.
 */
package com.lanvino.common.mdm.nomdm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanvino.common.mdm.IOFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class DefaultIOFactory implements IOFactory {

	@Override
	public File newFile(String path) {
		return new File(path);
	}

	@Override
	public File newFile(File dir, String child) {
		return new File(dir, child);
	}

	/**
	 * A path that is missing, is a directory or cannot be opened throws FileNotFoundException here
	 * instead of returning null.
	 */
	@Override
	public FileInputStream newFileInputStream(String path) throws FileNotFoundException {
		return new FileInputStream(path);
	}

	@Override
	public FileInputStream newFileInputStream(File file) throws FileNotFoundException {
		return new FileInputStream(file);
	}

	/**
	 * Opens a file by name in the app's private files directory, so name must not contain a path
	 * separator.
	 */
	@Override
	public FileInputStream openInputStream(Context context, String name) throws FileNotFoundException {
		return context.openFileInput(name);
	}

	@Override
	public FileOutputStream newFileOutputStream(String path) throws FileNotFoundException {
		return new FileOutputStream(path);
	}

	@Override
	public FileOutputStream newFileOutputStream(File file) throws FileNotFoundException {
		return new FileOutputStream(file);
	}

	/**
	 * mode goes unchanged to Context.openFileOutput, so it takes Context flags such as
	 * MODE_PRIVATE or MODE_APPEND.
	 */
	@Override
	public FileOutputStream openOutputStream(Context context, String name, int mode) throws FileNotFoundException {
		return context.openFileOutput(name, mode);
	}

	@Override
	public SharedPreferences getSharedPreferences(Context context, String name, int mode) {
		return context.getSharedPreferences(name, mode);
	}

	/**
	 * Returns the app-wide default preferences file, unlike getSharedPreferences, which selects a
	 * file by name.
	 */
	@Override
	public SharedPreferences getDefaultSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
}
