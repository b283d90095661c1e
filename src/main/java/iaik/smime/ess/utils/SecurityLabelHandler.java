package iaik.smime.ess.utils;

import iaik.cms.SignerInfo;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.SecurityLabelException;

/**
 * Handler an application hands in to decide on the ESSSecurityLabel of a
 * signed message before its content is released.
 */
public interface SecurityLabelHandler {

  /**
   * Processes the security label of a signed message.
   *
   * @param securityLabel the ESSSecurityLabel all signers carry, or null if there is none
   * @param signerInfos the SignerInfos of the message
   * @exception SecurityLabelException if the label is not accepted
   */
  public void processESSSecurityLabel(ESSSecurityLabel securityLabel, SignerInfo[] signerInfos)
    throws SecurityLabelException;

}
