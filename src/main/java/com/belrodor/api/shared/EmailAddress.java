/*
 * Holds a recipient's display name and address, with equality and hash based on the address alone.
 */
package com.belrodor.api.shared;

import java.io.Serializable;

/**
 * A mail address with its display name. Two addresses are equal when their address is, so a
 * recipient set keeps each address once.
 */
public class EmailAddress implements Serializable {

	private String address;
	private String name;

	public EmailAddress(String name, String address) {
		this.name = name;
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		// A null address equals only another null address, and the name is never compared, so
		// ("A", "a") equals ("B", "a").
		return o instanceof EmailAddress && (address == null ? ((EmailAddress) o).address == null : address.equals(((EmailAddress) o).address));
	}

	@Override
	public int hashCode() {
		// Kept consistent with equals: a null address hashes to 0 and any other address uses its
		// String hash, so equal objects share a hash.
		return address == null ? 0 : address.hashCode();
	}

}
