/*
 * Creates files, file streams, context-scoped streams and shared preferences through one interface
 * rather than through direct construction, so the implementation decides which concrete objects
 * callers get.
 */
package com.lanvino.common.mdm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IOFactory {

    File newFile(String path);

    File newFile(File parentDir, String child);

    SharedPreferences getSharedPreferences(Context ctx, String sharedPrefsName, int contextMode);

    SharedPreferences getDefaultSharedPreferences(Context ctx);

    /**
     * Every stream method declares FileNotFoundException, so callers must handle a path or name
     * that cannot be opened or created.
     */
    InputStream newFileInputStream(String pathname) throws FileNotFoundException;

    InputStream newFileInputStream(File file) throws FileNotFoundException;

    OutputStream newFileOutputStream(String pathname) throws FileNotFoundException;

    OutputStream newFileOutputStream(File file) throws FileNotFoundException;

    InputStream openInputStream(Context ctx, String name) throws FileNotFoundException;

    OutputStream openOutputStream(Context ctx, String name, int mode) throws FileNotFoundException;

}
