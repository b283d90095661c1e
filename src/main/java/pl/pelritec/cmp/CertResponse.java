/*
 * Models a CMP certificate response made of a request id, a status, an optional certified key pair
 * and optional rspInfo text, and converts it to and from IAIK ASN.1 objects. The setEncrypted
 * methods DER-encode the certificate (and the private key), encrypt each into an EncryptedValue
 * and wrap the certificate under CertOrEncCert tag 1. The getDecrypted methods reverse that path.
 * Decryption must use the key material the matching setter used: the Diffie-Hellman pair for
 * setEncryptedCertifiedKeyPair, or the single-key overload for setEncryptedCertificate. rspInfo is
 * exposed either raw or parsed into a map of key/value entries.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs8.PrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import pl.pelritec.crmf.EncryptedValue;
import pl.pelritec.pki.cryptomanager.CryptoManagerException;

/**
 * Represents ASN.1
 * <pre>
 * CertResponse ::= SEQUENCE {
 *    certReqId            INTEGER,
 *    status               PKIStatusInfo,
 *    certifiedKeyPair     CertifiedKeyPair OPTIONAL,
 *    rspInfo              OCTET STRING     OPTIONAL }
 * </pre>
 *
 */
public class CertResponse implements ASN1Type {

	/**
	 * Optional members are null when absent: toASN1Object skips them, and decode leaves them null
	 * when the matching component is missing.
	 */
	private CertifiedKeyPair certifiedKeyPair;
	private OCTET_STRING rspInfo;

	/**
	 * Required members: toASN1Object adds both without a null check, so they must be set before
	 * encoding.
	 */
	private INTEGER certReqId;
	private PKIStatusInfo status;

	public CertResponse() {
	}

	public CertResponse(INTEGER certReqId, PKIStatusInfo status) {
		this.certReqId = certReqId;
		this.status = status;
	}

	public CertResponse(ASN1Object certResponse) throws CodingException {
		decode(certResponse);
	}

	/**
	 * @param certifiedKeyPair
	 *            the certifiedKeyPair to set
	 */
	public void setCertifiedKeyPair(CertifiedKeyPair certifiedKeyPair) {
		this.certifiedKeyPair = certifiedKeyPair;
	}

	/**
	 * Set certificate and private key, each encrypted into an
	 * EncryptedValue.
	 * 
	 * @param certificate
	 * @param privateKey
	 * @param symmAlg
	 * @param dHPublicKey
	 * @param dHPrivateKey
	 * @throws CryptoManagerException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws CertificateEncodingException
	 */
	public void setEncryptedCertifiedKeyPair(Certificate certificate,
			PrivateKey privateKey, AlgorithmID symmAlg, Key dHPublicKey,
			Key dHPrivateKey) throws CryptoManagerException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, CertificateEncodingException {

		// The EncryptedValue starts from an empty BIT_STRING and gets its real content from
		// setEncryptedValue, which encrypts the certificate bits under symmAlg with dHPublicKey
		// and dHPrivateKey.
		EncryptedValue certificateEV = new EncryptedValue(new BIT_STRING(
				new byte[] {}));
		BIT_STRING certBS = new BIT_STRING(certificate.getEncoded());
		certificateEV.setEncryptedValue(certBS, symmAlg, dHPublicKey,
				dHPrivateKey);

		// The private key is encrypted with the same algorithm and keys as the certificate, so
		// getDecryptedCertifiedKeyPair can recover both with one key pair.
		EncryptedValue privateKeyEV = new EncryptedValue(new BIT_STRING(
				new byte[] {}));
		BIT_STRING privateBS = new BIT_STRING(privateKey.getEncoded());
		privateKeyEV.setEncryptedValue(privateBS, symmAlg, dHPublicKey,
				dHPrivateKey);

		// Tag 1 is the encrypted-certificate choice that both getDecryptedCertificate overloads
		// handle in their case 1 branch.
		CertOrEncCert certyficateCOEC = null;
		try {
			certyficateCOEC = new CertOrEncCert(1, certificateEV
					.toASN1Object());
		} catch (CodingException ex) {
			// On an encoding failure the method returns without replacing certifiedKeyPair, so any
			// previous value stays in place and the caller gets no exception.
			ex.printStackTrace();
			return;
		}
		CertifiedKeyPair certifiedKeyPair = new CertifiedKeyPair(
				certyficateCOEC);
		certifiedKeyPair.setPrivateKey(privateKeyEV);

		// Replaces any previous certifiedKeyPair, and with it any publication info that object
		// held.
		this.certifiedKeyPair = certifiedKeyPair;
	}

