/*
 * Opens a PKCS#12 file once and serves its key entries. The constructor loads the whole store into
 * memory with the password. getCertificatesExt lists the X.509 certificates of key entries, and
 * getPrivateKey maps one of those certificates back to its private key. The same password array
 * unlocks both the file and every key, so getPrivateKey relies on the constructor having kept it.
 */
package pl.pelritec.android.cryptoapi.keystore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

import pl.pelritec.android.cryptoapi.pkcs11.CertificateEntry;

/**
 * Plikowy magazyn kluczy (PKCS#12). Konstruktor wczytuje plik; hasło jest zapamiętywane i służy
 * także do odczytu kluczy prywatnych.
 */
public class FileKeyStoreManager {

	private final KeyStore keyStore;
	/**
	 * Holds the caller's array itself, not a copy, so getPrivateKey uses whatever that array
	 * contains at the time of the call.
	 */
	private final char[] password;

	public FileKeyStoreManager(String path, char[] password)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		this.password = password;
		this.keyStore = KeyStore.getInstance("PKCS12");
		// The stream is closed in finally, so a wrong password or a damaged file, either of which
		// makes load throw, does not leave the file open.
		InputStream is = new FileInputStream(path);
		try {
			keyStore.load(is, password);
		} finally {
			is.close();
		}
	}

	/**
	 * Returns the certificates of the key entries, one entry each, without token info.
	 */
	public Collection<CertificateEntry> getCertificatesExt() throws KeyStoreException {
		Collection<CertificateEntry> entries = new ArrayList<CertificateEntry>();
		for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
			String alias = aliases.nextElement();
			Certificate cert = keyStore.getCertificate(alias);
			// Trusted-certificate entries and non-X.509 certificates are skipped, so every listed
			// certificate has a private key that getPrivateKey can find.
			if (keyStore.isKeyEntry(alias) && cert instanceof X509Certificate) {
				entries.add(new CertificateEntry((X509Certificate) cert, null));
			}
		}
		return entries;
	}

	/**
	 * Returns the private key whose entry holds the given certificate, or null if none does.
	 */
	public PrivateKey getPrivateKey(X509Certificate cert)
			throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		// getCertificateAlias returns the first alias whose certificate equals cert, or null when
		// no entry holds it.
		String alias = keyStore.getCertificateAlias(cert);
		if (alias == null || !keyStore.isKeyEntry(alias)) {
			return null;
		}
		// The store password also unlocks each key, so a key protected with a different password
		// makes getKey throw UnrecoverableKeyException.
		return (PrivateKey) keyStore.getKey(alias, password);
	}
}
