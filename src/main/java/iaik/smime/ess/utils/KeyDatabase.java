package iaik.smime.ess.utils;

import iaik.cms.KeyIdentifier;

import java.security.Key;

/**
 * Interface for a database that stores X509Certificates and their corresponding private keys.
 * 
 */
public interface KeyDatabase extends CertificateDatabase {

	/** 
	 * Gets the key for the specified KeyIdentifier stored in database.
	 *
	 * @param keyIdentifier the key identifier
	 * @return the key corresponding to the specified key identifier
	 * @exception KeyDatabaseException if retrieving the key from database fails
	 */
	public Key getKey(KeyIdentifier keyIdentifier) throws KeyDatabaseException;

}
