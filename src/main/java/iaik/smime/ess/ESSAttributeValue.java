package iaik.smime.ess;

import iaik.asn1.structures.AttributeValue;

/**
 * Abstract base class for all enhanced security service attribute values.
 */
public abstract class ESSAttributeValue extends AttributeValue {
  
  /**
   * Compare with another object of the same class.
   * @param other the other object.
   * @return True, if other object is of same class and all attributes equal.
   */
  public abstract boolean equals(Object other);

  /**
   * Calculates the hash code of this object based on the attribute type object id.
   * @return the hash code of this object based on the attribute type object id.
   */
  public int hashCode() {
    // Every value of one attribute type gets the same hash. Subclasses override this to spread
    // values by their content.
    return getAttributeType().hashCode();
  }
}
