package iaik.cms;

import iaik.asn1.ASN1Type;

/**
 * The int constants are the values returned by getKeyIdType, and callers choose identifier kinds
 * by comparing against them.
 */
public interface KeyIdentifier extends ASN1Type
{
  /**
   * An IssuerAndSerialNumber type.
   */
  public static final int ISSUER_AND_SERIALNUMBER = 0;

  /**
   * A SubjectKeyIdentifier type.
   */
  public static final int SUBJECT_KEY_IDENTIFIER = 1;

  /**
   * A RecipientKeyIdentifier type.
   */
  public static final int RECIPIENT_KEY_IDENTIFIER = 2;

  /**
   * A KEKIdentifier type.
   */
  public static final int KEK_IDENTIFIER = 3;

  /**
   * An OriginatorPublicKey type.
   */
  public static final int ORIGINATOR_PUBLIC_KEY = 4;

  /**
   * Implementations must supply their own string form; the inherited Object version is not enough.
   */
  public abstract String toString();

  /**
   * Gets the name of the type of this KeyIdentifier.
   *
   * @return The name of the type of this KeyIdentifier.
   */
  public abstract String getKeyIdTypeName();

  /**
   * Gets the type of this KeyIdentifier.
   *
   * @return The type.
   */
  public abstract int getKeyIdType();

  /**
   * Tests for equality.
   *
   * @param obj The object to be tested for equality.
   * @return true if obj is equal to this object, otherwise false.
   */
  public abstract boolean equals(Object obj);

  /**
   * Gets a hash code for this object.
   *
   * @return A hash code value.
   */
  public abstract int hashCode();
}
