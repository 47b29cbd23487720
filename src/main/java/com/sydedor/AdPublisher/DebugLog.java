/*
 * Thin wrappers that write SDK messages to the Android log at debug and error levels.
 */
package com.sydedor.AdPublisher;

import android.util.Log;

/**
 * SDK日志输出
 */
public class DebugLog {
	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}
}
