/*
 * Wraps a public-key object held on a PKCS#11 token as a java.security.PublicKey. The static
 * create method sends RSA, DSA and DH key objects to their own subclasses and keeps this generic
 * class for anything else. getEncoded obtains the X.509 form from a KeyFactory that a subclass
 * provides through getKeyFactory, building it on first use and caching it in keyFactory_. With no
 * factory, as in this base class, the encoding is null.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.DSAPublicKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.NonExtractableComponentException;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class IAIKPKCS11PublicKey extends IAIKPKCS11Key implements PublicKey {

    /**
     * Set lazily by the first getEncoded call; remains null when getKeyFactory returns null.
     */
    protected KeyFactory keyFactory_;
    /**
     * Reported by getFormat and matches the X509EncodedKeySpec that getEncoded requests.
     */
    protected static final String ENCODING_FORMAT = "X.509";

    protected IAIKPKCS11PublicKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.PublicKey keyObject) {
        super(tokenManager, keyObject);
    }

    /**
     * The order of the instanceof tests decides the subclass; a key object matching none of them
     * stays a plain IAIKPKCS11PublicKey.
     */
    public static IAIKPKCS11PublicKey create(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.PublicKey keyObject) {
        if (keyObject instanceof RSAPublicKey) {
            return IAIKPKCS11RsaPublicKey.create(tokenManager, (RSAPublicKey)keyObject);
        } else if (keyObject instanceof DSAPublicKey) {
            return IAIKPKCS11DsaPublicKey.create(tokenManager, (DSAPublicKey)keyObject);
        } else if (keyObject instanceof DHPublicKey) {
            return IAIKPKCS11DhPublicKey.create(tokenManager, (DHPublicKey)keyObject);
        } else {
            return new IAIKPKCS11PublicKey(tokenManager, keyObject);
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
                // Converts this key to an X509EncodedKeySpec through the factory; the spec's Class
                // object is resolved once and cached in the static field.
                encoded = ((X509EncodedKeySpec)keyFactory_.getKeySpec(this, x509EncodedKeySpecClass != null ? x509EncodedKeySpecClass : (x509EncodedKeySpecClass = classForName("java.security.spec.X509EncodedKeySpec")))).getEncoded();
            } catch (NonExtractableComponentException ex) {
                // this public key has no extractable components. Return null
            } catch (InvalidKeySpecException ex) {
                // Only InvalidKeySpecException is turned into IAIKPkcs11Exception after printing;
                // other runtime exceptions leave getEncoded unchanged.
                ex.printStackTrace(IAIKPkcs11.errorStream_);
                throw new IAIKPkcs11Exception("Caught unexpected exception: " + ex);
            }
        }
        return encoded;
    }

    public String getFormat() {
        return ENCODING_FORMAT;
    }

    static Class x509EncodedKeySpecClass;

    static Class classForName(String name) {
        try { return Class.forName(name); }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Hook for subclasses; returning null here makes getEncoded return null.
     */
    protected KeyFactory getKeyFactory() {
        return null;
    }
}
