package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.io.OutputStream;

/**
 * Listener which is notified before and after the signature of a SignedDataStream is computed.
 * Subclasses implement beforeComputeSignature and afterComputeSignature.
 */
abstract public class SDSEncodeListener
{

  /**
   * Hook run after the signature of the SignedDataStream is computed; it may throw CMSException.
   */
  protected abstract void afterComputeSignature(SignedDataStream signedDataStream_)
    throws CMSException;

  protected abstract void beforeComputeSignature(SignedDataStream signedDataStream_)
    throws CMSException;

  /*********************************************************
   * CLASS INSTANCE METHODS *
   *********************************************************/

  /**
   * Get the digest algorithms used in the content.
   * 
   * @return The digest algorithms used to compute the digest of the content. The returned array is a
   *         reference to the internal array and should NOT be changed. Returns null if not set.
   */
  public AlgorithmID[] getDigestAlgorithms()
  {
    // Returns the stored array itself, so changes by the caller also affect this listener.
    return digestAlgorithms_;
  }

  /**
   * Get the OutputStream of the content.
   * 
   * @return The OutputStream of the content, or null if not set.
   */
  public OutputStream getOutputStream()
  {
    return outputStream_;
  }

  /**
   * Get the report object.
   * 
   * @return The report object.
   */
  public Object getReport()
  {
    return report_;
  }

  /**
   * Set the digest algorithms used in the content.
   * 
   * @param digestAlgorithms The digest algorithms used to compute the digest of the content.
   */
  public void setDigestAlgorithms(AlgorithmID[] digestAlgorithms)
  {
    // Stores the array reference without copying it.
    digestAlgorithms_ = digestAlgorithms;
  }

  /**
   * Set the OutputStream of the content.
   * 
   * @param outputStream The OutputStream of the content.
   */
  public void setOutputStream(OutputStream outputStream)
  {
    outputStream_ = outputStream;
  }

  /**
   * No setter exists here; subclasses assign the report themselves.
   */
  protected Object report_;

  protected OutputStream outputStream_;

  protected AlgorithmID[] digestAlgorithms_;

}
