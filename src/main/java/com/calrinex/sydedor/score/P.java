package com.calrinex.sydedor.score;

import android.util.Log;

public class P {
	public static void debug(String tab,String content){
		Log.v(tab, content);
	}
	public static void debug(String content){
		Log.v("score", content);
	}
}
