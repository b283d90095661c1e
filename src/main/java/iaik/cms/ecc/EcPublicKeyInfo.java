/*
 * Holds an elliptic-curve public key as a PublicKeyInfo whose key bits are an OCTET_STRING. Built
 * from an ECPoint, it stores the point's ASN.1 form and an ecdsa algorithm ID with its parameter
 * cleared. Built from ASN.1, it leaves the structure to the superclass constructor, and decode
 * accepts raw key bytes only when the algorithm ID equals ecdsa. Both encode and getPublicKey
 * return the stored octet bytes.
 */
package iaik.cms.ecc;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.ecc.math.ecgroup.ECPoint;
import iaik.x509.PublicKeyInfo;

import java.security.InvalidKeyException;

class EcPublicKeyInfo extends PublicKeyInfo {
    private static final String algorithmName = "";
    private OCTET_STRING publicKeyBits;

    EcPublicKeyInfo(ASN1Object object) throws InvalidKeyException {
        super(object);
    }

    EcPublicKeyInfo(ECPoint point) {
        if (point != null) {
            this.publicKeyBits = point.toASN1Object();
            // Cloning before clearing the parameter leaves the shared AlgorithmID.ecdsa constant
            // unmodified.
            this.public_key_algorithm = (AlgorithmID) AlgorithmID.ecdsa.clone();
            this.public_key_algorithm.setParameter(null);
            // Called last, once both the key bits and the algorithm ID are in place.
            createPublicKeyInfo();
            return;
        }
        throw new NullPointerException("Public key (ECPoint) must not be null.");
    }

    @Override
    public void decode(byte[] encoded) throws InvalidKeyException {
        if (encoded == null) {
            throw new NullPointerException("Cannot decode null public key!");
        } else if (AlgorithmID.ecdsa.equals(this.public_key_algorithm)) {
            this.publicKeyBits = new OCTET_STRING(encoded);
        } else {
            throw new InvalidKeyException(algorithmName);
        }
    }

    @Override
    public byte[] encode() {
        return (byte[]) this.publicKeyBits.getValue();
    }

    @Override
    public String getAlgorithm() {
        return algorithmName;
    }

    public byte[] getPublicKey() {
        return (byte[]) this.publicKeyBits.getValue();
    }
}
