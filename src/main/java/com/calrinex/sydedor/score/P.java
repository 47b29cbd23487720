/*
 * Thin wrappers that log at verbose level, with "score" as the default tag.
 */
package com.calrinex.sydedor.score;

import android.util.Log;

public class P {
	public static void debug(String tag,String content){
		Log.v(tag, content);
	}
	public static void debug(String content){
		Log.v("score", content);
	}
}
