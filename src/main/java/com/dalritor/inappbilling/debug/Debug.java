/*
 * Writes billing debug messages to the Android log at debug level, under the given tag.
 */
package com.dalritor.inappbilling.debug;

import android.util.Log;

/** 課金処理のデバッグログ */
public class Debug {
	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}
}
