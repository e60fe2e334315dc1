// Stand-in for the ad aggregator's logger: hands on to android.util.Log.
package net.cavas.show.util;

import android.util.Log;

public class L {

	public static void i(String tag, String message) {
		Log.i(tag, message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}
}
