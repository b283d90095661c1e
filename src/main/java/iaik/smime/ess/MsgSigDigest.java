package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.NoSuchAlgorithmException;

/**
 * This class represents the ASN.1 MsgSigDigest type, which holds the digest
 * over the signed attributes of a SignerInfo.
 * <p>
 * 
 * ASN1-definition:<br>
 * 
 * <pre>
 *     MsgSigDigest ::= OCTET STRING
 * </pre>
 */
public class MsgSigDigest extends ESSAttributeValue {

  private static boolean debugMode = DebugCMS.getDebugMode() && iaik.smime.ess.MsgSigDigest.debugMode;
  
  /**
   * The object id of MsgSigDigest.
   */
  public final static ObjectID oid = ObjectID.msgSigDigest;
  static {
    // register MsgSigDigest as Attribute of type
    // id-aa-msgSigDigest
    Attribute.register(oid, MsgSigDigest.class);
  }

  /**
   * The digest.
   */
  private byte[] digest;

  /**
   * Creates an empty instance of a MsgSigDigest.
   */
  public MsgSigDigest() {
  }

  /**
   * Creates a MsgSigDigest from the ASN1 encoding parsed.
   * 
   * @param obj
   *             The MsgSigDigest representation.
   */
  public MsgSigDigest(ASN1Object obj) {
    this();
    decode(obj);
  }

  /**
   * Creates a MsgSigDigest from the signed attributes of the given SignerInfo.
   * This version uses the default SecurityProvider for hash calculation.
   * 
   * @param signerInfo
   *             The SignerInfo to extract the signed attributes.
   * 
   * @exception ESSException
   *                If hash could not be obtained.
   */
  public MsgSigDigest(SignerInfo signerInfo) throws ESSException {
    this(signerInfo, null);
  }

  /**
   * Creates a MsgSigDigest from the signed attributes of the given SignerInfo,
   * calculating the hash using the given security provider.
   * 
   * @param signerInfo
   *             The SignerInfo to extract the signed attributes.
   * @param provider
   *             The security provider for hash calculation; if null, the
   *             default provider is used.
   * 
   * @exception ESSException
   *                If hash could not be obtained.
   */
  public MsgSigDigest(SignerInfo signerInfo, SecurityProvider provider) throws ESSException {
    this();

    if (provider == null) {
      // A null provider falls back to the default SecurityProvider.
      provider = SecurityProvider.getSecurityProvider();
    }

    // check signed attributes
    Attribute[] signedAttributes = signerInfo.getSignedAttributes();
    // Without signed attributes there is nothing to digest, so construction fails instead of
    // leaving digest null.
    if (signedAttributes == null || signedAttributes.length == 0) {
      throw new ESSException("Cannot create MsgSigDigest from SignerInfo. " +
          "No signed attributes included!");
    }

    // get digest algorithm
    AlgorithmID digestAlg = signerInfo.getDigestAlgorithm();
    try {
      // get the digest of the signed attributes
      byte[] signedAttrsEncoded = DerCoder.encode(ASN.createSetOf(signedAttributes));
      // The hash uses the SignerInfo's own digest algorithm. It is taken over the DER encoding of
      // the signed attributes as a SET OF, not over the message content.
      this.digest = provider.getHash(digestAlg, signedAttrsEncoded);
    }
    catch (NoSuchAlgorithmException e) {
      // An unsupported digest algorithm is reported with the algorithm's name in the message.
      throw new ESSException("Cannot calculate hash over signed attributes. "
          + "Digest algorithm " + digestAlg.getAlgorithm().getName() + "not supported!");
    }
    catch (CodingException e) {
      throw new ESSException("Error encoding signed attributes: " + e.getMessage());
    }
  }

  /**
   * Creates a MsgSigDigest with the given digest.
   * 
   * @param digest 
   *            Digest over the single signerInfos signed attributes.
   */
  public MsgSigDigest(byte[] digest) {
    this();
    // The array is kept by reference, not copied, and getDigest returns that same array.
    this.digest = digest;
  }

  /**
   * Decodes the given MsgSigDigest instance.
   * 
   * @param obj
   *             The MsgSigDigest octet string.
   */
  public void decode(ASN1Object obj) {
    // The content of the OCTET STRING becomes the digest as is.
    digest = (byte[]) obj.getValue();
  }

  /**
   * Tests whether this MsgSigDigest is equal to the given object.
   * 
   * @param obj 
   *            The object to which this MsgSigDigest is compared.
   * 
   * @return True, if the given object is an instance of MsgSigDigest and
   *         contains the same values as this MsgSigDigest. False, otherwise.
   */
  public boolean equals(Object obj) {
    boolean equal = false;

    if (this == obj) {
      equal = true;
    }
    else if (obj instanceof MsgSigDigest) {
      MsgSigDigest msgSigDigest = (MsgSigDigest) obj;

      // compare digests if available
      if (digest != null && msgSigDigest.digest != null) {
        // Digests are compared byte by byte. Two null digests are equal; one null and one set are
        // not.
        equal = CryptoUtils.equalsBlock(digest, msgSigDigest.digest);
      }
      else if (digest == null && msgSigDigest.digest == null) {
        equal = true;
      }
    }
    return equal;
  }

  /**
   * Returns the attribute type id of this ESSAttributeValue. Therefore
   * MsgSigDigest returns the object id <tt>ObjectID.msgSigDigest</tt>
   * 
   * @return The object id: msgSigDigest
   */
  public ObjectID getAttributeType() {

    return MsgSigDigest.oid;
  }

  /**
   * Gets the digest.
   * 
   * @return The digest.
   */
  public byte[] getDigest() {
    return digest;
  }

  /**
   * Gets a hash code value for this MsgSigDigest.
   * 
   * @return A hash code value for this object.
   */
  public int hashCode() {
    // The hash is taken over the digest bytes, so equal digests give equal hash codes.
    return Util.calculateHashCode(digest);
  }

  /**
   * Returns the ASN1 object of this MsgSigDigest.
   * 
   * @return The ASN1 object of this MsgSigDigest.
   */
  public ASN1Object toASN1Object() {
    return new OCTET_STRING(digest);
  }

  /**
   * Returns a string representation of this MsgSigDigest.
   * 
   * @return A string representation of this MsgSigDigest.
   */
  public String toString() {
    return new StringBuffer().append(Util.toString(digest)).toString();
  }
}
