/*
 * Compares and formats X.500 distinguished names. Each principal's DER encoding is parsed into an
 * IAIK Name, and getAVAs flattens that Name into a list of attribute-value pairs. The equals
 * helpers compare these lists as unordered type/value matches, so RDN order does not matter.
 * equals2 only checks that every pair of the second name also appears in the first. The format and
 * getElements helpers render pairs through avaToString as "friendly name=value" text joined by a
 * separator, and quote any value that contains that separator.
 */
package pl.pelritec.android.cryptoapi.util.principal;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AVA;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.jce.X509Principal;

public class PrincipalUtils {
	
	/**
	 * Walks the RDNs in encoding order and then the AVAs inside each one, so a multi-valued RDN
	 * adds several entries. For example, a name with one two-valued RDN and one single-valued RDN
	 * gives three entries.
	 */
	public static List<AVA> getAVAs(Name n) {
		List<AVA> lst = new ArrayList<AVA>();
		
		Enumeration<RDN> rdns = n.elements();
		while(rdns.hasMoreElements()) {
			RDN rdn = (RDN) rdns.nextElement();
			Enumeration<AVA> avas = rdn.elements();
			while(avas.hasMoreElements()) {
				AVA ava = (AVA) avas.nextElement();
				lst.add(ava);
			} 
		}
		return lst;
	}
	
	/**
	 * The String overloads parse the text with X500Principal, which throws
	 * IllegalArgumentException for a malformed name, and then delegate to the principal
	 * comparison.
	 */
	public static boolean equals(String p1, X500Principal p2) throws CodingException {
		X500Principal _p1 = new X500Principal(p1);
		return equals(_p1, p2);
	}
	
	public static boolean equals(X500Principal p1, String p2) throws CodingException {
		X500Principal _p2 = new X500Principal(p2);
		return equals(p1, _p2);
	}
	
	public static boolean equals(String p1, String p2) throws CodingException {
		X500Principal _p1 = new X500Principal(p1);
		X500Principal _p2 = new X500Principal(p2);
		return equals(_p1, _p2);
	}
	
	/**
	 * Both sides are re-parsed from their DER encodings, so the comparison runs on decoded
	 * attribute values rather than on the principals' string forms.
	 */
	public static boolean equals(X500Principal p1, X500Principal p2) throws CodingException {
		Name n1 = new Name(p1.getEncoded());
		Name n2 = new Name(p2.getEncoded());
		return equals(n1, n2);
	}
	
	public static boolean equals2(X500Principal p1, String p2) throws CodingException {
		X500Principal _p2 = new X500Principal(p2);
		return equals2(p1, _p2);
	}
	
	public static boolean equals2(X500Principal p1, X500Principal p2) throws CodingException {
		Name n1 = new Name(p1.getEncoded());
		Name n2 = new Name(p2.getEncoded());
		return equals2(n1, n2);
	}
	
	/**
	 * Sprawdza czy wszystkie elementy n2 są w n1
	 * 
	 * @throws CodingException
	 */
	public static boolean equals2(Name n1, Name n2) throws CodingException {
		List<AVA> avas1 = getAVAs(n1);
		List<AVA> avas2 = getAVAs(n2);
		
		// For each pair of n2, scans n1 for the same OID with an equal value and returns false at
		// the first miss. With n1 = {A, B} and n2 = {A} the result is true; with the arguments
		// swapped it is false. An empty n2 gives true.
		for(AVA ava2 : avas2) {
			boolean eq = false;
			for(AVA ava1 : avas1) {
				if(ava1.getType().equals(ava2.getType())) {
					Object val2 = ava2.getValue();
					Object val1 = ava1.getValue();
					if(val2.equals(val1)) {
						eq = true;
						break;
					}
				}
			}
			if(!eq) {
				return false;
			}
		}
		
		return true;
	}
	
