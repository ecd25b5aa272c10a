/*
 * Holds the default signature text and the list of signatures.
 */
package com.belrodor.api.shared;

import java.util.List;

/**
 * The account's webmail preferences: the default signature and all signatures.
 */
public class Preference {

	private String signature;
	private Signature[] signatures;

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public Signature[] getSignatures() {
		return signatures;
	}

	public void setSignatures(List<Signature> signatures) {
		// Copies the list into a new array of the same size, so later changes to the list are not
		// seen here; a null list throws NullPointerException.
		this.signatures = signatures.toArray(new Signature[signatures.size()]);
	}

}
