/*
 * Extends the base CMS provider with elliptic-curve key agreement, handling EC keys itself and
 * passing other cases to the superclass. For the two single-pass ECDH schemes with SHA-1 KDF,
 * createSharedKeyEncryptionKey runs a KeyAgreement on the ECC provider. It builds a DER SharedInfo
 * with createSharedInfo and feeds the shared secret and SharedInfo to deriveKeyMaterial, whose
 * counter incrementCounter advances. The originator public key methods convert between ECPublicKey
 * and EcPublicKeyInfo, and generateKeyAgreementKeyPair makes an ephemeral pair on the recipient's
 * domain parameters.
 */
package iaik.cms.ecc;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSAlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.IaikProvider;
import iaik.security.ecc.ECCException;
import iaik.security.ecc.ecdsa.ECDSAKeyPairGeneratorImpl;
import iaik.security.ecc.ecdsa.ECDSAParameter;
import iaik.security.ecc.ecdsa.ECPrivateKey;
import iaik.security.ecc.ecdsa.ECPublicKey;
import iaik.security.ecc.interfaces.ECDSAParams;
import iaik.security.ecc.math.ecgroup.ECPoint;
import iaik.security.ecc.provider.ECCProvider;
import iaik.security.digest.SHA;
import iaik.utils.CriticalObject;
import iaik.utils.CryptoUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

public class IaikEccProvider extends IaikProvider {
    private static final String eccProviderName = "";

    public IaikEccProvider() {
        // Registers the ECC provider only if none is found under the name, then checks again. If
        // it is still absent, the constructor fails instead of returning an instance.
        if (Security.getProvider(eccProviderName) == null) {
            ECCProvider.addAsProvider();
        }
        if (Security.getProvider(eccProviderName) == null) {
            System.err.println("Could not add ECC provider! IAIK-ECC crypto provider not installed!");
            throw new RuntimeException("Could not add ECC provider! IAIK-ECC crypto provider not installed!");
        }
    }

    // Increments the big-endian counter stored in counter[offset..offset+length) with carry.
    private static void incrementCounter(byte[] counter, int offset, int length) {
        // Adds one to the last byte and carries leftward while a byte wraps from 0xFF to 0. For
        // example, 00 00 00 FF becomes 00 00 01 00, and all-0xFF bytes wrap to all zeros.
        for (int pos = offset + length - 1; pos >= offset && ++counter[pos] == 0; pos--) {
        }
    }

    // Encodes keyInfo, the optional entityUInfo [0] and suppPubInfo [2] as a DER SEQUENCE.
    private static byte[] createSharedInfo(AlgorithmID algorithmID, byte[] ukm, int kekLength) {
        if (algorithmID == null) {
            throw new NullPointerException("Cannot create SharedInfo. Key encryption algorithm must not be null.");
        } else if (kekLength >= 0) {
            SEQUENCE sequence = new SEQUENCE();
            ASN1Object parameter = algorithmID.getParameter();
            // A parameter that is already ASN.1 NULL is kept. Any other parameter, or none, is
            // cleared on a clone, so the caller's AlgorithmID is not modified.
            if (parameter == null || !parameter.isA(ASN.NULL)) {
                algorithmID = (AlgorithmID) algorithmID.clone();
                algorithmID.setParameter(null);
            }
            sequence.addComponent(algorithmID.toASN1Object());
            if (ukm != null) {
                sequence.addComponent(new CON_SPEC(0, new OCTET_STRING(ukm)));
            }
            // kekLength goes into suppPubInfo as a 4-byte value. When it comes from
            // createSharedKeyEncryptionKey it is in bits, e.g. 128 for a 16-byte key.
            byte[] lengthBytes = new byte[4];
            CryptoUtils.spreadIntsToBytes(new int[]{kekLength}, 0, lengthBytes, 0, 1);
            sequence.addComponent(new CON_SPEC(2, new OCTET_STRING(lengthBytes)));
            return DerCoder.encode(sequence);
        } else {
            throw new IllegalArgumentException("Cannot create SharedInfo. Kek length must not be negative.");
        }
    }

