package com.lanvino.common.controller.commlog;

import com.lanvino.common.util.Utils;

/**
 * Names shared by the call-log storage.
 */
public class CommLogConstants {

	/** Authority of the call-log URIs: the application's package and ".commlogs". */
	public static String getAuthority() {
		return Utils.getContext().getPackageName() + ".commlogs";
	}
}
