/*
 * Adds CMS counter-signatures to a SignedData stream after its signature has been computed.
 * afterComputeSignature first requires at least one SignerInfo. It then either counter-signs every
 * top-level SignerInfo or looks up one signature by id with UniETSIUtils.searchForSignById and
 * counter-signs that SignerInfo or CounterSignature. counterSign builds each counter-signature
 * from this listener's certificate, key, algorithms, policy and the inherited signProperties. It
 * attaches the certificate to the SignedData and verifies the result. Any failure is stored in the
 * inherited exception field and surfaced as a CMSException.
 */
package pl.pelritec.android.cryptoapi.etsi;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.security.provider.IAIK;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.android.cryptoapi.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.android.cryptoapi.exception.PKIErrorCode;
import pl.pelritec.android.cryptoapi.exception.PKIException;
import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;

/**
 * Klasa pomocnicza podczas generowania kontrasygnaty
 *
 */
class CounterSignatureListener extends UniSDSEncodeListener {

	private static final Logger log = LoggerFactory.getLogger(CounterSignatureListener.class.getSimpleName());
	
	/**
	 * certyfikat używany do kontrasygnowania
	 */
	X509Certificate counterSigner;    
	
	/**
	 * id podpisu do kontrasygnowania
	 * jesli jest ustawiona wartosc -1, kontrasygnowane sa wszystkie podpisy (z pominieciem kontrasygnat)
	 */
	int idToBeCounterSigned = -1;
	
	/**
	 * Indeks aktualnie przeszukiwanego podpisu 
	 */
	int signatureIndex = -1;
	
	/**
	 * zostal znaleziony podpis
	 */
	boolean signatureFound  = false;
	
	/**
	 * Certyfikat podpisu do kontrasygnowania
	 */
	X509Certificate certOfSignerToBeCounterSigned;
	
	/**
	 * algorytm skrotu
	 */
	AlgorithmID digestAlg;
	
	/**
	 * algorytm podpisu
	 */
	AlgorithmID signatureAlg = AlgorithmID.rsaEncryption;
	
	/**
	 * klucz prywatny odpowiadajacy certyfikatowi kontrasygnujacego
	 */
	PrivateKey privateKey;
	
	/**
	 * standard podpisu
	 */
	SignaturePolicy signaturePolicy;
	
	/**
	 * Passed on to SignerInfoBuilder.addUnsignedAttributes when the unsigned attributes of each
	 * new counter-signature are built.
	 */
	private boolean qualified;
	
	/**
	 * Ustawia certyfikat podpisu, ktory bedzie kontrasygnowany.
	 */
	public void setCertOfSignerToBeCounterSigned(X509Certificate cert) {
		certOfSignerToBeCounterSigned = cert;
	}
	
	public X509Certificate getCertOfSignerToBeCounterSigned() {
		return certOfSignerToBeCounterSigned;
	}
	
	CounterSignatureListener() {
		super();
	}
	
	/**
	 * 
	 * @param counterSigner certyfikat kontrasygnujacego
	 * @param privateKey klucz prywatny odpowiadajacy certyfikatowi kontrasygnujacego
	 * @param signaturePolicy standard podpisu
	 * @param qualified czy podpis kwalifikowany
	 * @param digestAlgorithm algorytm skrotu
	 * @param signatureAlgorithm algorytm podpisu
	 * @param id_SignatureToBeCounterSigned id podpisu, ktory ma byc kontrasygnowany, jesli przyjmuje wartosc -1, kontrasygnowane sa wszystkie podpisy (z pominieciem kontrasygnat).
	 */
	public CounterSignatureListener(X509Certificate counterSigner,
            PrivateKey privateKey,
            SignaturePolicy signaturePolicy, boolean qualified,
			AlgorithmID digestAlgorithm,
			AlgorithmID signatureAlgorithm,
			int id_SignatureToBeCounterSigned) {
		// Runs the no-arg constructor first so superclass setup happens before the fields are
		// assigned.
		this();
		this.counterSigner=counterSigner;
		this.digestAlg=digestAlgorithm;
		this.privateKey=privateKey;
		this.idToBeCounterSigned = id_SignatureToBeCounterSigned;
		this.signaturePolicy = signaturePolicy;
		this.qualified = qualified;
		
		// A null algorithm keeps the rsaEncryption default.
		if(signatureAlgorithm!=null) this.signatureAlg = signatureAlgorithm;
	}
	
