/*
 * Holds a list of CRLs and a list of basic OCSP responses, and converts them to and from an ASN.1
 * SEQUENCE. In that SEQUENCE the CRL list is tagged [0] and the OCSP list [1], and each is
 * optional. toASN1Object writes each list only when it is non-null and non-empty, always [0]
 * before [1]. decode resets both lists and reads the tagged elements back in that same order. The
 * getters return the field vectors themselves, so changes made through them show up in the next
 * encoding.
 */
package pelritec.x509.attr;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509CRL;
import iaik.x509.ocsp.BasicOCSPResponse;

import java.security.cert.CRLException;
import java.util.Vector;

/**
 * id-aa-ets-revocationValues (1.2.840.113549.1.9.16.2.24) 
 * 	 Definicja ASN.1:
 * 		RevocationValues ::= SEQUENCE {
 * 		crlVals         [0] EXPLICIT SEQUENCE OF CertificateList
 * 		                    OPTIONAL,
 * 		ocspVals        [1] EXPLICIT SEQUENCE OF BasicOCSPResponse
 * 		                    OPTIONAL}
 */
public class RevocationValues implements  ASN1Type {
	public static final ObjectID objectID = new ObjectID("1.2.840.113549.1.9.16.2.24", "id-aa-ets-revocationValues");
	/**
	 * Both lists start empty, so a default-constructed object encodes to an empty SEQUENCE.
	 */
	private Vector<X509CRL> crls = new Vector<X509CRL>();
	private Vector<BasicOCSPResponse> ocsps = new Vector<BasicOCSPResponse>();
	
	public RevocationValues(){};
	
	/**
	 * Stores the given vectors by reference; either may be null, which toASN1Object treats like an
	 * empty list.
	 */
	public RevocationValues(Vector<X509CRL> crls, Vector<BasicOCSPResponse> ocsps){
		this.crls = crls;
		this.ocsps = ocsps;
	}
	
	public Vector<X509CRL> getCRLs(){
		return crls;
	}
	
	public Vector<BasicOCSPResponse> getOCSPs() {
		return ocsps;
	}
	
	public ASN1Object toASN1Object() throws CodingException {
		try {
			SEQUENCE seq = new SEQUENCE();
			if (crls!=null && crls.size()>0){
				ASN1Object aox = ASN.createSequenceOf(crls);
				CON_SPEC contex_specific = new CON_SPEC (0, aox);
				seq.addComponent(contex_specific);
			}
			
			if (ocsps!=null && ocsps.size()>0){
				// Each response is wrapped in BasicOCSPResponseASN1Type so the array can be passed
				// to createSequenceOf; i keeps array positions in vector order.
				ASN1Type [] ocspasn1 = new ASN1Type[ocsps.size()];
				int i = 0;
				for(BasicOCSPResponse bocsp : ocsps){
					ocspasn1[i] = new BasicOCSPResponseASN1Type(bocsp);
					i++;
				}
				ASN1Object aox = ASN.createSequenceOf(ocspasn1);
				// With both lists present the result is [0] followed by [1], the order decode
				// expects.
				CON_SPEC contex_specific = new CON_SPEC (1, aox);
				seq.addComponent(contex_specific);
			}
			
			return seq;
		} catch (Exception e) {
			throw new CodingException("Error coding RevocationValues: " + e.getMessage());
		}
	}

	public void decode(ASN1Object obj) throws CodingException {
		// The lists are replaced first, so values from an earlier decode or from the constructor
		// never mix with the decoded ones.
		crls = new Vector<X509CRL>();
		ocsps = new Vector<BasicOCSPResponse>();
		try {
			SEQUENCE revocationValues = (SEQUENCE) obj;
			int count = revocationValues.countComponents();
			// i points at the next unread element and advances only when the expected tag matched,
			// so a sequence holding only [1] is still read: count 1, tag 1, the first block skips,
			// i stays 0, and the second block decodes it.
			int i=0;
			if (i<count && revocationValues.getComponentAt(i) instanceof CON_SPEC){
				CON_SPEC cs = (CON_SPEC)revocationValues.getComponentAt(i);
				if (cs.getAsnType().getTag()==0){ // nie zawsze moze byc crl (alternative na ocsp)
					// The explicit tag wraps one inner SEQUENCE; each of its elements is parsed as
					// one CRL, in order.
					SEQUENCE crlVals = (SEQUENCE)cs.getComponentAt(0); 
					ASN1Object o;
					for (int j=0; j<crlVals.countComponents(); j++){
						o = crlVals.getComponentAt(j);
						X509CRL crl = new X509CRL(o);
						crls.add(crl);
					}
					i++;
				}
			}
			
			if (i<count && revocationValues.getComponentAt(i) instanceof CON_SPEC){
				CON_SPEC cs = (CON_SPEC)revocationValues.getComponentAt(i);
				if (cs.getAsnType().getTag()==1){ // nie zawsze moze byc ocsp (alternative na crl)
					SEQUENCE ocspVals = (SEQUENCE)cs.getComponentAt(0); 
					ASN1Object o;
					for (int j=0; j<ocspVals.countComponents(); j++){
						o = ocspVals.getComponentAt(j);
						// Each element is decoded into a new BasicOCSPResponse instance.
						BasicOCSPResponse resp = new BasicOCSPResponse();
						resp.decode(o);
						ocsps.add(resp);
					}
					i++;
				}
			}
		} catch (CRLException e) {
			// CRL parse errors are converted to CodingException with the original message
			// appended.
			throw new CodingException("Błąd dekodowania obiektu RevocationValues "+e.getMessage());
		}
	}
	
	/**
	 * Adapter that exposes a BasicOCSPResponse as an ASN1Type. Both methods delegate to the
	 * wrapped response, so decode changes that response in place.
	 */
	static class BasicOCSPResponseASN1Type implements ASN1Type {
		BasicOCSPResponse bocsp = null;
		public BasicOCSPResponseASN1Type (BasicOCSPResponse ocsp) throws CodingException {
			bocsp = ocsp;
		}

		@Override
		public ASN1Object toASN1Object() {
			return bocsp.toASN1Object();
		}

		@Override
		public void decode(ASN1Object paramASN1Object) throws CodingException {
			bocsp.decode(paramASN1Object);
		}		
	}
}
