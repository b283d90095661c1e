/*
 * Supplies the DSA key-pair mechanism to PKCS11KeyPairGenerator. When the generation spec carries
 * a DSAParameterSpec, it fills the public-key template with that spec's prime, subprime and base
 * before merging the caller's public template. The private template is not extended here; the base
 * class passes the caller's private template through.
 */
package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.DSAPublicKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.PublicKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

public class DsaKeyPairGenerator extends PKCS11KeyPairGenerator {
  
  protected Mechanism getMechanism() {
    return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_DSA_KEY_PAIR_GEN);
  }
  
  protected String getAlgorithmName() {
    return "DSA";
  }
  
  /**
   * Without a DSAParameterSpec, the caller's public template is returned unchanged and may be
   * null. Otherwise p, q and g are each converted to a byte array and set on a fresh DSA
   * public-key template, and the caller's template is added after these derived attributes.
   */
  protected iaik.pkcs.pkcs11.objects.Object createPublicKeyCreationTemplate(PKCS11KeyPairGenerationSpec spec) {
    AlgorithmParameterSpec parameterSpec = spec.getAlgorithmParameterSpec();
    if ((parameterSpec != null) && (parameterSpec instanceof DSAParameterSpec)) {
      DSAParameterSpec dsaParameterSpec = (DSAParameterSpec)parameterSpec;
      DSAPublicKey keyTemplate = new DSAPublicKey();
      byte[] prime = Util.unsignedBigIntergerToByteArray(dsaParameterSpec.getP());
      byte[] subPrime = Util.unsignedBigIntergerToByteArray(dsaParameterSpec.getQ());
      byte[] base = Util.unsignedBigIntergerToByteArray(dsaParameterSpec.getG());
      keyTemplate.getPrime().setByteArrayValue(prime);
      keyTemplate.getSubprime().setByteArrayValue(subPrime);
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
   * Null is allowed so that a spec without domain parameters still works; any type other than
   * DSAParameterSpec makes initialize fail.
   */
  protected void validateAlgorithmParameterSpec(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
    if ((spec != null) && (!(spec instanceof DSAParameterSpec))) {
      throw new InvalidAlgorithmParameterException("This key-pair generator does not accept the given parameters. They " + "must be null or an isntance of DSAParameterSpec, but they are " + spec);
    }
  }
}
