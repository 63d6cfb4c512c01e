package com.zalnonor;

import android.content.Context;
import android.content.Intent;

/**
 * Push helpers shared by the push service and the screens that wait for it.
 */
public final class GCMUtilities {

	/**
	 * The action that SchoolCodeActivity's receiver listens for.
	 */
	static final String DISPLAY_MESSAGE_ACTION = "com.google.android.gcm.demo.app.DISPLAY_MESSAGE";

	static final String EXTRA_MESSAGE = "message";

	private GCMUtilities() {
	}

	/**
	 * Broadcasts the text to the screen on display, under the "message" extra.
	 */
	public static void displayMessage(Context context, String message) {
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}
}
