package pl.pelritec.cmp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

/**
 * The enduser may choose to make key recovery a controlled aspect of
 * the CMP protocol.  This controlled recovery of the encipherment
 * private key may be desirable in order to support enterprise
 * requirements for data recovery.  It is important to note that
 * controlled key recovery is only achievable when the end entity does
 * not generate its own keys but instead obtains its keys from a
 * central key generator, an in-line key recovery mechanism is
 * required.  Additionally, key recovery requires that the key produced
 * by the central key generator is an encipherment key, not a signature
 * key.  This private key management component is being provided to
 * support enterprise key recovery requirements.
 *
 */
public class KeyRecRepContent implements ASN1Type
{

	/**
	 * status is the only mandatory field; toASN1Object and toString dereference it, so it must be
	 * set before either is called.
	 */
	private PKIStatusInfo 	status;		//					PKIStatusInfo

	private CMPCertificate 	newSigCert; // OPTIONAL		[0] CMPCertificate,

	/**
	 * caCerts and keyPairHist are held as encoded SEQUENCEs; the setters encode the arrays once
	 * and the getters parse them again on every call.
	 */
	private SEQUENCE      	caCerts;    // OPTIONAL		[1] SEQUENCE SIZE (1..MAX) OF
										//					CMPCertificate,
	private SEQUENCE        keyPairHist;// OPTIONAL		[2] SEQUENCE SIZE (1..MAX) OF
										//					CertifiedKeyPair }

	/**
	 * Constructor
	 *
	 */
	public KeyRecRepContent() {}

	/**
	 * Constructor
	 *
	 */
	public KeyRecRepContent(PKIStatusInfo status) {
		this.status = status;
	}

	/**
	 * Constructor
	 *
	 */
	public KeyRecRepContent(ASN1Object keyRecRepContent) throws CodingException {
		decode(keyRecRepContent);
	}

	/**
	 * Metoda SET
	 *
	 */
	public void setNewSigCert(CMPCertificate newSigCert) {
		this.newSigCert = newSigCert;
	}

	/**
	 * Metoda SET
	 *
	 */
	public void setCaCerts(CMPCertificate[] caCerts) throws CodingException {
		this.caCerts = (SEQUENCE)ASN.createSequenceOf(caCerts);
	}

	/**
	 * Metoda SET
	 *
	 */
	public void setKeyPairHist(CertifiedKeyPair[] keyPairHist) throws CodingException {
		this.keyPairHist = (SEQUENCE)ASN.createSequenceOf(keyPairHist);
	}

	/**
	 * Metoda GET
	 *	
	 */
	public PKIStatusInfo getStatus() {
		return status;
	}
	
	
	/**
	 * Metoda GET
	 *	
	 */
	public CMPCertificate getNewSigCert() {
		return newSigCert;
	}
	
	/**
	 * Metoda GET
	 *	
	 */
	public CMPCertificate[] getCaCerts() throws CodingException {
		// A null result means the field is absent. Each call builds a new array from the stored
		// SEQUENCE, so a malformed element is reported here rather than in decode.
		if (caCerts == null)
			return null;
		ASN1Type[] 			caCertsTab = ASN.parseSequenceOf(caCerts, CMPCertificate.class);
		CMPCertificate[] 	resultTab  = new CMPCertificate[caCertsTab.length];
		for (int i1 = 0; i1 < caCertsTab.length; i1++)
			resultTab[i1] = (CMPCertificate)caCertsTab[i1];

		return resultTab;
	}
	
	/**
	 * Metoda GET
	 *	
	 */
	public CertifiedKeyPair[] getKeyPairHist() throws CodingException {
		if (keyPairHist == null)
			return null;
		ASN1Type[] 		keyPairHistTab = ASN.parseSequenceOf(keyPairHist, CertifiedKeyPair.class);
		CertifiedKeyPair[]	resultTab	 = new CertifiedKeyPair[keyPairHistTab.length];
		for (int i1 = 0; i1 < keyPairHistTab.length; i1++)
			resultTab[i1] = (CertifiedKeyPair)keyPairHistTab[i1];

		return resultTab;
	}
	