	/**
	 * 
	 * @param counterSigner certyfikat kontrasygnujacego
	 * @param privateKey klucz prywatny odpowiadajacy certyfikatowi kontrasygnujacego
	 * @param signaturePolicy standard podpisu
	 * @param qualified czy podpis kwalifikowany
	 * @param digestAlgorithm algorytm skrotu
	 * @param id_SignatureToBeCounterSigned id podpisu, ktory ma byc kontrasygnowany, jesli przyjmuje wartosc -1, kontrasygnowane sa wszystkie podpisy (z pominieciem kontrasygnat).
	 */
	public CounterSignatureListener(X509Certificate counterSigner,
            PrivateKey privateKey,
            SignaturePolicy signaturePolicy, boolean qualified,
			AlgorithmID digestAlgorithm,
			int id_SignatureToBeCounterSigned) {
		// Passes null as the signature algorithm, so this form always counter-signs with
		// rsaEncryption.
		this(counterSigner, privateKey, signaturePolicy, qualified, digestAlgorithm, null, id_SignatureToBeCounterSigned);
	}

    @Override
    protected void beforeComputeSignature(SignedDataStream signedData)
            throws CMSException {

    }

    @Override
    protected void afterComputeSignature(SignedDataStream signedData)
            throws CMSException {

    	log.debug("Sprawdzanie czy w strukturze jest conajmniej jeden podpis");
        // The specific error code is kept in the inherited exception field, while the listener
        // contract only allows a CMSException to be thrown.
        if(signedData.getSignerInfos().length < 1) {
            this.exception = new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
            throw new CMSException("Brak SignerInfos w strukturze");
        }
    	
		
		// Any id of 0 or more selects a single signature. Every negative id, not only -1, takes
		// the all-signatures branch.
		if(idToBeCounterSigned > -1){
			log.debug("Wykonywanie kontrasygnaty podpisu o id "+idToBeCounterSigned);
			
			try {
				// Errors of any type, including the RuntimeException from the library version
				// check, are caught here and rethrown as CMSException after being stored in
				// exception.
				searchAndCounterSign(signedData);
			} catch(Exception e) {
				log.error("Błąd podczas generowania kontrasygnaty",e);
				this.exception = e;
				throw new CMSException("Błąd podczas generowania kontrasygnaty: "+e.getMessage());
			}
		
		} else {
			log.debug("Wykonywanie kontrasygnaty wszystkich podpisów (z pominięciem kontrasygnat)");
			
			try {	    	
	        	// Only the top-level SignerInfos are visited, so existing counter-signatures are
	        	// not counter-signed again. With two signers, two separate CounterSignature
	        	// objects are created and each is appended to its own signer.
	        	SignerInfo[] signerInfos = signedData.getSignerInfos();
	        	for(int i = 0; i < signerInfos.length; i++) {
	        		SignerInfo signerInfo = signerInfos[i];
	        		    
	        		CounterSignature cs = counterSign(signedData, signerInfo);
	        		    
	        		signerInfo.addUnsignedAttributes(new Attribute[]{new Attribute(cs)});
	        	}
	        	
			} catch(Exception e) {
				log.error("Błąd podczas generowania kontrasygnaty",e);
				this.exception = e;
				throw new CMSException("Błąd podczas generowania kontrasygnaty: "+e.getMessage());
			}
		}
    }
	
	
	private void searchAndCounterSign(SignedDataStream signedData) throws SignatureException, CMSException, CodingException, UniCertificateStoreManagerException, CertificateException, PKIException, IOException, InvalidKeyException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException
	{
	    // The version check runs only on the single-id path; the all-signatures branch does not
	    // call this method.
	    if(new IAIK().getVersion() < 3.16) 
	    	throw new RuntimeException("Nieobsługiwana wersja biblioteki IAIK JCE. Wymagana wersja 3.16 lub wyższa");
	    
		// The result may be a SignerInfo, a CounterSignature or anything else; any other result,
		// null included, ends in the not-found error below.
		Object signatureToSign = UniETSIUtils.searchForSignById(signedData, idToBeCounterSigned);
		
		if (signatureToSign instanceof SignerInfo) {
				CounterSignature newCS = counterSign(signedData,signatureToSign);
				((SignerInfo)signatureToSign).addUnSignedAttribute(new Attribute(newCS));
			
		} else if (signatureToSign instanceof CounterSignature) {
			
			    // Counter-signing a counter-signature nests the new one inside the target's
			    // unsigned attributes instead of adding it to a SignerInfo.
			    CounterSignature newCS = counterSign(signedData,signatureToSign);
			   ((CounterSignature) signatureToSign).addUnsignedAttributes(new Attribute[]{new iaik.asn1.structures.Attribute(newCS)});
		}
		else
		{
			// The error carries the requested id as text.
			throw new UniETSIException(PKIErrorCode.UNI_ETSI_SPECIFIED_SIGNATURE_ID_NOT_FOUND,Integer.toString(idToBeCounterSigned));
		}
	}