	public static boolean equals(Name n1, Name n2) throws CodingException {
		List<AVA> avas1 = getAVAs(n1);
		List<AVA> avas2 = getAVAs(n2);
		
		
		// A different AVA count rules out equality at once. With equal counts, matching is checked
		// in both directions, so "X=1, Y=2" equals "Y=2, X=1".
		if(avas1.size() == avas2.size()) {
			for(AVA ava1 : avas1) {
				boolean eq = false;
				for(AVA ava2 : avas2) {
					if(ava2.getType().equals(ava1.getType())) {
						Object val1 = ava1.getValue();
						Object val2 = ava2.getValue();
						if(val1.equals(val2)) {
							eq = true;
							break;
						}
					}
				}
				if(!eq) {
					return false;
				}
			} 
			
			for(AVA ava2 : avas2) {
				boolean eq = false;
				for(AVA ava1 : avas1) {
					if(ava1.getType().equals(ava2.getType())) {
						Object val2 = ava2.getValue();
						Object val1 = ava1.getValue();
						if(val2.equals(val1)) {
							eq = true;
							break;
						}
					}
				}
				if(!eq) {
					return false;
				}
			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * Renders every pair and joins them with the separator; removeEnd strips the trailing
	 * separator. For example, with ", " the pairs give "<name>=Test, <name>=Polska". Any exception
	 * falls back to the principal's toString().
	 */
	public static String format(X500Principal p, String separator) {
		String formatedDN = null;
		try {
			Name n = new Name(p.getEncoded());
			List<AVA> avas = getAVAs(n);
			StringBuilder sb = new StringBuilder();
			for(AVA ava : avas) {
				sb.append(avaToString(ava, false, separator)).append(separator);
			}
			formatedDN = StringUtils.removeEnd(sb.toString(), separator);
		} catch(Exception ex) {
			formatedDN = p.toString();
		}
		return formatedDN;
	}
	
	/**
	 * Output follows the order of the pairs in the name, not the order of objIds, and an OID
	 * listed twice in objIds emits its pair twice. The result is "" when nothing matches, and null
	 * when parsing fails because the empty catch leaves elements unset.
	 */
	public static String getElements(X500Principal p, ObjectID... objIds) {
		String elements = null;
		try {
			String separator = ", ";
			Name n = new Name(p.getEncoded());
			List<AVA> avas = getAVAs(n);
			StringBuilder sb = new StringBuilder();
			for(AVA ava : avas) {
				for(ObjectID selectedOid : objIds) {
					if(ava.getType().equals(selectedOid)) {
						sb.append(avaToString(ava, false, separator)).append(separator);
					}
				}
			}
			elements = StringUtils.removeEnd(sb.toString(), separator);
		} catch(Exception ex) {
		}
		return elements;
	}
	
	/**
	 * Accepts any Principal by re-encoding its getName() text through BouncyCastle X509Principal.
	 * Only the values are written, without attribute names. The empty and failure results are the
	 * same as in getElements.
	 */
	public static String getElementsValues(Principal principal, ObjectID... objIds){
		String elements = null;
		try {
			String separator = ", ";
			Name n = new Name(new X509Principal(principal.getName()).getDEREncoded());
			List<AVA> avas = getAVAs(n);
			StringBuilder sb = new StringBuilder();
			for(AVA ava : avas) {
				for(ObjectID selectedOid : objIds) {
					if(ava.getType().equals(selectedOid)) {
						sb.append(avaToString(ava, true, separator)).append(separator);
					}
				}
			}
			elements = StringUtils.removeEnd(sb.toString(), separator);
		} catch(Exception ex) {
		}
		return elements;
	}
	
	/**
	 * A postal address, whose value is a sequence, is handed to postalAddressToString. A country
	 * value of "PL" in any letter case becomes "Polska". Every other value is stringified and
	 * quoted. Any exception falls back to the AVA's own toString().
	 */
	private static Object avaToString(AVA ava, boolean onlyValue, String separator) {
		StringBuilder sb = new StringBuilder();
		try {
			if(ava.getType().equals(pl.pelritec.android.cryptoapi.ObjectID.postalAddress)) {
				sb.append(postalAddressToString(ava, onlyValue, separator));
			} else {
				String country = ava.getValue().toString();
				if(ava.getType().equals(pl.pelritec.android.cryptoapi.ObjectID.country)) {
					if(!onlyValue) {
						sb.append(pl.pelritec.android.cryptoapi.ObjectID.getFriendlyName(ava.getType()));
						sb.append("=");
					}
					if(country.equalsIgnoreCase("PL")) {
						sb.append("Polska");
					} else {
						sb.append(quote(country, separator));
					}
				} else {
					if(!onlyValue) {
						sb.append(pl.pelritec.android.cryptoapi.ObjectID.getFriendlyName(ava.getType()));
						sb.append("=");
					}
					sb.append(quote(country, separator));
				}
			}
		} catch(Exception ex) {
			sb.append(ava.toString());
		}
		return sb.toString();
	}
	
	/**
	 * Wraps the value in double quotes only when it contains the separator. For example, "A, B"
	 * with separator ", " becomes "\"A, B\"", while "AB" is returned unchanged.
	 */
	public static String quote(String s, String separator) {
		if(s.contains(separator)) {
			return "\"" + s + "\"";
		} else {
			return s;
		}
	}
	
	/**
	 * Casts the value to an ASN1Object array and joins the values of its non-null elements with ";
	 * ". trim removes only the final space, so the elements "X" and "Y" become "X; Y;".
	 */
	private static String postalAddressToString(AVA ava, boolean onlyValue, String separator) {
		String postalAddressStr = null;
		try {
			StringBuilder sb = new StringBuilder();
			ASN1Object vals[] = (ASN1Object[]) ava.getValue();
			StringBuilder pasb = new StringBuilder();
			for(int i=0; i<vals.length; i++) {
				if(vals[i]!=null) {
					pasb.append(vals[i].getValue()).append("; ");
				}
			}
			if(!onlyValue) {
				sb.append(pl.pelritec.android.cryptoapi.ObjectID.getFriendlyName(pl.pelritec.android.cryptoapi.ObjectID.postalAddress)).append("=");
			}
			sb.append(quote(pasb.toString().trim(), separator));
			postalAddressStr = sb.toString();
		} catch(Exception ex) {
			postalAddressStr = ava.toString();
		}
		return postalAddressStr;
	}
}