    // SHA-1 based key derivation over Z || counter || SharedInfo.
    private static byte[] deriveKeyMaterial(byte[] sharedSecret, int keyDataLength, byte[] sharedInfo) {
        if (sharedSecret == null) {
            throw new NullPointerException("Shared secret (Z) must not be null.");
        } else if (keyDataLength >= 0) {
            int length = sharedSecret.length;
            int sharedInfoLength = sharedInfo == null ? 0 : sharedInfo.length;
            // Counts the 20-byte SHA-1 outputs needed, rounded up. For example, 16 bytes gives
            // 35/20 = 1 block, 24 gives 43/20 = 2 blocks (40 bytes, of which the first 24 are
            // kept), and 0 gives no blocks and an empty result.
            int blocks = ((20 + keyDataLength) - 1) / 20;
            byte[] output = new byte[(blocks * 20)];
            // Lays out input as Z, then a 4-byte counter, then SharedInfo. A new array is
            // zero-filled, so setting the counter's last byte starts it at 00 00 00 01.
            byte[] input = new byte[((sharedInfoLength + 4) + length)];
            System.arraycopy(sharedSecret, 0, input, 0, length);
            input[length + 3] = (byte) 1;
            if (sharedInfo != null) {
                System.arraycopy(sharedInfo, 0, input, length + 4, sharedInfo.length);
            }
            MessageDigest sha = new SHA();
            for (int block = 0; block < blocks; block++) {
                // digest(input) hashes the whole buffer and resets the digest. Each block
                // therefore hashes the same Z and SharedInfo with the next counter value.
                System.arraycopy(sha.digest(input), 0, output, block * 20, 20);
                incrementCounter(input, length, 4);
            }
            // Both work buffers hold secret-derived bytes and are passed to CriticalObject.destroy
            // once their contents are copied out.
            CriticalObject.destroy(input);
            byte[] keyData = new byte[keyDataLength];
            System.arraycopy(output, 0, keyData, 0, keyDataLength);
            CriticalObject.destroy(output);
            return keyData;
        } else {
            throw new IllegalArgumentException("Keydatalen must not be negative.");
        }
    }

    @Override
    public void checkDomainParameters(PrivateKey privateKey, PublicKey publicKey) throws InvalidParameterException {
        privateKey.getAlgorithm();
        // The check is done here only when both keys are IAIK EC keys. It fails only if both carry
        // parameters and they differ; a missing parameter on either side is accepted.
        if ((privateKey instanceof ECPrivateKey) && (publicKey instanceof ECPublicKey)) {
            ECDSAParameter privateParams = (ECDSAParameter) ((ECPrivateKey) privateKey).getParameter();
            ECDSAParameter publicParams = (ECDSAParameter) ((ECPublicKey) publicKey).getParameter();
            if (!(privateParams == null || publicParams == null)) {
                if (!privateParams.equals(publicParams)) {
                    throw new InvalidParameterException("Different domain parameters for ECDH!");
                }
                return;
            }
            return;
        }
        super.checkDomainParameters(privateKey, publicKey);
    }

