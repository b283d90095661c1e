/*
 * Presents an RSA public key stored on a PKCS#11 token through the java RSAPublicKey interface.
 * The public exponent and modulus getters each read one attribute. They throw
 * UnsupportedOperationException when the attribute is absent or marked sensitive. Otherwise they
 * return the bytes as a non-negative BigInteger. The inherited getEncoded builds the X.509 form
 * through the RSA key factory adapter supplied by getKeyFactory.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keyfactories.KeyFactoryAdapter;
import iaik.pkcs.pkcs11.provider.keyfactories.RsaKeyFactory;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;

/**
 * The only constructor takes a PKCS#11 RSAPublicKey, so the casts of keyObject_ in the getters
 * always match.
 */
public class IAIKPKCS11RsaPublicKey extends IAIKPKCS11PublicKey implements RSAPublicKey {

    public IAIKPKCS11RsaPublicKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.RSAPublicKey keyObject) {
        super(tokenManager, keyObject);
    }

    public static IAIKPKCS11RsaPublicKey create(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.RSAPublicKey keyObject) {
        return new IAIKPKCS11RsaPublicKey(tokenManager, keyObject);
    }

    public BigInteger getPublicExponent() {
        // Presence is checked before sensitivity, and only a readable attribute reaches the
        // conversion.
        ByteArrayAttribute publicExponent = ((iaik.pkcs.pkcs11.objects.RSAPublicKey)keyObject_).getPublicExponent();
        if (!publicExponent.isPresent()) {
            throw new UnsupportedOperationException("Public Exponent not present.");
        }
        if (publicExponent.isSensitive()) {
            throw new UnsupportedOperationException("Public Exponent value is sensitive.");
        }
        // Example: bytes 0x00 0xC3 and 0xC3 both give 195, because the signum of 1 treats every
        // byte as unsigned.
        byte[] value = publicExponent.getByteArrayValue();
        // treat the bytes as unsigned to get a positive integer
        return new BigInteger(1, value);
    }

    // from interface java.security.interfaces.RSAKey
    public BigInteger getModulus() {
        ByteArrayAttribute modulus = ((iaik.pkcs.pkcs11.objects.RSAPublicKey)keyObject_).getModulus();
        if (!modulus.isPresent()) {
            throw new UnsupportedOperationException("Modulus not present.");
        }
        if (modulus.isSensitive()) {
            throw new UnsupportedOperationException("Modulus value is sensitive.");
        }
        byte[] value = modulus.getByteArrayValue();
        // treat the bytes as unsigned to get a positive integer
        return new BigInteger(1, value);
    }

    public String getAlgorithm() {
        return "RSA";
    }

    /**
     * A fresh adapter per call, cached by getEncoded in keyFactory_ after the first use.
     */
    protected KeyFactory getKeyFactory() {
        return new KeyFactoryAdapter(new RsaKeyFactory(), tokenManager_.getProvider(), getAlgorithm());
    }
}
