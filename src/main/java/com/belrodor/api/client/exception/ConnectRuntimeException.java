/*
 * Unchecked exception that records why a server call failed. The no-argument form means NONETWORK,
 * and MailCalAPI uses TIMEOUT for other I/O failures.
 */
package com.belrodor.api.client.exception;

public class ConnectRuntimeException extends RuntimeException {
	
	private static final long serialVersionUID = -4727766881989932311L;

	public enum ConnectErrorType {
		NONETWORK,
		TIMEOUT
	}
	
	private ConnectErrorType type;

	public ConnectRuntimeException() {
		this(ConnectErrorType.NONETWORK);
	}
	
	public ConnectRuntimeException(ConnectErrorType type) {
		this.type = type;
	}
	
	public ConnectErrorType getType() {
		return type;
	}

	public void setType(ConnectErrorType type) {
		this.type = type;
	}
}
