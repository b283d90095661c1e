/*
 * Read-side description of one signature inside a CMS SignedData stream, built from either a
 * top-level SignerInfo or a CounterSignature plus its index. init resolves the signer certificate
 * through UniETSIUtils and reads the signingTime attribute. It records a reference to the signed
 * digest when a messageDigest attribute exists, reads a file name (SignerInfo only) and keeps the
 * stream mode. Counter-signature entries are appended later through addCounterSignature. The list
 * getters hand out the internal lists directly, so changes through them alter this object.
 */
package pl.pelritec.android.cryptoapi.etsi;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.cms.attributes.SigningTime;
import iaik.smime.ess.ContentHints;

import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.android.cryptoapi.SignatureInfo;
import pl.pelritec.android.cryptoapi.SignedDataReference;
import pl.pelritec.android.cryptoapi.exception.PKIErrorCode;
import pl.pelritec.android.cryptoapi.util.cert.CertificateInfoUtil;
import pl.pelritec.android.cryptoapi.util.internet.MIMEUtils;

public class ETSISignatureInfo implements SignatureInfo 
{
    private static final Logger log = 
            LoggerFactory.getLogger(ETSISignatureInfo.class.getSimpleName());
    
    /**
     * Copied from SignedDataStream.getMode during init and exposed by getSignMode.
     */
    private int signMode; 
	
	/**
	 * Indeks podpisu w grupie 
	 */
	private int index = -1;
	
	/**
	 * Czas podpisania
	 */
	private Date signingTime = null;
	
	/**
	 * Certyfikat podpisu
	 */
	private X509Certificate cert = null;
	
	/**
	 * Kontrasygnaty
	 */
	private List<SignatureInfo> counterSignatures = new ArrayList<SignatureInfo>();
	 /**
	 * Zbior referencji do podpisywanych obiektow tj. SignedDigests (oczekujemy pojedynczej wartosci; lista)
	 */
	private List<SignedDataReference> signedDataReference = new ArrayList<SignedDataReference>();
	
	/**
	 * Nazwa pliku zapisana przy podpisie, wartosc zapisana w CMSAttribute z obiektem ContentHints
	 */
	private String contentFileName = null;
	
	/**
	 * znaczniki czasu realizujace atrybut signatureTimeStampToken
	 */
	private List<byte[]> signatureTimestamps = new ArrayList<byte[]>();
	
	/**
	 * znaczniki czasu realizujace niepodpisany atrybut archiveTimeStampToken
	 */
	private List<byte[]> archiveTimestamps = new ArrayList<byte[]>();
	
	/**
	 * Both constructors share init, which accepts either signer type as Object.
	 */
	ETSISignatureInfo(SignedDataStream signedData, SignerInfo signerInfo, int index) throws CMSException, CodingException, UniETSIException
	{
		
		init(signedData, signerInfo, index);		
	}
	
	ETSISignatureInfo(SignedDataStream signedData, CounterSignature counterSignature, int index) throws CMSException, CodingException, UniETSIException
	{
		
	    init(signedData,counterSignature, index);
	}
	
	/**
	 * The type check runs first, so each else branch below can cast to CounterSignature.
	 */
	private void init(SignedDataStream signedData, Object signer,int index) throws UniETSIException, CodingException, CMSException, CMSParsingException
	{
	    checkSignerInfoOrCountersignature(signer);
	    
		this.index = index;
		
		CertificateIdentifier signerIdentifier;
		if(signer instanceof SignerInfo) {
		    signerIdentifier = ((SignerInfo)signer).getSignerIdentifier();
		} else {
		    signerIdentifier = ((CounterSignature)signer).getSignerIdentifier();
		}
		// Any failure to find the certificate, whatever its cause, becomes CERTIFICATE_NOT_FOUND
		// carrying the signer identifier text; the original error is only logged.
		try {
			cert = UniETSIUtils.getCertificate(signedData, signerIdentifier);
		} catch(Exception e) {
		    log.error("Nie znaleziono certyfikatu podpisującego w SignedData i magazynach", e);
			throw new UniETSIException(PKIErrorCode.CERTIFICATE_NOT_FOUND,signerIdentifier.toString());
		}
		Attribute attr;
		if(signer instanceof SignerInfo) {
		    attr = ((SignerInfo)signer).getSignedAttribute(ObjectID.signingTime);
		} else {
		    attr = ((CounterSignature)signer).getSignedAttribute(ObjectID.signingTime);
		}
		// Without a signingTime signed attribute the signing time stays null.
		if(attr != null) {
			SigningTime attrValue = (SigningTime) attr.getAttributeValue();
			signingTime = attrValue.get();
		} else
			signingTime = null;
		
		if(signer instanceof SignerInfo) {
		    attr = ((SignerInfo)signer).getSignedAttribute(ObjectID.messageDigest);
		} else {
		    attr = ((CounterSignature)signer).getSignedAttribute(ObjectID.messageDigest);
		}
		// The signed digest is referenced only when a messageDigest signed attribute exists, so at
		// most one reference is added and the list may stay empty.
		if(attr != null )
		{
			if(signer instanceof SignerInfo) {
			    SignedDataReference ref = new SignedDataReference(((SignerInfo)signer).getSignedDigest());
			    signedDataReference.add(ref);
			} else {
			    SignedDataReference ref = new SignedDataReference(((CounterSignature)signer).getSignedDigest());
                signedDataReference.add(ref);
			}
		}	
		
		// Counter-signatures never get a file name; contentFileName stays null for them.
		if(signer instanceof SignerInfo) {
		    contentFileName = getContentFileName(((SignerInfo)signer));  
		}
		signMode = signedData.getMode();
	}
	
