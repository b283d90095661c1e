package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.RC2Parameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.RC2ParameterSpec;

/**
 * RC2 MAC.
 * 
 */
public class Rc2Mac extends PKCS11Mac {

  /**
   * The algorithm name of this MAC.
   */
  protected static String MAC_ALGORITHM_NAME = "MacRC2";

  /**
   * Flag indicating whether the parameter spec changed since the last operation or not.
   */
  protected boolean rc2ParameterSpecChanged_;

  /**
   * The <b>RC2ParameterSpec</b> object to use.
   */
  protected RC2ParameterSpec rc2ParameterSpec_;

  /**
   * The <b>Mechanism</b> object to use for MAC calculations.
   */
  protected Mechanism mechanism_;

  /**
   * Return the array of used mechanisms.
   * 
   * @return The array of used mechanisms.
   */
  public Mechanism[] getUsedMechanisms() {
    // Uses the constant directly instead of going through getMechanism, which returns null before
    // the first token init.
    if (usedMechanisms_ == null) {
      usedMechanisms_ = new Mechanism[] { Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RC2_MAC) };
    }
    return usedMechanisms_;
  }

  /**
   * Return the algorithm name as specified by the JCA.
   * 
   * @return The algorithm name.
   */
  protected String getAlgorithmName() {
    return MAC_ALGORITHM_NAME;
  }

  /**
   * Get the length of the MAC in bytes.
   * 
   * @return The length of the MAC in bytes.
   */
  protected int pkcs11GetMacLength() {
    // Four bytes is half the 8-byte RC2 block. This value applies to token keys only; delegated
    // keys report the delegate's own length.
    return 4;
  }
  
  /**
   * Initialize the MAC.
   * 
   * @param key
   *        The PKCS#11 key object of class <b>iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey</b>. All other objects will result in an exception.
   * @param params
   *        The parameters for this MAC. Must be an instance of <b>RC2ParameterSpec</b>.
   * @exception InvalidKeyException
   *            If the <tt>key</tt> is not an instance of <b>IAIKPKCS11SecretKey</b> or if the key object in <b>IAIKPKCS11SecretKey</b> does
   *            not match the type of this MAC.
   * @exception InvalidAlgorithmParameterException
   *            If the parameter set is no instance of <b>RC2ParameterSpec</b>.
   */
  protected void pkcs11Init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
    // A null or foreign spec is rejected before any field changes, so a failed init leaves the
    // previous spec in place.
    if (!(params instanceof RC2ParameterSpec)) {
      throw new InvalidAlgorithmParameterException("key must be of type javax.crypto.spec.RC2ParameterSpec!");
    }
    
    rc2ParameterSpec_ = (RC2ParameterSpec) params;
    // Marks the cached mechanism as stale, so the next sign start builds one carrying the new
    // effective key bits.
    rc2ParameterSpecChanged_ = true;

    super.pkcs11Init(key, params);
  }

  /**
   * Get the <b>iaik.pkcs.pkcs11.Mechanism</b> object to be used by this MAC.
   * 
   * @return The <b>iaik.pkcs.pkcs11.Mechanism</b> object.
   */
  protected Mechanism getMechanism() {
    // A new mechanism is built only after an init changed the spec; later operations reuse the
    // cached one. Example: 64 effective bits gives RC2Parameters(64).
    if (rc2ParameterSpecChanged_) {
      Mechanism result = (Mechanism) Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_RC2_MAC).clone();
      if (rc2ParameterSpec_ != null) {
        int numberOfEffectiveBits = rc2ParameterSpec_.getEffectiveKeyBits();
        result.setParameters(new RC2Parameters(numberOfEffectiveBits));
        rc2ParameterSpecChanged_ = false;
      }
      mechanism_ = result;
    }
    return mechanism_;
  }
}
