package pl.pelritec.pki.util;

import iaik.asn1.structures.PolicyInformation;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.CertificatePolicies;

import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Class helping extracting information from certificate.
 */
public class Certs {

	private Certs() {
	}

	/**
	 * Gets Vector of Strings representing policies OIDs of given certificate or
	 * <code>null</code> if no such extension is present in certificate.
	 * 
	 * @param certificate
	 *            certificate from which policies OIDs ar extracted
	 * @return Vector containing Strings with certificate policies OIDs
	 */
	public static Vector getPoliciesOID(X509Certificate certificate) {

		if (null == certificate) {
			throw new NullPointerException("Certificate can't be null object.");
		}

		// Only IAIK certificate objects pass this cast. Any other X509Certificate implementation
		// throws ClassCastException.
		iaik.x509.X509Certificate x509Certificate = (iaik.x509.X509Certificate) certificate;

		V3Extension v3Extension = null;
		try {
			v3Extension =x509Certificate.getExtension(CertificatePolicies.oid);
		} catch(X509ExtensionInitException e) {
			return null;
		}

		if (null != v3Extension && v3Extension instanceof CertificatePolicies) {

			CertificatePolicies certificatePolices = (CertificatePolicies) v3Extension;

			Vector oids = new Vector();
			PolicyInformation[] policyInformations = certificatePolices
					.getPolicyInformation();

			if (null == policyInformations) {
				return null;
			}

			for (int i = 0; i < policyInformations.length; i++) {
				String policyOID = policyInformations[i].getPolicyIdentifier()
						.getID();
				if (null != policyOID) {
					oids.add(policyOID);
				}
			}

			// An empty Vector is never returned. No extension, an unparsable extension, no policy
			// entries or only null IDs all give null.
			if (oids.size() <= 0) {
				oids = null;
			}

			return oids;

		}
		else {
			return null;
		}

	}

}
