/*
 * Supplies the X9.42 Diffie-Hellman key-pair mechanism to PKCS11KeyPairGenerator and reads its
 * domain parameters from a DSAParameterSpec. The prime, subprime and base go into an X9.42 DH
 * public-key template, and the caller's public template is merged after them. The private template
 * is passed through by the base class.
 */
package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.X942DHPublicKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

public class X942DhKeyPairGenerator extends PKCS11KeyPairGenerator {
  
  protected Mechanism getMechanism() {
    return Mechanism.get(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_X9_42_DH_KEY_PAIR_GEN);
  }
  
  protected String getAlgorithmName() {
    return "DH/X9.42";
  }
  
  /**
   * Without a DSAParameterSpec, the caller's public template is returned unchanged and may be
   * null. Otherwise p, q and g are each converted to a byte array and set on a fresh template. A
   * null caller template leaves only these three derived attributes.
   */
  protected iaik.pkcs.pkcs11.objects.Object createPublicKeyCreationTemplate(PKCS11KeyPairGenerationSpec spec) {
    AlgorithmParameterSpec parameterSpec = spec.getAlgorithmParameterSpec();
    if ((parameterSpec != null) && (parameterSpec instanceof DSAParameterSpec)) {
      DSAParameterSpec dsaParameterSpec = (DSAParameterSpec)parameterSpec;
      X942DHPublicKey keyTemplate = new X942DHPublicKey();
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
   * Only null or a DSAParameterSpec passes, matching the type the public template builder reads;
   * anything else fails initialize.
   */
  protected void validateAlgorithmParameterSpec(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
    if ((spec != null) && (!(spec instanceof DSAParameterSpec))) {
      throw new InvalidAlgorithmParameterException("This key-pair generator does not accept the given parameters. They " + "must be null or an isntance of DSAParameterSpec, but they are " + spec);
    }
  }
}
