/*
 * Wraps a private-key object held on a PKCS#11 token as a java.security.PrivateKey. The static
 * create method checks the token object's concrete type and hands RSA, DSA and DH keys to their
 * own subclasses. Any other key object gets this generic class. Encoding goes through a KeyFactory
 * that subclasses supply by overriding getKeyFactory. This class supplies none, so for the generic
 * case getEncoded yields null. The factory is built on the first getEncoded call and kept in
 * keyFactory_ for later calls.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.NonExtractableComponentException;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

public class IAIKPKCS11PrivateKey extends IAIKPKCS11Key implements PrivateKey {

    /**
     * Filled in lazily by getEncoded and then reused; it stays null when getKeyFactory returns
     * null, and getEncoded then returns null every time.
     */
    protected KeyFactory keyFactory_;

    protected IAIKPKCS11PrivateKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.PrivateKey keyObject) {
        super(tokenManager, keyObject);
    }

    /**
     * The instanceof checks run in order RSA, DSA, DH, and the first match picks the subclass.
     */
    public static IAIKPKCS11PrivateKey create(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.PrivateKey keyObject) {
        if (keyObject instanceof RSAPrivateKey) {
            return IAIKPKCS11RsaPrivateKey.create(tokenManager, (RSAPrivateKey)keyObject);
        } else if (keyObject instanceof DSAPrivateKey) {
            return IAIKPKCS11DsaPrivateKey.create(tokenManager, (DSAPrivateKey)keyObject);
        } else if (keyObject instanceof DHPrivateKey) {
            return IAIKPKCS11DhPrivateKey.create(tokenManager, (DHPrivateKey)keyObject);
        } else {
            return new IAIKPKCS11PrivateKey(tokenManager, keyObject);
        }
    }

    public byte[] getEncoded() {
        if (keyFactory_ == null) {
            synchronized (this) {
                if (keyFactory_ == null)
                    keyFactory_ = getKeyFactory();
            }
        }

        byte[] encoded = null;
        if (keyFactory_ != null) {
            try {
                // Asks the factory for a PKCS8EncodedKeySpec of this key and returns its bytes;
                // the Class object for that spec is looked up once and cached in the static field.
                encoded = ((PKCS8EncodedKeySpec)keyFactory_.getKeySpec(this, pkcs8EncodedKeySpecClass != null ? pkcs8EncodedKeySpecClass : (pkcs8EncodedKeySpecClass = classForName("java.security.spec.PKCS8EncodedKeySpec")))).getEncoded();
            } catch (NonExtractableComponentException ex) {
                // this private key has no extractable components. Return null
            } catch (Exception ex) {
                // Any other failure is printed to the provider's error stream and rethrown
                // unchecked, since Key.getEncoded declares no checked exceptions.
                ex.printStackTrace(IAIKPkcs11.errorStream_);
                throw new IAIKPkcs11Exception("Caught unexpected exception: " + ex);
            }
        }
        return encoded;
    }

    public String getFormat() {
        return "PKCS#8";
    }

    static Class pkcs8EncodedKeySpecClass;

    static Class classForName(String name) {
        try { return Class.forName(name); }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Subclasses override this hook; returning null here makes getEncoded return null.
     */
    protected KeyFactory getKeyFactory() {
        return null;
    }
}
