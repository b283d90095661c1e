/*
 * Presents certificates from PKCS#12 files and PKCS#11 tokens as one read-only key store.
 * engineLoad fills entries with the file entries, and getCertificates appends the token entries
 * under fresh aliases. entryFiles remembers which file each file entry came from, so getPrivateKey
 * can open that file or else go to the tokens. Both maps keep insertion order, so file entries
 * always come first. Every write method throws.
 */
package pl.pelritec.android.cryptoapi.keystore;

import iaik.pkcs.pkcs11.TokenException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import pl.pelritec.android.cryptoapi.pkcs11.CertificateEntry;
import pl.pelritec.android.cryptoapi.pkcs11.MultiDriverUniPkcs11;

/**
 * Magazyn kluczy tylko do odczytu, łączący plikowe magazyny PKCS#12 i tokeny PKCS#11.
 * <p>
 * engineLoad wczytuje pliki (bez hasła widoczne są certyfikaty zapisane jawnie); getCertificates
 * dokłada certyfikaty z tokenów. Dla certyfikatu z pliku PIN podany do getPrivateKey jest hasłem
 * pliku, dla certyfikatu z tokenu - PIN-em tokenu. Aliasy to "ścieżka#alias" dla plików i
 * "pkcs11#n" dla tokenów.
 */
public class FileAndPkcs11KeyStoreSpi extends KeyStoreSpi {

	private final String[] keyStorePaths;
	private final MultiDriverUniPkcs11 pkcs11;
	private final Map<String, CertificateEntry> entries = new LinkedHashMap<String, CertificateEntry>();
	/**
	 * Only file entries are put here, so a missing mapping marks an entry as coming from a token.
	 */
	private final Map<CertificateEntry, String> entryFiles = new LinkedHashMap<CertificateEntry, String>();

	public FileAndPkcs11KeyStoreSpi(String[] keyStorePaths, String[] drivers) {
		this.keyStorePaths = keyStorePaths;
		this.pkcs11 = new MultiDriverUniPkcs11(drivers);
	}

	@Override
	public void engineLoad(InputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		// Reloading starts from scratch, which also drops token entries until getCertificates runs
		// again.
		entries.clear();
		entryFiles.clear();
		for (String path : keyStorePaths) {
			try {
				// Files are read from the constructor's paths, each with the same password. A
				// failing file stops the loop and leaves the entries of earlier files in place.
				KeyStore ks = KeyStore.getInstance("PKCS12");
				InputStream is = new FileInputStream(path);
				try {
					ks.load(is, password);
				} finally {
					is.close();
				}
				for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();) {
					String alias = aliases.nextElement();
					Certificate cert = ks.getCertificate(alias);
					// Only key entries with an X.509 certificate are kept, since every alias here
					// must lead to a private key.
					if (ks.isKeyEntry(alias) && cert instanceof X509Certificate) {
						CertificateEntry entry = new CertificateEntry((X509Certificate) cert, null);
						// An alias "key" in file a.p12 becomes "a.p12#key", so equal aliases in
						// different files stay distinct.
						entries.put(path + "#" + alias, entry);
						entryFiles.put(entry, path);
					}
				}
			} catch (KeyStoreException e) {
				throw new IOException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns the certificates of the file stores followed by those read now from the tokens.
	 */
	public Collection<CertificateEntry> getCertificates() throws TokenException, CertificateException, IOException {
		// Token aliases from an earlier call are removed first, so repeated calls do not pile up
		// stale entries and numbering starts again at 0.
		for (Iterator<String> it = entries.keySet().iterator(); it.hasNext();) {
			if (it.next().startsWith("pkcs11#")) {
				it.remove();
			}
		}
		int n = 0;
		// Example: two token certificates become pkcs11#0 and pkcs11#1, listed after all file
		// entries.
		for (CertificateEntry entry : pkcs11.getCertificatesExt()) {
			entries.put("pkcs11#" + n++, entry);
		}
		return new ArrayList<CertificateEntry>(entries.values());
	}

	public PrivateKey getPrivateKey(CertificateEntry entry, char[] pin) throws Exception {
		String path = entryFiles.get(entry);
		if (path != null) {
			// For a file entry the pin serves as the file password, and a new FileKeyStoreManager
			// is made on each call.
			return new FileKeyStoreManager(path, pin).getPrivateKey(entry.getCertificate());
		}
		return pkcs11.getPrivateKey(entry.getCertificate(), pin);
	}

	/**
	 * Ends the token sessions; errors are only logged by MultiDriverUniPkcs11.
	 */
	public void logout() {
		pkcs11.finalize(null);
	}

	@Override
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		CertificateEntry entry = entries.get(alias);
		if (entry == null) {
			return null;
		}
		try {
			return getPrivateKey(entry, password);
		} catch (Exception e) {
			// Any failure, whether a wrong pin or a token error, is reported as an unrecoverable
			// key. The original exception is attached through initCause because this exception
			// type takes only a message.
			UnrecoverableKeyException uke = new UnrecoverableKeyException(e.getMessage());
			uke.initCause(e);
			throw uke;
		}
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		Certificate cert = engineGetCertificate(alias);
		// The chain holds only the entry's own certificate.
		return cert == null ? null : new Certificate[] { cert };
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		CertificateEntry entry = entries.get(alias);
		return entry == null ? null : entry.getCertificate();
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		return null;
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("read-only key store");
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("read-only key store");
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		throw new KeyStoreException("read-only key store");
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		throw new KeyStoreException("read-only key store");
	}

	@Override
	public Enumeration<String> engineAliases() {
		return Collections.enumeration(entries.keySet());
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return entries.containsKey(alias);
	}

	@Override
	public int engineSize() {
		return entries.size();
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		// Every alias counts as a key entry, since only entries with a private key are stored.
		return entries.containsKey(alias);
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return false;
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		// A linear scan in insertion order; the first alias whose certificate is equal wins.
		for (Map.Entry<String, CertificateEntry> e : entries.entrySet()) {
			if (e.getValue().getCertificate().equals(cert)) {
				return e.getKey();
			}
		}
		return null;
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) throws IOException {
		throw new IOException("read-only key store");
	}
}
