package com.lanvino.common.sdkwrapper;

import com.lanvino.common.util.Log;

import java.util.Arrays;

/**
 * Traces calls into the SDK wrapper: the calling class and method, with the arguments it was given.
 */
public class SdkLog {

	private static final String LOG_TAG = "SdkLog";

	public static void logArgs(Object... args) {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		// 0 is getStackTrace, 1 is this method, 2 is the caller
		String caller = stack.length > 2 ? stack[2].getClassName().substring(stack[2].getClassName().lastIndexOf('.') + 1)
				+ "." + stack[2].getMethodName() : "?";
		Log.d(LOG_TAG, caller + Arrays.deepToString(args).replace('[', '(').replace(']', ')'));
	}
}