	/**
	 * Set certificate encrypted with its own public key.
	 * 
	 * @param certificate
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws CertificateEncodingException
	 */
	public void setEncryptedCertificate(Certificate certificate)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			NoSuchPaddingException, InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException,
			CertificateEncodingException {

		EncryptedValue certificateEV = new EncryptedValue(new BIT_STRING(
				new byte[] {}));
		BIT_STRING certBS = new BIT_STRING(certificate.getEncoded());
		// Encrypted with the certificate's own public key, so it can be read back only through
		// getDecryptedCertificate(Key) with the matching private key.
		certificateEV.setEncryptedValue(certBS, certificate.getPublicKey());

		CertOrEncCert certyficateCOEC = null;
		try {
			certyficateCOEC = new CertOrEncCert(1, certificateEV
					.toASN1Object());
		} catch (CodingException ex) {
			ex.printStackTrace();
			return;
		}
		// No private key is attached here, so a previous certifiedKeyPair and its private key are
		// replaced, and getDecryptedCertifiedPrivateKey then throws.
		CertifiedKeyPair certifiedKeyPair = new CertifiedKeyPair(
				certyficateCOEC);

		this.certifiedKeyPair = certifiedKeyPair;
	}

	/**
	 * @param rspInfo
	 *            the rspInfo to set
	 */
	public void setRspInfo(OCTET_STRING rspInfo) {
		this.rspInfo = rspInfo;
	}

	/**
	 * Returns the certificate held in certOrEncCert. Tag 0 is parsed directly, tag 1 is first
	 * decrypted with key, and any other tag gives CodingException. certifiedKeyPair must already
	 * be set.
	 */
	public Certificate getDecryptedCertificate(Key key) throws CodingException,
			NoSuchAlgorithmException, InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException,
			CertificateException, NoSuchProviderException,
			InvalidAlgorithmParameterException, NoSuchPaddingException {

		Certificate x509v3PKCert = null; // certificate

		CertOrEncCert certOrEncCert = certifiedKeyPair.getCertOrEncCert();
		if (certOrEncCert == null)
			throw new NullPointerException("There is no certificate");

		switch (certOrEncCert.getTag()) {
		case 0: { // cMPCertificate
			CMPCertificate cMPCertificate = new CMPCertificate(certOrEncCert
					.getCertOrEncCert());
			x509v3PKCert = cMPCertificate.getX509v3PKCert();
			break;
		}
		case 1: {// encryptedCert
			EncryptedValue encryptedValue = new EncryptedValue(certOrEncCert
					.getCertOrEncCert());
			byte[] encoded = (byte[]) encryptedValue.getDecryptedValue(key)
					.getValue();

			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
			// Parses certificates until the decrypted bytes run out and keeps only the last one.
			// For two concatenated certificates the second is returned, and with no bytes the
			// result is null.
			while (bais.available() > 0) {
				x509v3PKCert = cf.generateCertificate(bais);
			}
			break;
		}
		default:
			throw new CodingException("Wrong tag");
		}

		return x509v3PKCert;
	}

