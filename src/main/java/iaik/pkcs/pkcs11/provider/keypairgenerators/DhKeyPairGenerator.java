/*
 * Builds PKCS#11 Diffie-Hellman key-pair templates from a JCE DHParameterSpec for the token-backed
 * generator in PKCS11KeyPairGenerator. When the generation spec carries a DHParameterSpec, the
 * private template gets the private value length and the public template gets the prime and base.
 * The caller's own templates are then merged in. Without such parameters, the caller's templates
 * pass through unchanged.
 */
package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.DHParameterSpec;

public class DhKeyPairGenerator extends PKCS11KeyPairGenerator {
  
  protected Mechanism getMechanism() {
    return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_DH_PKCS_KEY_PAIR_GEN);
  }
  
  protected String getAlgorithmName() {
    return "DH";
  }
  
  /**
   * Only a positive private-value length L leads to a new template. For example, L = 160 puts 160
   * into the value-bits attribute. L = 0 (no length given), or a missing DHParameterSpec, returns
   * the caller's private template as is, which may be null.
   */
  protected iaik.pkcs.pkcs11.objects.Object createPrivateKeyCreationTemplate(PKCS11KeyPairGenerationSpec spec) {
    AlgorithmParameterSpec parameterSpec = spec.getAlgorithmParameterSpec();
    if ((parameterSpec != null) && (parameterSpec instanceof DHParameterSpec)) {
      DHParameterSpec dhParameterSpec = (DHParameterSpec)parameterSpec;
      DHPrivateKey keyTemplate = new DHPrivateKey();
      int keyLength = dhParameterSpec.getL();
      if (keyLength > 0) {
        keyTemplate.getValueBits().setLongValue(new Long(keyLength));
        PrivateKey providedTemplate = spec.getPrivateKeyTemplate();
        GenericTemplate genericTemplate = new GenericTemplate();
        // The derived attribute is added first and the caller's template second; a null caller
        // template leaves only the derived attribute.
        genericTemplate.addAllPresentAttributes(keyTemplate);
        if (providedTemplate != null) {
          genericTemplate.addAllPresentAttributes(providedTemplate);
        }
        return genericTemplate;
      }
    }
    return spec.getPrivateKeyTemplate();
  }
  
  protected iaik.pkcs.pkcs11.objects.Object createPublicKeyCreationTemplate(PKCS11KeyPairGenerationSpec spec) {
    AlgorithmParameterSpec parameterSpec = spec.getAlgorithmParameterSpec();
    if ((parameterSpec != null) && (parameterSpec instanceof DHParameterSpec)) {
      DHParameterSpec dhParameterSpec = (DHParameterSpec)parameterSpec;
      DHPublicKey keyTemplate = new DHPublicKey();
      // The public template always receives p and g, each converted to a byte array for its
      // attribute, and is merged in the same order as the private one.
      byte[] prime = Util.unsignedBigIntergerToByteArray(dhParameterSpec.getP());
      byte[] base = Util.unsignedBigIntergerToByteArray(dhParameterSpec.getG());
      keyTemplate.getPrime().setByteArrayValue(prime);
      keyTemplate.getBase().setByteArrayValue(base);
      PublicKey providedTemplate = spec.getPublicKeyTemplate();
      GenericTemplate genericTemplate = new GenericTemplate();
      genericTemplate.addAllPresentAttributes(keyTemplate);
      if (providedTemplate != null) {
        genericTemplate.addAllPresentAttributes(providedTemplate);
      }
      return genericTemplate;
    }
    return spec.getPublicKeyTemplate();
  }
  
  /**
   * Only null or a DHParameterSpec passes; anything else fails initialize before it opens a
   * session.
   */
  protected void validateAlgorithmParameterSpec(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
    if ((spec != null) && (!(spec instanceof DHParameterSpec))) {
      throw new InvalidAlgorithmParameterException("This key-pair generator does not accept the given parameters. They " + "must be null or an isntance of DHParameterSpec, but they are " + spec);
    }
    
  }
}
