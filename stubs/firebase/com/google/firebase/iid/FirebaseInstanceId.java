/*
 * Stand-in for Firebase Cloud Messaging, which cannot be reached here: not the Firebase library.
 * Nothing delivers a push; the token is a random id made once per install and kept in the app's
 * own preferences.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

	public static FirebaseInstanceId getInstance() {
		return sInstance;
	}

	/**
	 * This never returns null here, whereas the real getToken may return null until a token has
	 * been fetched from the server.
	 */
	public synchronized String getToken() {
		SharedPreferences pref = getApplication().getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
		String sToken = pref.getString("token", null);
		if (null == sToken) {
			sToken = UUID.randomUUID().toString();
			pref.edit().putString("token", sToken).commit();
		}
		return sToken;
	}

	// The caller gives no Context, so the running application is asked for it.
	private static Context getApplication() {
		try {
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			throw new IllegalStateException("no application", e);
		}
	}
}
