package com.lanvino.common.controller.commlog.db;

import android.net.Uri;

import com.lanvino.common.controller.commlog.CommLogConstants;

/**
 * URIs of the call-log table that CallLogDBHelper serves.
 */
public class CallLogColumns {

	/** The URI of the whole table; a row's URI appends its id. */
	public static Uri getContentUri() {
		return Uri.parse("content://" + CommLogConstants.getAuthority() + "/commlogs");
	}
}