    @Override
    public SecretKey createSharedKeyEncryptionKey(AlgorithmID algorithmID, PrivateKey privateKey, PublicKey publicKey, AlgorithmID keyEncryptionAlgorithm, int kekLength, byte[] ukm, String keyAlgorithm) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
        SecretKey secretKey;
        PublicKey publicKey2;
        if (algorithmID.equals(CMSAlgorithmID.dhSinglePass_stdDH_sha1kdf_scheme) || algorithmID.equals(CMSAlgorithmID.dhSinglePass_cofactorDH_sha1kdf_scheme)) {
            KeyAgreement keyAgreementInstance = algorithmID.getKeyAgreementInstance(eccProviderName);
            keyAgreementInstance.init(privateKey);
            // An EcPublicKeyInfo carries only the encoded point, so it is rebuilt as an
            // ECPublicKey on the curve of the private key's parameters. This needs an ECPrivateKey
            // with parameters, and decoding failures surface as InvalidKeyException.
            if (publicKey instanceof EcPublicKeyInfo) {
                if (privateKey instanceof ECPrivateKey) {
                    try {
                        ECDSAParams params = ((ECPrivateKey) privateKey).getParameter();
                        if (params != null) {
                            publicKey2 = new ECPublicKey(params, new ECPoint(((EcPublicKeyInfo) publicKey).getPublicKey(), params.getG().getCurve()));
                        } else {
                            throw new InvalidKeyException("Missing parameters in Private!");
                        }
                    } catch (ECCException e) {
                        throw new InvalidKeyException(e.toString());
                    }
                } else {
                    throw new InvalidKeyException("Private key not an ECPrivateKey!");
                }
            } else {
                publicKey2 = publicKey;
            }
            // A single phase with lastPhase true completes the two-party agreement, and
            // generateSecret then yields the shared secret Z.
            keyAgreementInstance.doPhase(publicKey2, true);
            byte[] sharedSecret = keyAgreementInstance.generateSecret();
            byte[] sharedInfo = createSharedInfo(keyEncryptionAlgorithm, ukm, kekLength);
            // kekLength is in bits while deriveKeyMaterial takes bytes, so 128 gives 16 bytes.
            // SharedInfo is built first because the KDF hashes it.
            byte[] keyMaterial = deriveKeyMaterial(sharedSecret, kekLength / 8, sharedInfo);
            secretKey = null;
            // The plain SecretKeySpec is the fallback: if the factory rejects the spec, it is
            // returned unchanged. A missing factory algorithm propagates as
            // NoSuchAlgorithmException.
            try {
                SecretKeySpec secretKeySpec = new SecretKeySpec(keyMaterial, keyAlgorithm);
                secretKey = secretKeySpec;
                secretKey = SecretKeyFactory.getInstance(keyAlgorithm).generateSecret(secretKeySpec);
            } catch (InvalidKeySpecException e) {
                // keep the plain key spec
            }
            return secretKey;
        } else {
            return super.createSharedKeyEncryptionKey(algorithmID, privateKey, publicKey, keyEncryptionAlgorithm, kekLength, ukm, keyAlgorithm);
        }
    }

    @Override
    public KeyPair generateKeyAgreementKeyPair(AlgorithmID algorithmID, PublicKey publicKey) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {
        if (publicKey instanceof ECPublicKey) {
            try {
                // Uses the recipient's domain parameters so both keys lie on the same curve. The
                // cast requires the provider to return its ECDSA generator implementation.
                ECDSAKeyPairGeneratorImpl keyPairGenerator = (ECDSAKeyPairGeneratorImpl) (Object) KeyPairGenerator.getInstance("", eccProviderName);
                keyPairGenerator.initialize(((ECPublicKey) publicKey).getParameter(), getSecureRandom());
                return keyPairGenerator.generateKeyPair();
            } catch (NoSuchProviderException e) {
                throw new NoSuchAlgorithmException("Cannot get ECDH KeyPairGenerator: No such provider: IAIK_ECC");
            }
        } else {
            return super.generateKeyAgreementKeyPair(algorithmID, publicKey);
        }
    }

    @Override
    public ASN1Object getASN1OriginatorPublicKey(PublicKey publicKey) throws CMSException {
        if (publicKey instanceof ECPublicKey) {
            // Sends an EC key as its public point W wrapped in EcPublicKeyInfo.
            return new EcPublicKeyInfo(((ECPublicKey) publicKey).getW()).toASN1Object();
        }
        return super.getASN1OriginatorPublicKey(publicKey);
    }

    @Override
    public PublicKey getOriginatorPublicKey(ASN1Object object) throws CMSException {
        try {
            // Tries EC parsing first; any Throwable from it, errors included, sends the object to
            // the superclass parser.
            return new EcPublicKeyInfo(object);
        } catch (Throwable e) {
            return super.getOriginatorPublicKey(object);
        }
    }
}
