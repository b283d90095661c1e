/*
 * Raw ECDSA over data buffered by the parent class: the token signs with CKM_ECDSA, and
 * SignatureUtil converts between the token's signature form and an ASN.1 encoding in both
 * directions.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;

import java.security.SignatureException;

public class EcdsaSignature extends PKCS11BufferingSignature {

    protected static String SIGNATURE_ALGORITHM_NAME = "RawECDSA";


    @Override
    protected String getAlgorithmName() {
      return SIGNATURE_ALGORITHM_NAME;
    }


    @Override
    protected Mechanism getMechanism() {
      return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_ECDSA);
    }


    /**
     * The token result is re-encoded with RStoASN1, so callers receive the ASN.1 form.
     */
    @Override
    protected byte[] pkcs11Sign() throws SignatureException {
      byte[] sig = super.pkcs11Sign();
      return SignatureUtil.RStoASN1(sig);
    }


    @Override
    protected boolean pkcs11Verify(byte[] signature) throws SignatureException {
      // Decoded with a 0 argument, unlike the 20 the DSA classes pass, before the token verifies
      // it.
      signature = SignatureUtil.ASN1toRS(signature, 0);
      return super.pkcs11Verify(signature);
    }

}
