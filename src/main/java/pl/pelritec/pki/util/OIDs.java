/*
 * Loads the oids bundle once, on class initialization, into mOid (bundle key to value) and mName
 * (value back to key).
 */
package pl.pelritec.pki.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public final class OIDs {

	private static ResourceBundle res = null;
	private static Map mOid = null;
	private static Map mName = null;

	static {
		res = ResourceBundle.getBundle("pl.pelritec.pki.util.oids");
		mOid = new HashMap();
		mName = new HashMap();

		Enumeration e = res.getKeys();

		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			mOid.put(key, res.getString(key));
			mName.put(res.getString(key), key);
		}
	}

	private OIDs() {
	}

	/**
	 * Reverse lookup by bundle value; if several keys share a value, the last one enumerated wins.
	 */
	public static String getOID(String oIDName) {
		return (String) mName.get(oIDName);
	}

	public static String getOIDName(String oID) {
		return (String) mOid.get(oID);
	}
}
