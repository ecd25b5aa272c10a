/*
 * Rewrites server-relative service links in a mail or in preference signatures into absolute URLs
 * on MailAPI's base URL, with the account key inserted as the first query parameter. Objects are
 * changed in place, and a null argument is left alone.
 */
package com.belrodor.api.client;

import com.belrodor.api.shared.Attached;
import com.belrodor.api.shared.Mail;
import com.belrodor.api.shared.Preference;
import com.belrodor.api.shared.Signature;

import java.util.ArrayList;
import java.util.List;

public class Utility {

	public static void replaceURL(Mail mail, String accuid) {
		if(mail != null && mail.getContent() != null) {
			// For example, /fileIo.service?id=7 becomes the base URL plus
			// fileIo.service?key=<accuid>&id=7, and every occurrence is replaced.
			mail.setContent(mail.getContent().replace("/fileIo.service?", MailAPI.getURL() + "fileIo.service?" + "key=" + accuid + "&"));
		}
		
		if(mail != null && mail.getAttacheds() != null) {
			for(Attached attached : mail.getAttacheds()) {
				attached.setUrl(attached.getUrl().replace("/fileIo.service?", MailAPI.getURL() + "fileIo.service?" + "key=" + accuid + "&"));
			}
		}
	}
	
	public static void replaceURL(Preference preference, String accuid) {
		if(preference != null && preference.getSignature() != null) {
			preference.setSignature(preference.getSignature().replace("/signatureImage.service?", MailAPI.getURL() + "signatureImage.service?" + "key=" + accuid + "&"));
		}
		// The new list holds the same signature objects after rewriting, and it replaces the old
		// list only when one existed.
		List<Signature> signatures = new ArrayList<Signature>();
		if(preference != null && preference.getSignatures() != null) {
			for(Signature signature : preference.getSignatures()) {
				signature.setContent(signature.getContent().replace("/signatureImage.service?", MailAPI.getURL() + "signatureImage.service?" + "key=" + accuid + "&"));
				signatures.add(signature);
			}
			preference.setSignatures(signatures);
		}		
	}
}
