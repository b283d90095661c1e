/*
 * Converts a map of components to and from a delimited string: each entry ends with '%', a key is
 * followed by '?', and a nested map is written as name=value pairs each ending in ','. Both
 * methods synchronize on the class.
 */
package pl.pelritec.pki.util;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class RegInfoUtil {

	/**
	 * Returns null for a null or empty map; a value that is neither String nor Map leaves just
	 * key?%, and {a={x=1}} becomes a?x=1,%.
	 */
	public static synchronized String getString(Map comps) {
		String s = null;

		if (comps != null && !comps.isEmpty()) {
			StringBuffer sb = new StringBuffer();

			Iterator iter = comps.keySet().iterator();

			while (iter.hasNext()) {
				String key = (String) iter.next();
				sb.append(key);
				sb.append('?');
				Object obj = comps.get(key);
				if (obj instanceof String) {
					sb.append((String) obj);
				} else if (obj instanceof Map) {
					Map subComps = (Map) obj;
					Iterator subIter = subComps.keySet().iterator();

					while (subIter.hasNext()) {
						String subKey = (String) subIter.next();
						sb.append(subKey);
						sb.append('=');

						Object subObj = subComps.get(subKey);

						if (subObj instanceof String) {
							sb.append((String) subObj);
						}

						sb.append(',');
					}

				}
				sb.append('%');
			}

			s = sb.toString();
		}

		return s;
	}

	/**
	 * Tokenizers skip empty pieces, and a value becomes a Hashtable only if some comma piece has
	 * text on both sides of '=', so a?x=1,% reads back as a map while b?x,y% stays the string x,y;
	 * a piece without '?' is dropped.
	 */
	public static synchronized Map getComponents(String values) {
		HashMap comps = new HashMap();

		StringTokenizer one = new StringTokenizer(values, "%");

		while (one.hasMoreTokens()) {
			String o = one.nextToken();
			o = o.trim();
			StringTokenizer two = new StringTokenizer(o, "?");

			if (two.hasMoreTokens()) {
				String key = two.nextToken();
				key = key.trim();
				Object value = null;

				if (two.hasMoreTokens()) {
					value = two.nextToken();
					value = ((String) value).trim();

					StringTokenizer three = new StringTokenizer((String) value,
							",");

					Hashtable subComponents = new Hashtable();

					while (three.hasMoreTokens()) {
						o = three.nextToken();
						o = o.trim();
						StringTokenizer four = new StringTokenizer(o, "=");

						if (four.hasMoreTokens()) {
							String k1 = four.nextToken();
							String v1 = null;

							if (four.hasMoreTokens()) {
								v1 = four.nextToken();
							}

							if (k1 != null && v1 != null) {
								subComponents.put(k1, v1);
							}

						}
					}

					if (!subComponents.isEmpty()) {
						value = subComponents;
					}
				}
				
				if (key != null && value != null) {
					comps.put(key, value);
				}

			}
		}

		return comps;
	}
}
