/*
 * Stand-in for Firebase Cloud Messaging, which cannot be reached here: not the Firebase library.
 * A push message is just its data map; a test builds one to deliver a push.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

	private final Map<String, String> data;

	/**
	 * The real RemoteMessage has no constructor taking a data map; apps build one with
	 * RemoteMessage.Builder.
	 */
	public RemoteMessage(Map<String, String> data) {
		this.data = data;
	}

	public Map<String, String> getData() {
		return data;
	}
}
