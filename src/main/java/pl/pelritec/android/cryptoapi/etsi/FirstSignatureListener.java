package pl.pelritec.android.cryptoapi.etsi;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.x509.X509Certificate;

import java.security.PrivateKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;

/**
 * SDSEncodeListener, który obsługuje pierwsze podpisywanie dokumentu.
 */
class FirstSignatureListener extends UniSDSEncodeListener
{
	/**
	 * The logger.
	 */
	private static final Logger log = LoggerFactory.getLogger(FirstSignatureListener.class.getSimpleName());

	/**
	 * Czy kwalifikowany.
	 */
	private boolean qualified = false;
	int mode = 1;
	AlgorithmID signatureAlg_ = AlgorithmID.rsaEncryption;
	AlgorithmID digestAlg_ = AlgorithmID.sha256;
	SignaturePolicy signaturePolicy;
	X509Certificate signer;
	PrivateKey privateKey;
	
	/**
	 * Konstruktor domyślny.
	 */
	FirstSignatureListener() 
	{
		// Registers the field's initial digest (SHA-256); the public constructors replace it with
		// the one passed in.
		setDigestAlgorithms(new AlgorithmID[] {digestAlg_});
	}

	/**
	 * Konstruktor obiektu.
	 * 
	 * @param signer certyfikat podpisującego
	 * @param privateKey klucz prywatny
	 * @param mode tryb podpisywania
	 * @param signaturePolicy polityka podpisu
	 * @param useQualifiedTimestamp czy kwalifikowany
	 * @param digestAlgorithm algorytm skrótu
	 */
	public FirstSignatureListener(X509Certificate signer, PrivateKey privateKey, int mode, SignaturePolicy signaturePolicy, boolean useQualifiedTimestamp, AlgorithmID digestAlgorithm)
	{
		// Runs the default constructor first, so the digest list set there is overwritten by the
		// one at the end of this constructor.
		this();
		this.signaturePolicy = signaturePolicy;
		this.qualified = useQualifiedTimestamp;
		this.signer = signer;
		this.digestAlg_ = digestAlgorithm;
		this.privateKey = privateKey;
		this.mode = mode;
		setDigestAlgorithms(new AlgorithmID[] {digestAlgorithm});
	}

	/**
	 * Konstruktor obiektu.
	 * 
	 * @param signer certyfikat podpisującego
	 * @param privateKey klucz prywatny
	 * @param mode tryb podpisywania
	 * @param signaturePolicy polityka podpisu
	 * @param useQualifiedTimestamp czy kwalifikowany
	 * @param digestAlgorithm algorytm skrótu
	 * @param signatureAlgorithm algorytm podpisu cyfrowego
	 */
	public FirstSignatureListener(X509Certificate signer, PrivateKey privateKey, int mode, SignaturePolicy signaturePolicy, boolean useQualifiedTimestamp, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm)
	{
		this(signer, privateKey, mode, signaturePolicy, useQualifiedTimestamp, digestAlgorithm);
		
		// A null algorithm keeps the rsaEncryption default.
		if (signatureAlgorithm != null)
		{
			this.signatureAlg_ = signatureAlgorithm;
		}

		setDigestAlgorithms(new AlgorithmID[] {digestAlgorithm});
	}


	/**
	 * Dodaje certyfikaty oraz SignerInfo z atrybutami podpisanymi.
	 * 
	 * @param stream
	 * @throws CMSException
	 */
	@Override
	protected void beforeComputeSignature(SignedDataStream stream) throws CMSException {
		try
		{
			log.debug("Dodawanie certyfikat\u00f3w do podpisu");

			// Certificates go into the stream before the SignerInfo is created and added.
			SignedDataBuilder.addCertificates(stream, signer, signaturePolicy);

			// The signer is identified by issuer and serial number; the digest is digestAlg_, the
			// same algorithm this listener registered as its digest list.
			SignerInfo signerInfo = new SignerInfo(new IssuerAndSerialNumber(signer), digestAlg_, privateKey);

			log.debug("Dodawanie atrybut\u00f3w podpisanych");

			// Signed attributes have to be in place in this hook, because the signature over them
			// is computed after it returns.
			SignerInfoBuilder.addSignedAttributes(signerInfo, signaturePolicy, signer, signProperties);

			
			stream.addSignerInfo(signerInfo);
		}
		catch (Exception ex)
		{
			// The original exception is kept because the CMSException carries only its message;
			// SignatureBuilder reads it back to rethrow it with its own type.
			exception = ex;
			throw new CMSException(ex.getMessage());
		}
	}

	/**
	 * Dodaje atrybuty niepodpisane i weryfikuje utworzony podpis.
	 * 
	 * @param stream
	 * @throws CMSException
	 */
	@Override
	protected void afterComputeSignature(SignedDataStream stream) throws CMSException {
		// Index 0 is the signer this listener added, since a first signature has no other signers.
		SignerInfo currentSI = stream.getSignerInfos()[0];
		try
		{
			log.debug("Dodawanie atrybut\u00f3w niepodpisanych");

			// Unsigned attributes are not covered by the signature, so adding them after it is
			// computed leaves it valid.
			SignerInfoBuilder.addUnsignedAttributes(stream, currentSI, signaturePolicy, qualified, signer, signProperties);

			// weryfikacja utworzonego podpisu
			stream.verify(signer.getPublicKey(), 0);
		}
		catch (Exception ex)
		{
			exception = ex;
			throw new CMSException(ex.getMessage());
		}
	}
}