	/**
	 * Works like the single-key overload, except that tag 1 values are decrypted with the
	 * Diffie-Hellman pair that setEncryptedCertifiedKeyPair encrypted with.
	 */
	public Certificate getDecryptedCertificate(Key dHPublicKey, Key dHPrivateKey)
			throws CodingException, CryptoManagerException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, CertificateException {

		Certificate x509v3PKCert = null; // certificate

		if (certifiedKeyPair == null)
			throw new NullPointerException("There is no certificate");

		CertOrEncCert certOrEncCert = certifiedKeyPair.getCertOrEncCert();
		switch (certOrEncCert.getTag()) {
		case 0: { // cMPCertificate
			CMPCertificate cMPCertificate = new CMPCertificate(certOrEncCert
					.getCertOrEncCert());
			x509v3PKCert = cMPCertificate.getX509v3PKCert();
			break;
		}
		case 1: {// encryptedCert
			EncryptedValue encryptedValue = new EncryptedValue(certOrEncCert
					.getCertOrEncCert());
			byte[] encoded = (byte[]) encryptedValue.getDecryptedValue(
					dHPublicKey, dHPrivateKey).getValue();

			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
			while (bais.available() > 0) {
				x509v3PKCert = cf.generateCertificate(bais);
			}
			break;
		}
		default:
			throw new CodingException("Wrong tag");
		}

		return x509v3PKCert;
	}

	/**
	 * Get decrypted private key only.
	 * 
	 * @param dHPublicKey
	 * @param dHPrivateKey
	 * @return
	 * @throws CodingException
	 * @throws CryptoManagerException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws CertificateException
	 */
	public PrivateKey getDecryptedCertifiedPrivateKey(Key dHPublicKey,
			Key dHPrivateKey) throws CodingException, CryptoManagerException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, CertificateException {

		// Both the container and its private key are optional, and either one missing is reported
		// as NullPointerException rather than a null result.
		if (certifiedKeyPair == null)
			throw new NullPointerException("There is no private key");

		EncryptedValue privateKeyEV = certifiedKeyPair.getPrivateKey();
		if (privateKeyEV == null)
			throw new NullPointerException("There is no private key");

		byte[] key = (byte[]) privateKeyEV.getDecryptedValue(dHPublicKey,
				dHPrivateKey).getValue();
		// The decrypted bytes are the PrivateKeyInfo that setEncryptedCertifiedKeyPair encrypted.
		return PrivateKeyInfo.getPrivateKey(key);
	}

	public KeyPair getDecryptedCertifiedKeyPair(Key dHPublicKey,
			Key dHPrivateKey) throws CodingException, CryptoManagerException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, CertificateException {

		// The private key is decrypted first, so a response without one fails before the
		// certificate is touched. The public half of the returned pair comes from the decrypted
		// certificate.
		PrivateKey privateKey = getDecryptedCertifiedPrivateKey(dHPublicKey,
				dHPrivateKey);
		Certificate certificate = getDecryptedCertificate(dHPublicKey,
				dHPrivateKey);
		return new KeyPair(certificate.getPublicKey(), privateKey);
	}

	/**
	 * @return the certReqId
	 */
	public INTEGER getCertReqId() {
		return certReqId;
	}

	/**
	 * @return the status
	 */
	public PKIStatusInfo getStatus() {
		return status;
	}

	/**
	 * @return the certifiedKeyPair
	 */
	public CertifiedKeyPair getCertifiedKeyPair() {
		return certifiedKeyPair;
	}

	/**
	 * @return the rspInfo
	 */
	public OCTET_STRING getRspInfo() {
		return rspInfo;
	}

