/*
 * Stores an algorithm name and key size, then generate() builds a key pair through the IAIK
 * provider and keeps it for the three getters; getPrivateKey and getPublicKey throw
 * NullPointerException until generate() has run.
 */
package pl.pelritec.pki.cryptomanager;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;

public class KeyPairProducer {
	
	private KeyPair keyPair;
	private String algorithm;
	private int primeLength;
	
	public KeyPairProducer(int primeLength, String algorithm) {
		this.algorithm = algorithm;
		this.primeLength = primeLength;
	}
	
	/**
	 * Throws NoSuchProviderException when no provider named IAIK is registered, and each call
	 * replaces the stored pair.
	 */
	public void generate() throws NoSuchAlgorithmException, NoSuchProviderException {
		String provider = "IAIK";
		KeyPairGenerator keyPairGenerator = 
			KeyPairGenerator.getInstance(algorithm, provider);
		System.out.println(keyPairGenerator.getProvider().toString());
		// The JCA key size, e.g. 1024 gives 1024-bit keys.
		keyPairGenerator.initialize(primeLength);
		keyPair = keyPairGenerator.generateKeyPair();
	}

	public KeyPair getKeyPair() {
		return keyPair;
	}
	
	public PrivateKey getPrivateKey() {
		return keyPair.getPrivate();
	}
	
	public PublicKey getPublicKey() {
		return keyPair.getPublic();
	}
}
