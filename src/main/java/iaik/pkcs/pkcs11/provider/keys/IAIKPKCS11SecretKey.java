/*
 * Exposes a secret key stored on a PKCS#11 token as a javax.crypto.SecretKey whose encoding is the
 * raw bytes of its VALUE attribute.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.provider.TokenManager;

import javax.crypto.SecretKey;

public class IAIKPKCS11SecretKey extends IAIKPKCS11Key implements SecretKey {

    protected IAIKPKCS11SecretKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.SecretKey keyObject) {
        super(tokenManager, keyObject);
    }

    public static IAIKPKCS11SecretKey create(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.SecretKey keyObject) {
        return new IAIKPKCS11SecretKey(tokenManager, keyObject);
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        // Returns null rather than throwing in three cases: the VALUE attribute is missing from
        // the table, not present, or marked sensitive. Only a readable value comes back as its raw
        // bytes.
        ByteArrayAttribute value = (ByteArrayAttribute)((iaik.pkcs.pkcs11.objects.SecretKey)keyObject_).getAttributeTable().get(Attribute.VALUE);
        return (value == null) ? null : (!value.isPresent()) ? null : (value.isSensitive()) ? null : value.getByteArrayValue();
    }

}
