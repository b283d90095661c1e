package pl.pelritec.pki.cryptomanager;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.KeyAgreement;

/**
 * Uzgadnianie klucza Diffie-Hellman.
 */
public class DHKeyExchange {

	private DHKeyExchange() {
	}

	/**
	 * Returns the DH shared secret of the two keys; it is at least as long as the DH modulus.
	 */
	public static byte[] generateSymmetricalKey(Key dhPub, Key dhPriv)
			throws CryptoManagerException, NoSuchAlgorithmException, InvalidKeyException {
		if (!(dhPub instanceof PublicKey) || !(dhPriv instanceof PrivateKey))
			throw new CryptoManagerException("DH key agreement needs a public and a private key.");
		KeyAgreement agreement = KeyAgreement.getInstance("DH");
		agreement.init(dhPriv);
		agreement.doPhase(dhPub, true);
		return agreement.generateSecret();
	}
}
