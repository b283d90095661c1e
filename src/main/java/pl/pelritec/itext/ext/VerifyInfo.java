package pl.pelritec.itext.ext;

/**
 * Class containing signature verification info used as result set of the verify operation.
 */
public class VerifyInfo
{
  /** Digest. */
  public byte[] digest;
  
  /** Message digest. */
  public byte[] msgDigest;
  
  /** Signature verification status */
  public boolean verifyStatus;
  
  /** Hash algorithm */
  public String hashAlg; 
}
