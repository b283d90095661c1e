package pl.pelritec.android.cryptoapi.etsi;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.x509.X509Certificate;

import java.security.PrivateKey;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.android.cryptoapi.exception.PKIErrorCode;
import pl.pelritec.android.cryptoapi.util.HexUtil;
import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;

/**
 * SDSEncodeListener, który obsługuje drugie i następne podpisywanie dokumentu,
 * w którym znajdują się wcześniejsze podpisy.
 */
class IndependentSignatureListener extends UniSDSEncodeListener
{
	/**
	 * The logger.
	 */
	private static final Logger log = LoggerFactory.getLogger(IndependentSignatureListener.class.getSimpleName());


	/**
	 * Czy kwalifikowany.
	 */
	private boolean qualified = false;

	/**
	 * Set in beforeComputeSignature and read in afterComputeSignature; it stays null if the first
	 * hook failed before adding it.
	 */
	private SignerInfo addedSignerInfo;

	int mode = 1;
	/**
	 * Stays null unless the seven-argument constructor gets a non-null signature algorithm.
	 */
	AlgorithmID signatureAlg_;
	AlgorithmID digestAlg_;
	SignaturePolicy signaturePolicy;
	X509Certificate signer;
	PrivateKey privateKey;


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
	public IndependentSignatureListener(X509Certificate signer, PrivateKey privateKey, int mode, SignaturePolicy signaturePolicy, boolean useQualifiedTimestamp, AlgorithmID digestAlgorithm)
	{
		this.signaturePolicy = signaturePolicy;
		this.qualified = useQualifiedTimestamp;
		this.signer = signer;
		this.digestAlg_ = digestAlgorithm;
		this.privateKey = privateKey;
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
	public IndependentSignatureListener(X509Certificate signer, PrivateKey privateKey, int mode, SignaturePolicy signaturePolicy, boolean useQualifiedTimestamp, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm)
	{
		this(signer, privateKey, mode, signaturePolicy, useQualifiedTimestamp, digestAlgorithm);

		if (signatureAlgorithm != null) {
			this.signatureAlg_ = signatureAlgorithm;
		}
	}

	/**
	 * Sprawdza istniejące podpisy, dodaje certyfikaty oraz nowy SignerInfo
	 * z atrybutami podpisanymi.
	 * 
	 * @param stream
	 * @throws CMSException
	 */
	@Override
	protected void beforeComputeSignature(SignedDataStream stream) throws CMSException {
		log.debug("beforeComputeSignature");
		try
		{

			log.debug("Sprawdzanie czy w podpisie jest conajmniej jeden podpis");

			// An added signature needs at least one existing signer; a document without signers is
			// reported as not signed.
			if (stream.getSignerInfos().length < 1)
			{
				throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
			}

			// Runs after the length check so index 0 exists, and before the new SignerInfo is
			// added so the comparison is against an earlier signer.
			checkDigests(stream);

			log.debug("Dodawanie certyfikat\u00f3w do podpisu");

			SignedDataBuilder.addCertificates(stream, signer, signaturePolicy);

			SignerInfo signerInfo = new SignerInfo(new IssuerAndSerialNumber(signer), digestAlg_, privateKey);

			log.debug("Dodawanie atrybut\u00f3w podpisanych");

			SignerInfoBuilder.addSignedAttributes(signerInfo, signaturePolicy, signer, signProperties);

			stream.addSignerInfo(signerInfo);
			// Kept so the after-hook works on this signer and not on one that was already in the
			// document.
			addedSignerInfo = signerInfo;
		}
		catch (Exception ex)
		{
			exception = ex;
			throw new CMSException(ex.getMessage());
		}
	}

	/**
	 * Dodaje atrybuty niepodpisane i weryfikuje ostatni (dodany) podpis.
	 * 
	 * @param stream
	 * @throws CMSException
	 */
	@Override
	protected void afterComputeSignature(SignedDataStream stream) throws CMSException {
		try
		{
			log.debug("Dodawanie atrybut\u00f3w niepodpisanych");

			// Uses the added SignerInfo, not index 0, which belongs to an earlier signer.
			SignerInfoBuilder.addUnsignedAttributes(stream, addedSignerInfo, signaturePolicy, qualified, signer, signProperties);

			// weryfikacja dodanego podpisu
			stream.verify(signer.getPublicKey(), stream.getSignerInfos().length - 1);
		}
		catch (Exception ex)
		{
			exception = ex;
			throw new CMSException(ex.getMessage());
		}
	}


	/**
	 * Porównuje skrót z pierwszego podpisu ze skrótem podanych danych.
	 */
	private void checkDigests(SignedDataStream stream) throws UniETSIVerifyException, CMSException
	{
		// The data digest must be set through setDataDigest before encoding starts; addSign does
		// this.
		if (dataDigest == null) {
			throw new IllegalArgumentException("dataDigest is null");
		}

		// Byte-by-byte comparison, so both digests must use the same algorithm; addSign takes it
		// from the existing signature.
		byte[] firstHash = stream.getSignerInfos()[0].getSignedDigest();
		log.debug("First signature hash: " + HexUtil.bytesToHex(firstHash));
		log.debug("Next signature hash:  " + HexUtil.bytesToHex(dataDigest));
		if (!Arrays.equals(firstHash, dataDigest))
		{
			// A mismatch means the supplied data is not the data that was signed first.
			throw new UniETSIVerifyException(PKIErrorCode.SIGNED_DATA_DIFFERENT_THAN_INPUT_DATA);
		}
	}
}