	/**
	 * Pobiera z atrybutu signedAttr nazwe pliku
	 * Wykorzystuje dwa atrybuty, CMSAttribute z obiektem ContentHints, oraz signedFilename
	 * @throws CodingException 
	 */
	private String getContentFileName(SignerInfo signerInfo) throws CodingException
	{
	    // When several contentHint attributes exist, the last one's description decides the name.
	    // Only a null or blank result, e.g. a description with no filename, falls back to the
	    // signedFilename attributes. There, too, the last attribute wins.
	    String contentFileName = null;
	    Attribute[] attrs = signerInfo.getSignedAttributes(iaik.asn1.ObjectID.contentHint);
	    if (attrs != null)
	    {
	        for (Attribute attr : attrs)
	        {
	            ContentHints contentHint = new ContentHints(attr.getAttributeValue().toASN1Object());
		        String contentDesc = contentHint.getContentDescription();
		        contentFileName = MIMEUtils.getContentDispositionFilename(contentDesc);
	        }
	        
	    }
	    if (StringUtils.isBlank(contentFileName))
	    {
	        
	        attrs = signerInfo.getSignedAttributes(pl.pelritec.android.cryptoapi.ObjectID.signedFilename);
	        if (attrs != null)
	        {
	            
	            for (Attribute attr : attrs)
	            {
	                try
	                {
	                    contentFileName = UniETSIUtils.getSignedFileName(attr);
	                }
	                catch (UnsupportedEncodingException e)
	                {
	                    // The checked encoding error is wrapped unchecked, since this method only
	                    // declares CodingException.
	                    throw new RuntimeException(e);
	                }
	            }
	        }
	    }
	    return contentFileName;
	}

	@Override
	public String getId() {
		return Integer.toString(index);
	}
	
	@Override
	public String toString() {
		// A non-negative index gives the certificate subject and serial number followed by the
		// index in brackets; otherwise the default Object text is used.
		return index > -1 ?
					CertificateInfoUtil.getSubjectAndSerialNumberString(cert)+" ("+index+")":
					super.toString();
	}

	@Override
	public X509Certificate getCertificate() {
		return cert;
	}

	@Override
	public List<SignatureInfo> getCounterSignatures() {
		return counterSignatures;
	}
	
	public void addCounterSignature(SignatureInfo counterSignatureInfo) {
		counterSignatures.add(counterSignatureInfo);
	}

	@Override
	public Date getSigningTime() {
		return signingTime;
	}

	@Override
	public List<SignedDataReference> getSignedDataReferences() {
		return signedDataReference;
	}
	
	@Override
	public List<byte[]> getOCSPValues() {
		// Always an empty immutable list; no OCSP data is collected for this signature type.
		return Collections.<byte[]>emptyList();
	}
	
	@Override
	public List<byte[]> getSignatureTimeStamps() {
		return signatureTimestamps;
	}
	
	@Override
    public byte[] getFirstTimeStamp() {
	    // Returns null when no signature timestamp was recorded, never throws on an empty list.
	    return signatureTimestamps.size() > 0 ? signatureTimestamps.get(0) : null;
	}
	
	@Override
	public List<byte[]> getArchiveTimeStamps() {
		return archiveTimestamps;
	}
	
	@Override
    public String getContentFileName()
    {
        return contentFileName;
    }
	
	private void checkSignerInfoOrCountersignature(Object o)
	{
	    // Rejects anything else, null included, with IllegalArgumentException before any field is
	    // set.
	    if (!(o instanceof SignerInfo) && !(o instanceof CounterSignature))
	    {
	        throw new IllegalArgumentException("SignerInfo or CounterSignature object expected");
	    }
	}
	
	public int getSignMode() {
	    return this.signMode;
	}
}
