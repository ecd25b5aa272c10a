/*
 * Sorts the addresses from one send into three lists: sent, valid but unsent, and invalid.
 * isFailSend reports failure when either of the last two lists is non-empty.
 */
package com.belrodor.api.shared;

import java.util.List;

public class SendMailResult {

	private List<EmailAddress> validSentAddresses;
	private List<UnsentAddress> validUnsentAddresses;
	private List<UnsentAddress> invalidAddresses;

	public List<EmailAddress> getValidSentAddresses() {
		return validSentAddresses;
	}

	public void setValidSentAddresses(List<EmailAddress> validSentAddresses) {
		this.validSentAddresses = validSentAddresses;
	}

	public List<UnsentAddress> getValidUnsentAddresses() {
		return validUnsentAddresses;
	}

	public void setValidUnsentAddresses(List<UnsentAddress> validUnsentAddresses) {
		this.validUnsentAddresses = validUnsentAddresses;
	}

	public List<UnsentAddress> getInvalidAddresses() {
		return invalidAddresses;
	}

	public void setInvalidAddresses(List<UnsentAddress> invalidAddresses) {
		this.invalidAddresses = invalidAddresses;
	}

	/**
	 * Both unsent lists must be set before this call, because a null list makes size throw a
	 * NullPointerException. For example, 0 valid unsent and 1 invalid gives true, while two empty
	 * lists give false whatever the sent list holds.
	 */
	public boolean isFailSend() {
		return (validUnsentAddresses.size() + invalidAddresses.size()) > 0;
	}

}
