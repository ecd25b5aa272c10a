/*
 * Adds an exception message to an EmailAddress that was not sent.
 */
package com.belrodor.api.shared;

public class UnsentAddress extends EmailAddress {
	private String exceptionMessage;

	/**
	 * The parameters come as address then name and are passed to the superclass constructor in the
	 * order name, address.
	 */
	public UnsentAddress(String address, String name) {
		super(name, address);
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}

	public void setExceptionMessage(String exceptionMessage) {
		this.exceptionMessage = exceptionMessage;
	}

}
