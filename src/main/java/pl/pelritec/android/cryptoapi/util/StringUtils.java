/*
 * Static string helpers that cannot be instantiated, because the constructor is private.
 */
package pl.pelritec.android.cryptoapi.util;

import java.util.List;

/**
 * Operacje na napisach uzupełniające commons-lang3.
 */
public class StringUtils {

	private StringUtils() {
	}

	/**
	 * Inserts a space after every group of characters, e.g. ("01A2B3", 2) gives "01 A2 B3".
	 */
	public static String addSpaces(String value, int group) {
		// A null value or a non-positive group is returned unchanged; with a group of zero the
		// loop would never advance.
		if (value == null || group <= 0) {
			return value;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i += group) {
			if (i > 0) {
				sb.append(' ');
			}
			// The last group may be shorter, e.g. ("01A2B", 2) gives "01 A2 B".
			sb.append(value, i, Math.min(i + group, value.length()));
		}
		return sb.toString();
	}

	/**
	 * Joins the toString() of the elements with the separator.
	 */
	public static String join(List<?> list, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append(separator);
			}
			// An empty list gives an empty string, and null elements appear as "null".
			sb.append(list.get(i));
		}
		return sb.toString();
	}
}