	/**
	 * After status, the optional fields are written in tag order 0, 1, 2, which is the order
	 * decode expects. Absent fields are simply left out.
	 */
	public ASN1Object toASN1Object() throws CodingException
	{
		ASN1Object  sequenceObj = new SEQUENCE();
		((SEQUENCE)sequenceObj).addComponent(status.toASN1Object());
		if (newSigCert != null)
			((SEQUENCE)sequenceObj).addComponent(new CON_SPEC(0, newSigCert.toASN1Object()));
		if (caCerts != null)
			((SEQUENCE)sequenceObj).addComponent(new CON_SPEC(1, caCerts));
		if (keyPairHist != null)
			((SEQUENCE)sequenceObj).addComponent(new CON_SPEC(2, keyPairHist));

		return sequenceObj;
	}
	
	public void decode(ASN1Object keyRecRepContent) throws CodingException
	{
		// The index starts at 1 because component 0 is always the status.
		int 			i1 = 1, sequenceSize = keyRecRepContent.countComponents();
		// Each optional field is tried at the current index in tag order, and the index advances
		// only on a match. A missing field therefore leaves that element for the next check. A
		// tagged element with an unexpected tag, or one out of order, is passed over without
		// error.
		CON_SPEC 		conSpecObj; 

		//--------------------------------------------------------------------------
		status         = new PKIStatusInfo(keyRecRepContent.getComponentAt(0));

		//--------------------------------------------------------------------------
		if ((i1 < sequenceSize) && (keyRecRepContent.getComponentAt(i1) instanceof CON_SPEC)) {
			conSpecObj = (CON_SPEC)keyRecRepContent.getComponentAt(i1);
			if (conSpecObj.getAsnType().getTag() == 0) { 
				newSigCert = new CMPCertificate((ASN1Object)conSpecObj.getValue());
				i1++;
			}
		}

		//--------------------------------------------------------------------------
		if ((i1 < sequenceSize) && (keyRecRepContent.getComponentAt(i1) instanceof CON_SPEC)) {
			conSpecObj = (CON_SPEC)keyRecRepContent.getComponentAt(i1);
			if (conSpecObj.getAsnType().getTag() == 1) { 
				// The value is cast straight to SEQUENCE and kept undecoded. Its certificates are
				// parsed only when getCaCerts is called.
				caCerts = (SEQUENCE)conSpecObj.getValue();
				i1++;
			}
		}

		//--------------------------------------------------------------------------
		if ((i1 < sequenceSize) && (keyRecRepContent.getComponentAt(i1) instanceof CON_SPEC)) {
			conSpecObj = (CON_SPEC)keyRecRepContent.getComponentAt(i1);
			if (conSpecObj.getAsnType().getTag() == 2) { 
				// The index is not advanced here because tag 2 is the last possible field. Any
				// further components are ignored.
				keyPairHist = (SEQUENCE)conSpecObj.getValue();
			}
		}
	} 

	  public String toString()
	  {
		  StringBuffer statusBuf       = new StringBuffer("\nstatus: ");
		  StringBuffer newSigCertBuf   = new StringBuffer("\nnewSigCert: ");
		  StringBuffer caCertsBuf      = new StringBuffer("\ncaCerts: ");
		  StringBuffer keyPairHistBuf  = new StringBuffer("\nkeyPairHist: ");

		  //-----------------------------------------------------------------------
		  statusBuf.append(getStatus().toString());

		  //-----------------------------------------------------------------------
		  if (newSigCert != null)
			  newSigCertBuf.append(getNewSigCert().toString());
		
		  //-----------------------------------------------------------------------
		  try
		  {
			  if (caCerts != null)
			  {
				CMPCertificate[]  	tmpTab = getCaCerts();
				for (int i1 = 0; i1 < tmpTab.length; i1++)
					caCertsBuf.append("\n" + tmpTab[i1].toString());
			  }
		  }
		  catch (iaik.asn1.CodingException e) 
		  { 
			// toString cannot throw a checked exception, so a parse failure in a stored sequence
			// is rethrown unchecked.
			throw new RuntimeException("iaik.asn1.CodingException"); 
		  }
		
		  //-----------------------------------------------------------------------
		  try
		  {
			  if (keyPairHist != null)
			  {
				CertifiedKeyPair[] 	tmpTab = getKeyPairHist();
				for (int i1 = 0; i1 < tmpTab.length; i1++)
				  keyPairHistBuf.append("\n" + tmpTab[i1].toString());
			  }
		  }
		  catch (iaik.asn1.CodingException e) 
		  { 
			  throw new RuntimeException("iaik.asn1.CodingException"); 
		  }
		  
		  // An absent optional field still prints its label, followed by nothing.
		  return statusBuf.toString() + newSigCertBuf.toString() + caCertsBuf.toString() + keyPairHistBuf.toString();
	  }

}
