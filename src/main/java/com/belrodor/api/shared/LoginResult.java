/*
 * Pairs a key with the AuthResult outcome of a login attempt, optionally with a version string.
 * All three fields are set only through the constructors, and the class has no setters.
 */
package com.belrodor.api.shared;

public class LoginResult {

	private String key;
	private AuthResult result;
	private String version;

	/**
	 * With this constructor the version stays null.
	 */
	public LoginResult(String key, AuthResult result) {
		this.key = key;
		this.result = result;
	}

	public LoginResult(String key, AuthResult result, String version) {
		this.key = key;
		this.result = result;
		this.version = version;
	}

	public String getKey() {
		return key;
	}

	public AuthResult getAuthResult() {
		return result;
	}

	public String getVersion() {
		return version;
	}

	public enum AuthResult {

		SUCCESS, FAILURE, FAILURE_FOR_USEWEBMAIL_REJECT, FAILURE_FOR_PASSWORD_EXPIRED, FAILURE_FOR_SERVER_ERROR, FAILURE_FOR_FIRSTTIME_LOGIN, CONNECT_FAILURE
	}
}
