/*
 * Presents an RSA private key stored on a PKCS#11 token through the java RSAPrivateCrtKey
 * interface. Each component getter reads one attribute from the token key object. A getter throws
 * UnsupportedOperationException when its attribute is absent or marked sensitive. Otherwise it
 * turns the raw bytes into a non-negative BigInteger. The inherited getEncoded builds the PKCS#8
 * form through the RSA key factory adapter that getKeyFactory creates, bound to the token
 * manager's provider.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keyfactories.KeyFactoryAdapter;
import iaik.pkcs.pkcs11.provider.keyfactories.RsaKeyFactory;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;

/**
 * keyObject_ is always a PKCS#11 RSAPrivateKey here because the sole constructor accepts only that
 * type, which keeps the casts in every getter valid.
 */
public class IAIKPKCS11RsaPrivateKey extends IAIKPKCS11PrivateKey implements RSAPrivateCrtKey {

    public IAIKPKCS11RsaPrivateKey(TokenManager tokenManager, RSAPrivateKey keyObject) {
        super(tokenManager, keyObject);
    }


    public static IAIKPKCS11RsaPrivateKey create(TokenManager tokenManager, RSAPrivateKey keyObject) {
        return new IAIKPKCS11RsaPrivateKey(tokenManager, keyObject);
    }

    public BigInteger getPublicExponent() {
        // Every getter checks presence first and sensitivity second, so only a readable attribute
        // reaches the byte conversion.
        ByteArrayAttribute publicExponent = ((RSAPrivateKey)keyObject_).getPublicExponent();
        if (!publicExponent.isPresent()) {
            throw new UnsupportedOperationException("Public Exponent not present.");
        }
        if (publicExponent.isSensitive()) {
            throw new UnsupportedOperationException("Public Exponent value is sensitive.");
        }
        // Example: bytes 0x01 0x00 0x01 become 65537, and a leading byte of 0x80 or more still
        // gives a positive value because the signum is fixed at 1; an empty array gives zero.
        byte[] value = publicExponent.getByteArrayValue();
        // treat the bytes as unsigned to get a positive integer
        return new BigInteger(1, value);
    }

    /**
     * Maps the PKCS#11 prime1 attribute to the CRT prime p.
     */
    public BigInteger getPrimeP() {
        ByteArrayAttribute prime1 = ((RSAPrivateKey)keyObject_).getPrime1();
        if (!prime1.isPresent()) {
            throw new UnsupportedOperationException("Prime P not present.");
        }
        if (prime1.isSensitive()) {
            throw new UnsupportedOperationException("Prime P value is sensitive.");
        }
        byte[] value = prime1.getByteArrayValue();
        // treat the bytes as unsigned to get a positive integer
        return new BigInteger(1, value);
    }

    /**
     * Maps the PKCS#11 prime2 attribute to the CRT prime q.
     */
    public BigInteger getPrimeQ() {
        ByteArrayAttribute prime2 = ((RSAPrivateKey)keyObject_).getPrime2();
        if (!prime2.isPresent()) {
            throw new UnsupportedOperationException("Prime Q not present.");
        }
        if (prime2.isSensitive()) {
            throw new UnsupportedOperationException("Prime Q value is sensitive.");
        }
        byte[] value = prime2.getByteArrayValue();
        // treat the bytes as unsigned to get a positive integer
        return new BigInteger(1, value);
    }

    /**
     * Maps the PKCS#11 exponent1 attribute, d mod (p-1), to the CRT exponent for p.
     */
    public BigInteger getPrimeExponentP() {
        ByteArrayAttribute exponent1 = ((RSAPrivateKey)keyObject_).getExponent1();
        if (!exponent1.isPresent()) {
            throw new UnsupportedOperationException("Prime Exponent P not present.");
        }
        if (exponent1.isSensitive()) {
            throw new UnsupportedOperationException("Prime Exponent P value is sensitive.");
        }
        byte[] value = exponent1.getByteArrayValue();
        // treat the bytes as unsigned to get a positive integer
        return new BigInteger(1, value);
    }

    /**
     * Maps the PKCS#11 exponent2 attribute, d mod (q-1), to the CRT exponent for q.
     */
    public BigInteger getPrimeExponentQ() {
        ByteArrayAttribute exponent2 = ((RSAPrivateKey)keyObject_).getExponent2();
        if (!exponent2.isPresent()) {
            throw new UnsupportedOperationException("Prime Exponent Q not present.");
        }
        if (exponent2.isSensitive()) {
            throw new UnsupportedOperationException("Prime Exponent Q value is sensitive.");
        }
        byte[] value = exponent2.getByteArrayValue();
        // treat the bytes as unsigned to get a positive integer
        return new BigInteger(1, value);
    }

    /**
     * Maps the PKCS#11 coefficient attribute, the inverse of q mod p, to the CRT coefficient.
     */
    public BigInteger getCrtCoefficient() {
        ByteArrayAttribute coefficient = ((RSAPrivateKey)keyObject_).getCoefficient();
        if (!coefficient.isPresent()) {
            throw new UnsupportedOperationException("CRT Coefficient not present.");
        }
        if (coefficient.isSensitive()) {
            throw new UnsupportedOperationException("CRT Coefficient value is sensitive.");
        }
        byte[] value = coefficient.getByteArrayValue();
        // treat the bytes as unsigned to get a positive integer
        return new BigInteger(1, value);
    }

    // from interface java.security.interfaces.RSAPrivateKey
    public BigInteger getPrivateExponent() {
        // When the token marks the private exponent sensitive, callers cannot get d through this
        // key and receive UnsupportedOperationException instead.
        ByteArrayAttribute privateExponent = ((RSAPrivateKey)keyObject_).getPrivateExponent();
        if (!privateExponent.isPresent()) {
            throw new UnsupportedOperationException("Private Exponent not present.");
        }
        if (privateExponent.isSensitive()) {
            throw new UnsupportedOperationException("Private Exponent value is sensitive.");
        }
        byte[] value = privateExponent.getByteArrayValue();
        // treat the bytes as unsigned to get a positive integer
        return new BigInteger(1, value);
    }

    public BigInteger getModulus() {
        // The modulus follows the same presence and sensitivity checks, so even this normally
        // public value can be refused.
        ByteArrayAttribute modulus = ((RSAPrivateKey)keyObject_).getModulus();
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
     * Makes a new adapter on each call. getEncoded stores the first one in keyFactory_, so after
     * that this runs again only while the field is still null. The provider comes from the token
     * manager, and the algorithm name is RSA.
     */
    protected KeyFactory getKeyFactory() {
        return new KeyFactoryAdapter(new RsaKeyFactory(), tokenManager_.getProvider(), getAlgorithm());
    }
}
