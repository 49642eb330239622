/*
 * Replaces the calling thread's StrictMode policy with one that permits every operation, so it
 * affects only the thread that calls resolveThreadPolicy.
 */
package com.fenvelin.libs;

import android.os.StrictMode;

/**
 * The application performs some network and disk work on the main thread: the strict thread policy
 * is relaxed so it is allowed.
 */
public class ThreadPolicy {

	public static void resolveThreadPolicy() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}
}
