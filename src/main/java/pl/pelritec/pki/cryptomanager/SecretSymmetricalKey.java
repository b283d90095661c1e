/*
 * Derives a symmetric MAC key from a shared secret and the values in a PBMParameter. The
 * constructor maps the one-way function and MAC identifiers to internal codes and rejects unknown
 * ones and a non-positive iteration count. It then joins secret and salt and calls generate.
 * generate hashes that buffer iterationCount times through the IAIK provider and keeps a prefix
 * sized for the MAC. getSecretSymmetricalKey wraps that prefix as an IAIK SecretKey named after
 * the MAC algorithm, or returns null when no key was produced.
 */
package pl.pelritec.pki.cryptomanager;

import iaik.asn1.structures.AlgorithmID;
import iaik.security.cipher.SecretKey;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import pl.pelritec.cmp.PBMParameter;
import pl.pelritec.pki.util.OIDs;

public class SecretSymmetricalKey {
	
	private static final int HMACMD5_ALGORITHM = 5;
	private static final String HMACMD5_ALG_STR = "HMAC-MD5";
	private static final int HMACSHA1_ALGORITHM = 6;
	private static final String HMACSHA1_ALG_STR = "HMAC-SHA1";
	
	private static final int MD2_ALGORITHM = 1;
	private static final int MD5_ALGORITHM = 2;
	private static final int SHA_ALGORITHM = 3;
	private static final int SHA1_ALGORITHM = 4;
	
	/**
	 * Zero means no identifier matched; the constructor relies on this to detect unsupported
	 * algorithms.
	 */
	private int shortCutAlgorithm = 0;
	private int macAlgorithm = 0;
	private String macAlgStr = "";
	private int iterationCount = 0;
	private PBMParameter pBMParameter = null;
	/**
	 * Stays null if a digest lookup fails or the final digest is shorter than the MAC key length.
	 */
	private byte[] secretSymmetricalKey = null;
	private byte[] secret = null;
	/**
	 * Starts as secret followed by salt, and each digest round in generate replaces it with its
	 * output.
	 */
	private byte[] secretAndSalt = null;
	
	public SecretSymmetricalKey(byte[] secret, PBMParameter pBMParameter)
	throws CryptoManagerException, IOException {
		this.secret = secret;
		this.pBMParameter = pBMParameter;
		
		// Each check compares the owf identifier with one known digest; if none matches, the code
		// stays 0 and the constructor throws.
		if (pBMParameter.getOwf().equals(AlgorithmID.md2))
			shortCutAlgorithm = MD2_ALGORITHM;
		if (pBMParameter.getOwf().equals(AlgorithmID.md5))
			shortCutAlgorithm = MD5_ALGORITHM;
		if (pBMParameter.getOwf().equals(AlgorithmID.sha))
			shortCutAlgorithm = SHA_ALGORITHM;
		if (pBMParameter.getOwf().equals(AlgorithmID.sha1))
			shortCutAlgorithm = SHA1_ALGORITHM;
		if (shortCutAlgorithm == 0)
			throw new CryptoManagerException("Unknow owf algorithm ID.");
		
		// The iteration count arrives as an ASN.1 INTEGER, read as a BigInteger and narrowed with
		// intValue.
		iterationCount = ((BigInteger) pBMParameter.getIterationCount().getValue()).intValue();
		if (iterationCount <= 0)
			throw new CryptoManagerException("IterationCount is less than or equal to zero.");
		
        // The MAC is matched by the name OIDs returns for its object identifier, so only the exact
        // strings HMAC-MD5 and HMAC-SHA1 are accepted.
        String macAlg = OIDs.getOIDName(pBMParameter.getMac().getAlgorithm().getID());
        if (macAlg.equals(HMACMD5_ALG_STR))
            macAlgorithm = HMACMD5_ALGORITHM;
        if (macAlg.equals(HMACSHA1_ALG_STR))
            macAlgorithm = HMACSHA1_ALGORITHM;
		if (macAlgorithm == 0)
			throw new CryptoManagerException("Unknow mac algorithm ID.");
		
		// Example: a 6-byte secret and a 4-byte salt give a 10-byte buffer, with the secret at
		// indexes 0 to 5 and the salt at 6 to 9.
		byte[] salt = pBMParameter.getSalt().getWholeValue();
		secretAndSalt = new byte[secret.length + salt.length];
		System.arraycopy(secret, 0, secretAndSalt, 0, secret.length);
		System.arraycopy(salt, 0, secretAndSalt, secret.length, salt.length);

		generate();
	}
	
	public void generate() {
		String alg = "";
		int shortCutAlgorithm = this.shortCutAlgorithm;
		MessageDigest md;
		try {
			switch (shortCutAlgorithm) {
			case MD2_ALGORITHM:
				alg = "MD2";
				break;
			case MD5_ALGORITHM:
				alg = "MD5";
				break;
			case SHA_ALGORITHM:
				alg = "SHA";
				break;
			case SHA1_ALGORITHM:
				alg = "SHA";
				break;
			}
			// Each round hashes the previous output, so iterationCount 3 gives
			// H(H(H(secret||salt))). If the algorithm or provider lookup fails, a trace is printed
			// and the method returns without setting a key.
			md = MessageDigest.getInstance(alg, "IAIK");
			for (int i=0; i<iterationCount; i++)
				secretAndSalt = md.digest(secretAndSalt);
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
			return;
		} catch (NoSuchProviderException ex) {
			ex.printStackTrace();
			return;
		}
		
		int byteNum = 0;
		// byteNum is the MAC key length: 16 bytes for HMAC-MD5 and 20 for HMAC-SHA1.
		switch (macAlgorithm) {
		case HMACMD5_ALGORITHM:
			macAlgStr = HMACMD5_ALG_STR;
			byteNum = 16; 
			break;
		case HMACSHA1_ALGORITHM:
			macAlgStr = HMACSHA1_ALG_STR;
			byteNum = 20;
			break;
		}

		// The key is the first byteNum digest bytes. A 20-byte SHA digest with HMAC-MD5 yields its
		// first 16 bytes. A 16-byte MD5 or MD2 digest with HMAC-SHA1 is too short and leaves no
		// key.
		if (secretAndSalt.length >= byteNum) {
			secretSymmetricalKey = new byte[byteNum];
			System.arraycopy(secretAndSalt, 0, secretSymmetricalKey, 0, byteNum);
		}
	}
	
	public SecretKey getSecretSymmetricalKey() {
		return (secretSymmetricalKey == null) ? null : new SecretKey(secretSymmetricalKey, macAlgStr);
	}
	
	
}