	private void searchAndCounterSign(SignedDataStream signedData, CounterSignature cs) throws UniCertificateStoreManagerException, PKIException, CertificateException, CodingException, IOException, SignatureException, CMSException, InvalidKeyException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException
	{
		Attribute[] counterSignatureAttrs = SignerInfoBuilder.getUnsignedAttributes(cs,ObjectID.countersignature);
		if (counterSignatureAttrs!=null)
		{
		 for(int j = 0; j < counterSignatureAttrs.length; j++)
		  {

		        CounterSignature counterSignature = (CounterSignature)counterSignatureAttrs[j].getAttributeValue();
		   
		        signatureIndex++;
		        if (idToBeCounterSigned == signatureIndex)
		        {
		           signatureFound = true;
		           log.debug("Znaleziono podpis o id = "+idToBeCounterSigned+" (CounterSignature)");
		           CounterSignature newCS = counterSign(signedData,counterSignature);
		           counterSignature.addUnsignedAttributes(new Attribute[]{new iaik.asn1.structures.Attribute(newCS)});
		           counterSignatureAttrs[j] = new iaik.asn1.structures.Attribute(counterSignature);
		        }
		        else
		        {
		            searchAndCounterSign(signedData,counterSignature);
		            counterSignatureAttrs[j] = new iaik.asn1.structures.Attribute(counterSignature);
		        }
		  }
		  
		  SignerInfoBuilder.removeUnSignedAttribute(cs,ObjectID.countersignature);
		  cs.addUnsignedAttributes(counterSignatureAttrs);
		     
		}
	}


	/**
	 * Steps must stay in this order. Signed attributes are added before counterSign computes the
	 * signature, since that signature covers them. Unsigned attributes come only after signing,
	 * and the result is verified with the counter-signer's public key against the same target
	 * before it is returned.
	 */
	private CounterSignature counterSign(SignedDataStream signedData,Object signatureToSign) throws SignatureException, CMSException, InvalidKeyException, NoSuchAlgorithmException, CertificateException, KeyStoreException, UniCertificateStoreManagerException, NoSuchProviderException, IOException, PKIException, CodingException {
		
		log.debug("Generowanie struktury kontrasygnaty");
		CounterSignature counterSignature = 
	        new CounterSignature(new IssuerAndSerialNumber(counterSigner), digestAlg, signatureAlg, privateKey);   
      
		// signProperties is inherited from UniSDSEncodeListener and shared by every
		// counter-signature this listener makes.
		SignerInfoBuilder.addSignedAttributes(counterSignature, signaturePolicy, counterSigner, signProperties);
        	       
		// dodanie certyfikatu do struktury SignedData
        SignedDataBuilder.addCertificate(signedData, counterSigner);
       
		// Callers only pass a SignerInfo or a CounterSignature here; the target's own type picks
		// which counterSign overload is used.
		if(signatureToSign instanceof SignerInfo) {
			counterSignature.counterSign((SignerInfo)signatureToSign);
		} else if (signatureToSign instanceof CounterSignature) {
			counterSignature.counterSign((CounterSignature)signatureToSign);
		}
    	  	
        SignerInfoBuilder.addUnsignedAttributes(signedData, counterSignature, signaturePolicy,
        		this.qualified, counterSigner, signProperties);
        
        // Verification uses the same target object that was just counter-signed, so it checks the
        // new signature over that target's signature value.
        if(signatureToSign instanceof SignerInfo) {
        	counterSignature.verify(counterSigner.getPublicKey(), (SignerInfo)signatureToSign);
        } else if (signatureToSign instanceof CounterSignature) {
        	counterSignature.verify(counterSigner.getPublicKey(), (CounterSignature)signatureToSign);
        }
        
        log.debug("Generowanie struktury kontrasygnaty zakończone");
        
		return counterSignature;
	}
	
	
} // koniec klasy CounterSignatureListener
