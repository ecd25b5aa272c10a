/*
 * Converts flag names into a set of MailFlag values and turns a set back into a single
 * comma-joined string.
 */
package com.belrodor.api.shared;

import com.belrodor.api.shared.uti.SharedUtility;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public enum MailFlag {

	ANSWERED, DELETED, DRAFT, FLAGGED, SEEN, FORWARDED;

	public static Set<MailFlag> getFlags(String[] names) {
		Set<MailFlag> flags = new HashSet<MailFlag>();
		// A name that matches no constant after upper-casing is skipped without notice, because
		// the exception from valueOf is caught. For example, {"seen","bogus"} gives {SEEN}.
		for (String n : names)
			try {
				flags.add(MailFlag.valueOf(n.toUpperCase()));
			} catch (Exception e) {
			}
		return flags;
	}

	public static Set<MailFlag> getFlags(String name) {
		Set<MailFlag> flags = new HashSet<MailFlag>();
		// Splitting "Seen,flagged" gives {SEEN, FLAGGED}. Parts are not trimmed, so in "Seen,
		// flagged" the part " flagged" is dropped.
		String[] parts = name.split(",");
		for (String f : parts)
			try {
				flags.add(MailFlag.valueOf(f.toUpperCase()));
			} catch (Exception e) {
			}
		return flags;
	}

	public static String toString(Set<MailFlag> flag) {
		String[] fs = new String[flag.size()];
		int i = 0;
		for (Iterator<MailFlag> iter = flag.iterator(); iter.hasNext();) {
			MailFlag imsjFlag = iter.next();
			fs[i++] = imsjFlag.toString();
		}
		// Sorting makes the joined text independent of the set's iteration order.
		Arrays.sort(fs);
		return SharedUtility.implode(",", fs);
	}

}
