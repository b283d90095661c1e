package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

/**
 * This class offers a default implementation of {@link KeyAttribute KeyAttribute}
 * for {@link KeyAttribute KeyAttribute} types that are not supported out of the box.
 *
 */
public class UnknownKeyAttribute extends KeyAttribute
{

  /**
   * The object identifier
   */
  private ObjectID keyAttributeID;

  /**
   * The data object
   */
  private ASN1Object value;


  /**
   * Creates a new instance from the object identifier
   *
   * @param keyAttributeID The ObjectID
   */
  public UnknownKeyAttribute(ObjectID keyAttributeID)
  {
    this.keyAttributeID = keyAttributeID;
  }

  public void decode(ASN1Object keyAttribute)
  {
    // simply store the ASN1 object
    this.value = keyAttribute;
  }

  /**
   * Returns false even when other is this same instance, so an instance never matches itself in
   * equals-based lookups, while hashCode still follows the object identifier.
   */
  public boolean equals(Object other)
  {
    // an unknown attribute is never equal to anything else
    return false;
  }

  public ObjectID getKeyAttributeID()
  {
    return this.keyAttributeID;
  }

  /**
   * Returns the object identifier of this attribute as string.
   *
   * @return The object identifier
   */
  public String getName()
  {
    return(this.keyAttributeID.getID());
  }

  public int hashCode()
  {
    return this.keyAttributeID.hashCode();
  }

  public ASN1Object toASN1Object()
  {
    // Null until decode has been called.
    return value;
  }

  public String toString()
  {
     StringBuffer buffer = new StringBuffer();
     buffer.append("Unknown key attribute:\n");
     // value is set only by decode; before that this line throws a NullPointerException.
     buffer.append(this.value.toString());
     buffer.append("\n");

     return(buffer.toString());
  }

}
