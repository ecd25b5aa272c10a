/*
 * Holds a group address and its domain for reading only, since no constructor or setter here
 * assigns either field.
 */
package com.belrodor.api.shared;

import java.io.Serializable;

/**
 * A group mail address that bulletins can be published to.
 */
public class AliasGroup implements Serializable {

	private String address;
	private String domain;

	public String getAddress() {
		return address;
	}

	public String getDomain() {
		return domain;
	}

}
