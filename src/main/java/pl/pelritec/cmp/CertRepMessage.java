package pl.pelritec.cmp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

/**
 * CMP CertRepMessage: an optional caPubs list under context tag [1], followed by a SEQUENCE OF
 * CertResponse. Both are kept as raw SEQUENCEs and parsed again on every read.
 */
public class CertRepMessage implements ASN1Type {
	// Fields
	private SEQUENCE caPubs;
	private SEQUENCE response;
	
	/**
	 * Starts with an empty response list and no caPubs.
	 */
	public CertRepMessage() {
		response = new SEQUENCE();
	}
	
	public CertRepMessage(CertResponse[] certResponse) throws CodingException {
		response = (SEQUENCE)ASN.createSequenceOf(certResponse);
	}
	
	public CertRepMessage(ASN1Object certRepMessage) throws CodingException {
		decode(certRepMessage);
	}
	
	public void setCaPubs(CMPCertificate[] caPubs) throws CodingException {
		this.caPubs = (SEQUENCE)ASN.createSequenceOf(caPubs);
	}
	
	/**
	 * Method gets an array of CMPCertificate - caPubs.
	 *
	 * @return An array of CMPCertificate - caPubs or null if not present object caPubs.
	 */
	public CMPCertificate[] getCaPubs() throws CodingException {
		CMPCertificate[] certificates;
		
		if(caPubs == null) {
			certificates = null;
		}
		else {
			// The whole sequence is parsed on every call.
			ASN1Type[] parsed = ASN.parseSequenceOf(caPubs, CMPCertificate.class);
			certificates = new CMPCertificate[parsed.length];
			for(int i = 0; i < parsed.length; i++) {
				certificates[i] = (CMPCertificate)parsed[i];
			}
		}
		return certificates;
	}
	
	/**
	 * Method adds CMPCertificate to current array of CertRepMessage object.
	 *
	 * @param cMPCertificate
	 *
	 */
	public void addCMPCertificate(CMPCertificate cMPCertificate) throws CodingException {
		if(cMPCertificate == null) {
			throw new RuntimeException("caPubs");
		}
		// caPubs is created on the first add if it does not exist yet.
		if(caPubs == null) {
			caPubs = new SEQUENCE();
		}
		caPubs.addComponent(cMPCertificate.toASN1Object());
	}
	
	/**
	 * Method gets CMPCertificate from index.
	 *
	 * @param index
	 *
	 * @return CMPCertificate
	 *
	 * @throws CodingException
	 */
	public CMPCertificate getCMPCertificate(int index) throws CodingException {
		// Bounds are checked against the raw component count before parsing. For example, with 3
		// entries the valid indexes are 0 to 2. caPubs must be set.
		if(index < 0 || index > caPubs.countComponents() - 1) {
			throw new CodingException("Index of CMPCertificate is beyond the Array scope.");
		}
		// The full list is parsed just to return one entry.
		CMPCertificate[] cMPCertificates = getCaPubs();
		return cMPCertificates[index];
	}
	
	public int getResponseCount() {
		int responseCount = response.countComponents();
		return responseCount;
	}
	
	/**
	 * Method adds CertResponse to current array of CertRepMessage object.
	 *
	 * @param certResponse
	 *
	 */
	public void addCertResponse(CertResponse certResponse) throws CodingException {
		if(certResponse == null) {
			throw new RuntimeException("response");
		}
		response.addComponent(certResponse.toASN1Object());
	}
	
	/**
	 * Method gets CertResponse from index.
	 *
	 * @param index
	 *
	 * @return CertResponse
	 *
	 * @throws CodingException
	 */
	public CertResponse getCertResponse(int index) throws CodingException {
		if(index < 0 || index > response.countComponents() - 1) {
			throw new CodingException("Index of CertResponse is beyond the Array scope.");
		}
		CertResponse[] certResponse = getResponses();
		return certResponse[index];
	}
	
	/**
	 * Method gets an array of CertResponse - response.
	 *
	 * @return An array of CertResponse - response, or null if there are none.
	 */
	public CertResponse[] getResponses() throws CodingException {
		CertResponse[] certResponse;
		
		// An empty list returns null rather than an empty array, so callers must check for null,
		// as toString does.
		if(response == null || response.countComponents() == 0) {
			certResponse = null;
		}
		else {
			ASN1Type[] parsed = ASN.parseSequenceOf(response, CertResponse.class);
			certResponse = new CertResponse[parsed.length];
			for(int i = 0; i < parsed.length; i++) {
				certResponse[i] = (CertResponse)parsed[i];
			}
		}
		return certResponse;
	}
	
	/**
	 * @return ASN1Object created from values.
	 * SEQUENCE:
	 * - [1]: SEQUENCE OF CMPCertificate (caPubs) OPTIONAL
	 * - SEQUENCE OF CertResponse (response)
	 */
	public ASN1Object toASN1Object() throws CodingException {
		// The optional [1] caPubs must come before response, because decode expects that order.
		SEQUENCE sequence = new SEQUENCE();
		
		if(caPubs != null) {
			sequence.addComponent(new CON_SPEC(1, caPubs));
		}
		sequence.addComponent(response);
		
		return sequence;
	}
	
	/**
	 * Method creates CertRepMessage object from encoded.
	 *
	 * @param certRepMessage
	 */
	public void decode(ASN1Object certRepMessage) throws CodingException {
		// A leading CON_SPEC tagged 1 becomes caPubs and moves the index forward. A CON_SPEC with
		// any other tag is not consumed. So response is component 0 without caPubs and component 1
		// with them. Any later components are ignored.
		int i = 0;
		int size = certRepMessage.countComponents();
		
		if((i < size) && (certRepMessage.getComponentAt(i) instanceof CON_SPEC)) {
			CON_SPEC conSpec = (CON_SPEC)certRepMessage.getComponentAt(i);
			if(conSpec.getAsnType().getTag() == 1) {
				caPubs = (SEQUENCE)conSpec.getValue();
				i++;
			}
		}
		
		response = (SEQUENCE)certRepMessage.getComponentAt(i);
	}

    @Override
    /**
	 * Method creates a string representation of this CertRepMessage object.
	 *
	 * @return The string representation of this CertRepMessage object.
	 */
	public String toString() {
		// The caPubs heading is printed even when caPubs is absent.
		StringBuffer sbCaPubs = new StringBuffer("\ncaPubs: ");
		if(caPubs != null) {
			try {
				CMPCertificate[] cMPCertificates = getCaPubs();
				for(int i = 0; i < cMPCertificates.length; i++) {
					sbCaPubs.append("\n" + cMPCertificates[i].toString());
				}
			}
			catch(CodingException ex) {
				throw new RuntimeException(ex.toString());
			}
		}
		
		StringBuffer sbResponse = new StringBuffer("\nresponse: ");
		try {
			CertResponse[] certResponse = getResponses();
			if(certResponse != null) {
				for(int i = 0; i < certResponse.length; i++) {
					// Responses are numbered from 1 in the text.
					sbResponse.append("\n" + (i + 1) + ") " + certResponse[i].toString());
				}
			}
		}
		catch(CodingException ex) {
			throw new RuntimeException(ex.toString());
		}
		
		String result = sbCaPubs.toString() + sbResponse.toString();
		return result;
	}
	
}
