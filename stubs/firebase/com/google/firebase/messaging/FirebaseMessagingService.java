/*
 * Stand-in for Firebase Cloud Messaging, which cannot be reached here: not the Firebase library.
 * Nothing delivers a push or a new token; only a test's own call to onMessageReceived/onNewToken does.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	public void onMessageReceived(RemoteMessage message) {
	}

	public void onNewToken(String token) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
