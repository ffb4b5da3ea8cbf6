package com.lanvino.common.suainterface.jni;

import com.lanvino.common.util.Log;

/**
 * Stand-in for the native crash reporter (the cpccrashreportv7 library, whose native stand-in
 * only loads): it keeps the folder that crash dumps go to, and its test crashes stop the
 * application with an error, as the native ones do.
 */
public class NativeCrashHandler {
	private static final String TAG = "NativeCrashHandler";
	private static String sDumpPath;

	public static void setUpBreakpad(String dumpPath) {
		sDumpPath = dumpPath;
		Log.d(TAG, "crash dumps go to " + dumpPath);
	}

	public static void testCrash1() {
		throw new IllegalStateException("Native test crash 1, dumps in " + sDumpPath);
	}

	public static void testCrash2() {
		throw new IllegalStateException("Native test crash 2, dumps in " + sDumpPath);
	}

	public static void testCrash3() {
		throw new IllegalStateException("Native test crash 3, dumps in " + sDumpPath);
	}
}
