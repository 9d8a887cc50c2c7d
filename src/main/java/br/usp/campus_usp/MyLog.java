/*
 * Wraps android.util.Log so every call is dropped unless DEBUG is true; DEBUG is a private static
 * without an initializer, so it starts false. The overloads without a tag use the package tag and
 * the message's toString.
 */
package br.usp.campus_usp;

import android.util.Log;

public class MyLog{
	
	private static boolean DEBUG;
	
	private static final String TAG = "br.usp.campus_usp";

	public static void i(Object message) {
		if(DEBUG)
		Log.i(TAG, message.toString());
	}

	public static void e(Object message) {
		if(DEBUG)
		Log.e(TAG, message.toString());
	}

	public static void d(Object message) {
		if(DEBUG)
		Log.d(TAG, message.toString());
	}

	public static void i(String tag, String message) {
		if(DEBUG)
		Log.i(tag, message);
	}

	public static void e(String tag, String message) {
		if(DEBUG)
		Log.e(tag, message);
	}

	public static void d(String tag, String message) {
		if(DEBUG)
		Log.d(tag, message);
	}

	public static void w(String tag, String message) {
		if(DEBUG)
		Log.w(tag, message);
	}
	

}
