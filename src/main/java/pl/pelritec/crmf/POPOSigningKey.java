package pl.pelritec.crmf;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;

    /**
     * The POPOSigningKey structure:
     * 
     * <pre>
     * POPOSigningKey ::= SEQUENCE {
     *                            poposkInput         [0] POPOSigningKeyInput OPTIONAL,
     *                            algorithmIdentifier     AlgorithmIdentifier,
     *                            signature               BIT STRING }
     * 
     * </pre>
     */
    public class POPOSigningKey implements ASN1Type {

        private POPOSigningKeyInput poposkInput;

        private AlgorithmID algorithmIdentifier;

        private BIT_STRING signature;

        /**
         * Constructor of POPOSigningKey class.
         */
        public POPOSigningKey() {
        }

        /**
         * Constructor of POPOSigningKey class.
         * 
         * @param algorithmIdentifier algorithm used for the signature
         * @param signature signature value
         */
        public POPOSigningKey(AlgorithmID algorithmIdentifier, BIT_STRING signature) {

            this.algorithmIdentifier = algorithmIdentifier;
            this.signature = signature;
        }

        /**
         * Decodes instance of this class from <code>ASN1Object</code>
         * 
         * @param der - encoded <code>ASN1Object</code>
         * @throws CodingException - when error occurs
         */
        public POPOSigningKey(ASN1Object der) throws CodingException {
            decode(der);
        }

        /**
         * sets poposkInput
         * 
         * @param _poposkInput
         */
        public void setPOPOSkInput(POPOSigningKeyInput _poposkInput) {
            poposkInput = _poposkInput;
        }

        /**
         * returns poposkInput
         * 
         * @return poposkInput
         */
        public POPOSigningKeyInput getPOPOSkInput() {
            return poposkInput;
        }

        /**
         * sets algorithmIdentifier
         * 
         * @param _algorithmIdentifier
         */
        public void setAlgorithmIdentifier(AlgorithmID _algorithmIdentifier) {
            algorithmIdentifier = _algorithmIdentifier;
        }

        /**
         * returns algorithmIdentifier
         * 
         * @return algorithmIdentifier
         */
        public AlgorithmID getAlgorithmIdentifier() {
            return algorithmIdentifier;
        }

        /**
         * sets signature for this instance
         * 
         * @param postSigBytes - signed content
         * @param key - private key that is used to sign content during this operation
         * @throws CodingException - if any of the algorithms used during this operation are invalid
         */
        public void setSignature(byte[] postSigBytes, PrivateKey key) throws CodingException {
            // The algorithm is chosen from the key's own algorithm name, compared with the RSA
            // name ignoring case.
            AlgorithmID alg;

            // RSA keys sign with SHA256/RSA, any other key with DSA/SHA1
            if (key.getAlgorithm().equalsIgnoreCase(AlgorithmID.rsa.getName())) {
                alg = AlgorithmID.sha256WithRSAEncryption;
            } else {
                // Every non-RSA key gets DSA with SHA-1. A key DSA cannot use ends up as "Invalid
                // key for signing."
                alg = AlgorithmID.dsa_With_SHA1;
            }
            // The identifier is stored before signing. If signing then fails, the new algorithm
            // sits beside the previous signature value.
            setAlgorithmIdentifier(alg);
            try {
                Signature sig = alg.getSignatureInstance();

                sig.initSign(key);
                sig.update(postSigBytes);
                byte[] outArr = sig.sign();
                // The raw signature bytes become the whole BIT STRING content.
                signature = new BIT_STRING(outArr);
            } catch (NoSuchAlgorithmException nsae) {
                // Only a fixed message survives; the original exception is not attached.
                throw new CodingException("Unknow algorithm for signing.");
            } catch (InvalidKeyException ike) {
                throw new CodingException("Invalid key for signing.");
            } catch (SignatureException se) {
                throw new CodingException("Signature object is not initialized properly.");
            }

        }

        /**
         * This method is used for verification of signature for raw data with given certificate
         * 
         * @param toBeVerified - raw data that is to be verified
         * @param certificate - certificate that is used to verify signature
         * @return boolean value if signature with given certificate is valid upon given content or not
         * @throws CodingException - if problems occurs during verification with given algorithm or certificate
         */
        public boolean verify(byte[] toBeVerified, Certificate certificate) throws CodingException {
            return verify(toBeVerified, certificate.getPublicKey());
        }

        /**
         * This method is used for verification of signature for raw data with given public key
         * 
         * @param toBeVerified - raw data that is to be verified
         * @param publicKey - public key that is used for verification
         * @return boolean value if signature is valid with given public key upon given content or not
         * @throws CodingException - if problems occurs during verification with given algorithm
         */
        public boolean verify(byte[] toBeVerified, PublicKey publicKey) throws CodingException {
            try {
                // algorithmIdentifier and signature must already be set, by decoding or by
                // setSignature, or this throws NullPointerException.
                Signature sig = algorithmIdentifier.getSignatureInstance();

                sig.initVerify(publicKey);
                sig.update(toBeVerified);
                // A mismatch returns false. Signature bytes that cannot be parsed raise
                // SignatureException, reported as a CodingException.
                boolean ret = sig.verify((byte[]) signature.getValue());
                return ret;
            } catch (NoSuchAlgorithmException nsae) {
                throw new CodingException("Unknow algorithm for signing.");
            } catch (InvalidKeyException ike) {
                throw new CodingException("Invalid key for signing.");
            } catch (SignatureException se) {
                throw new CodingException("Signature object is not initialized properly.");
            }
        }

        /**
         * Method sets the signature on CertRequest.
         * 
         * @param certRequest Certificate request which is to be signed
         * @param key Private key used to sign certificate request
         * @throws CodingException Thrown when CertRequest encoding fails
         */
        public void setSignatureOnCertRequest(CertRequest certRequest, PrivateKey key) throws CodingException {

            // Cleared so that the encoded structure matches what was signed: the signature covers
            // the CertRequest DER itself, not a poposkInput.
            poposkInput = null;

            // The request is encoded again here. Verification re-encodes it the same way, so both
            // sides must yield identical bytes or the check fails.
            ASN1 tbsCertReq = new ASN1(certRequest.toASN1Object());

            setSignature(tbsCertReq.toByteArray(), key);
        }

        /**
         * This method performs validation of signature on a CertRequest.
         * 
         * @param certRequest structure to be validated
         * @param key public key that is used to validate CertRequest
         * @return true if succesfull
         * @throws CodingException exception
         */
        public boolean validSignatureOnCertRequest(CertRequest certRequest, PublicKey key) throws CodingException {

            // Must encode exactly as setSignatureOnCertRequest does, or a valid signature verifies
            // as false.
            ASN1 asn1TbsCertReq = new ASN1(certRequest.toASN1Object());

            boolean verify = verify(asn1TbsCertReq.toByteArray(), key);

            return verify;
        }

        /**
         * Method verifies signature on CertRequest with public key in certificate given in parameter.
         * 
         * @param certRequest signed object
         * @param certificate certificate which contains public key that is used to validate CertRequest
         * @return true if succesfull
         * @throws CodingException exception
         */
        public boolean validSignatureOnCertRequest(CertRequest certRequest, Certificate certificate) throws CodingException {
            return validSignatureOnCertRequest(certRequest, certificate.getPublicKey());
        }

        /**
         * Returns signature
         * 
         * @return signature
         */
        public BIT_STRING getSignature() {
            return signature;
        }

        /*
         * (non-Javadoc)
         * 
         * @see iaik.asn1.ASN1Type#toASN1Object()
         */
        public ASN1Object toASN1Object() throws CodingException {

            SEQUENCE result = new SEQUENCE();

            // The implicit [0] here must match the forced SEQUENCE in decode.
            if (poposkInput != null) result.addComponent(new CON_SPEC(0, poposkInput.toASN1Object(), true));

            // Both algorithmIdentifier and signature must be set before encoding; a null either
            // way throws NullPointerException.
            result.addComponent(algorithmIdentifier.toASN1Object());
            result.addComponent(signature);

            return result;
        }

        /*
         * (non-Javadoc)
         * 
         * @see iaik.asn1.ASN1Type#decode(iaik.asn1.ASN1Object)
         */
        public void decode(ASN1Object asn) throws CodingException {

            // Tracks position because the optional [0] shifts the rest. With poposkInput present,
            // the algorithm and signature sit at indexes 1 and 2; without it, at 0 and 1.
            int i = 0;

            if (asn.getComponentAt(i) instanceof CON_SPEC) {
                CON_SPEC with = (CON_SPEC) asn.getComponentAt(i);

                // Only a [0] is taken as poposkInput. Any other CON_SPEC stays at index 0 and is
                // passed to AlgorithmID.
                if (with.getAsnType().getTag() == 0) {
                    // poposkInput is encoded with implicit tagging in toASN1Object, so its
                    // SEQUENCE type has to be forced back before reading.
                    with.forceImplicitlyTagged(ASN.SEQUENCE);
                    poposkInput = new POPOSigningKeyInput((ASN1Object) with.getValue());
                    i++;
                }
            }

            algorithmIdentifier = new AlgorithmID(asn.getComponentAt(i));
            i++;

            // A non-BIT STRING here fails the cast with ClassCastException.
            signature = (BIT_STRING) asn.getComponentAt(i);
        }

        public String toString() {

            StringBuffer poposkInputBuff = new StringBuffer("\npoposkInput: ");
            if (poposkInput != null) poposkInputBuff.append(poposkInput.toString());

            StringBuffer algorithmIdentifierBuff = new StringBuffer("\nalgorithmIdentifier: ");
            // toString needs algorithmIdentifier and signature set, or it throws
            // NullPointerException.
            algorithmIdentifierBuff.append(algorithmIdentifier.toString());

            StringBuffer signatureBuff = new StringBuffer("\nsignature: ");
            byte[] omitAsn1 = (byte[]) signature.getValue();

            String str = String.valueOf(omitAsn1.length) + " bytes=" + Util.toString(omitAsn1);
            signatureBuff.append(str);

            String result = poposkInputBuff.toString() + algorithmIdentifierBuff.toString() + signatureBuff.toString();

            return result;
        }
    }
