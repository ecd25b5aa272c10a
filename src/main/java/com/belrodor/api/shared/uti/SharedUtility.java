/*
 * Static string helpers that join parts with glue, build a query string from a map, and close a
 * quoted mail body.
 */
package com.belrodor.api.shared.uti;

import java.util.HashMap;
import java.util.Map;

public class SharedUtility {

	public static String implode(String glue, String[] parts) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			// Glue goes only between parts: {"a","b","c"} with ", " gives "a, b, c", and a single
			// part comes back with no glue at all.
			if (i > 0)
				sb.append(glue);
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	/**
	 * "k=v&k=v" with the values as given: callers encode those that need it.
	 */
	public static String getUrlParameter(HashMap<String, String> values) {
		StringBuilder sb = new StringBuilder();
		// Pairs follow HashMap iteration order, which is not the insertion order, so the parameter
		// order can vary.
		for (Map.Entry<String, String> e : values.entrySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	/**
	 * The quoted original mail; closes the blockquote that the quote's title opened.
	 */
	public static String quotaContentBody(String content) {
		return "<div>" + content + "</div></blockquote>";
	}

}