	/**
	 * Get rspInfo as map of pairs (key, value).
	 * 
	 * @return map of pairs, or null if there is no rspInfo.
	 * @throws CodingException
	 */
	public Map getRspInfoAsMap() throws CodingException {
		if (rspInfo == null)
			return null;

		byte[] val;
		try {
			// getWholeValue supplies the full octet content; an IOException is rethrown as
			// CodingException carrying only its message.
			val = rspInfo.getWholeValue();
		} catch (IOException e) {
			throw new CodingException(e.getMessage());
		}

		String rspInfoStr = UTF8String.getStringFromUTF8Encoding(val);
		// entries are separated by '%', key and value by '?';
		// a value may be a ','-separated list of name=value pairs

		Hashtable<String, Object> result = new Hashtable<String, Object>();
		String key, val1;
		Object val2;

		// Worked example: "a?x=1,y=2 % b?c % d" maps a to a nested Hashtable {x=1, y=2}, and b to
		// the String "c" because "c" has no '=' and its subtable stays empty. d gets no entry
		// because it has no value. StringTokenizer skips empty tokens, and a repeated key
		// overwrites the earlier entry.
		StringTokenizer st1 = new StringTokenizer(rspInfoStr, "%");
		while (st1.hasMoreTokens()) {
			val1 = st1.nextToken().trim();
			StringTokenizer st2 = new StringTokenizer(val1, "?");
			if (st2.hasMoreTokens()) {// key
				key = st2.nextToken().trim();
				val2 = null;
				if (st2.hasMoreTokens()) {// put value
					val2 = st2.nextToken().trim();
					StringTokenizer st3 = new StringTokenizer((String) val2,
							",");
					Hashtable subtable = new Hashtable();
					while (st3.hasMoreTokens()) {
						val1 = st3.nextToken().trim();
						// The halves around '=' are not trimmed, so "x = 1" stores the key "x "
						// and the value " 1".
						StringTokenizer st4 = new StringTokenizer(val1, "=");
						if (st4.hasMoreTokens()) {
							String k = st4.nextToken();
							String s = null;
							if (st4.hasMoreTokens())
								s = st4.nextToken();
							// Hashtable rejects null keys and values, so a pair without a value
							// after '=' is dropped instead of being stored.
							if (k != null && s != null)
								subtable.put(k, s);
						}
					}
					if (!subtable.isEmpty())
						val2 = subtable;
				}
				// An entry with no '?' part leaves val2 null and is skipped for the same reason.
				if (key != null && val2 != null) {
					result.put(key, val2);
				}
			}
		}
		return result;
	}

	/**
	 * @see iaik.asn1.ASN1Type#toASN1Object()
	 */
	public ASN1Object toASN1Object() throws CodingException {
		// Components are written in the order decode reads them: certReqId, status, then the
		// optional certifiedKeyPair and rspInfo.
		SEQUENCE sequence = new SEQUENCE();
		sequence.addComponent(certReqId);
		sequence.addComponent(status.toASN1Object());
		if (certifiedKeyPair != null)
			sequence.addComponent(certifiedKeyPair.toASN1Object());
		if (rspInfo != null)
			sequence.addComponent(rspInfo);
		return sequence;
	}

	/**
	 * Set ready-made CertResponse which used for decoding.
	 * 
	 * @param certResponse
	 *            ready-made CertResponse.
	 * @throws CodingException
	 */
	public void decode(ASN1Object certResponse) throws CodingException {
		// Optional members are recognised by position and type: a SEQUENCE after status becomes
		// certifiedKeyPair, and a following OCTET_STRING becomes rspInfo. Any further components
		// are ignored. A first component that is not an INTEGER fails the cast with
		// ClassCastException.
		int size = certResponse.countComponents();
		int i = 0;
		certReqId = (INTEGER) certResponse.getComponentAt(i++);
		status = new PKIStatusInfo(certResponse.getComponentAt(i++));

		if (i < size
				&& certResponse.getComponentAt(i) instanceof SEQUENCE) {
			certifiedKeyPair = new CertifiedKeyPair(certResponse
					.getComponentAt(i++));
		}
		if (i < size
				&& certResponse.getComponentAt(i) instanceof OCTET_STRING) {
			rspInfo = (OCTET_STRING) certResponse.getComponentAt(i++);
		}
	}

	/**
	 * @return the CertReponse as string.
	 */
	public String toString() {
		// certReqId and status must be set here, while an absent optional part prints as its label
		// alone.
		StringBuffer sbCertReqId = new StringBuffer("\ncertReqId: ");
		sbCertReqId.append(getCertReqId().getValue().toString());

		StringBuffer sbStatus = new StringBuffer("\nstatus: ");
		sbStatus.append(getStatus().toString());

		StringBuffer sbCertifiedKeyPair = new StringBuffer(
				"\ncertifiedKeyPair: ");
		if (certifiedKeyPair != null)
			sbCertifiedKeyPair.append(getCertifiedKeyPair().toString());

		StringBuffer sbRspInfo = new StringBuffer("\nrspInfo: ");
		if (rspInfo != null)
			sbRspInfo.append(getRspInfo().getValue().toString());

		String str = sbCertReqId.toString() + sbStatus.toString()
				+ sbCertifiedKeyPair.toString() + sbRspInfo.toString();
		return str;
	}
}
