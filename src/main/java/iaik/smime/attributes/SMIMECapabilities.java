package iaik.smime.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;

import java.util.Vector;

/**
 * SMIME capabilities attribute.
 * 
 * @see SMIMECapability
 */

public class SMIMECapabilities extends AttributeValue {

  /**
   * Object identifier of the SMIME capabilities attribute.
   */
  public static final ObjectID oid = ObjectID.smimeCapabilities;

  /**
   * DebugMode of this class.
   */
  private static boolean debugMode = DebugCMS.getDebugMode()
      && SMIMECapabilities.debugMode;

  /**
   * AttributeClass used for registration at Attribute.
   */
  static Class attributeClass;

  /**
   * Class of the contained capabilities, cached for decoding.
   */
  static Class capabilityClass;

  /** The capabilities of this attribute. */
  private SMIMECapability[] capabilities;

  // static constructor block
  static {
    // attributeClass has no initializer, so the value assigned in this block survives the
    // initialization of the later static fields.
    if (SMIMECapabilities.attributeClass == null) {
      SMIMECapabilities.attributeClass = SMIMECapabilities
          .loadClass("iaik.smime.attributes.SMIMECapabilities");
    }
    // Registers this class for the smimeCapabilities OID, so Attribute can create it when parsing.
    Attribute.register(SMIMECapabilities.oid,
        SMIMECapabilities.attributeClass);
  }

  /**
   * Load a class dynamically.
   * 
   * @param className
   *            the name of the class to be loaded
   * 
   * @return the class being loaded
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      // Turns the checked exception into an Error, which a static initializer is allowed to throw.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /**
   * empty constructor
   */
  public SMIMECapabilities() {
    super();
  }

  /**
   * constructor used for decoding of this Attributes
   * 
   * @param asn
   *            ASN1Object containing the data of this attibute
   * @exception CodingException
   *                if DER encoding is violated
   */
  public SMIMECapabilities(ASN1Object asn) throws CodingException {
    this();
    decode(asn);
  }

  /**
   * constructor with given SMIMECapability[].
   * 
   * @param caps the capabilities as an array
   */
  public SMIMECapabilities(SMIMECapability[] caps) {
    this();
    // The array is stored as given and not copied, so later changes to it also change this
    // attribute and its encoding.
    capabilities = caps;
  }

  /**
   * decode
   * 
   * @param asn ASN1Object containing the data of this attribute
   * @exception CodingException if the ASN1Object cannot be parsed
   */
  public void decode(ASN1Object asn) throws CodingException {
    // The capability class is loaded on the first decode and reused by every later one.
    if (SMIMECapabilities.capabilityClass == null) {
      SMIMECapabilities.capabilityClass = SMIMECapabilities
          .loadClass("iaik.smime.attributes.SMIMECapability");
    }
    // Each sequence element becomes an instance of capabilityClass. The cast throws
    // ClassCastException if the returned array is not a SMIMECapability[].
    capabilities = (SMIMECapability[]) ASN.parseSequenceOf(asn,
        SMIMECapabilities.capabilityClass);
  }

  /**
   * getAttributeType
   * 
   * @return a ObjectID identifying the type of this Attribute
   */
  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * getCapabilities
   * 
   * @return the capabilities inside this attribute
   */
  public SMIMECapability[] getCapabilities() {
    return capabilities;
  }

  /**
   * Get all capabilities with a given ID.
   * 
   * @param id the capability id to search for
   * @return all SMIME capabilities with the specified id
   */
  public SMIMECapability[] getCapabilities(ObjectID id) {
    // Returns null, not an empty array, both when no capabilities are set and when none has the
    // given ID.
    SMIMECapability[] capabilitiesToReturn = null;

    if (capabilities != null) {
      Vector capabilityVec = new Vector();

      for (int i = 0; i < capabilities.length; i++) {
        if (capabilities[i].getCapabilityID().equals(id)) {
          capabilityVec.addElement(capabilities[i]);
        }
      }

      int capabilityCount = capabilityVec.size();
      if (capabilityCount > 0) {
        capabilitiesToReturn = new SMIMECapability[capabilityCount];
        // Matches keep their original order. For example, capabilities with IDs A, B, A searched
        // for A give a two-element array.
        capabilityVec.copyInto(capabilitiesToReturn);
      }
    }
    return capabilitiesToReturn;
  }

  /**
   * toASN1Object
   * 
   * @return a ASN1Object encoding this attribute
   * @exception CodingException if the capabilities cannot be encoded
   */
  public ASN1Object toASN1Object() throws CodingException {
    return ASN.createSequenceOf(capabilities);
  }

  /**
   * Compares this SMIMECapabilities instance with another. Returns true if equal.
   * 
   * @param o The object to compare this SMIMECapabilities instance.
   * @return boolean True if objects are equal.
   */
  public boolean equals(Object o) {
    boolean result = false;
    if (this == o) {
      result = true;
    } else {
      if (o instanceof SMIMECapabilities) {
        SMIMECapabilities casteObj = (SMIMECapabilities) o;

        // Elements are compared one by one in order, so the same capabilities listed in another
        // order are not equal. Two null arrays are equal, but a null array and a non-null one are
        // not.
        if ((capabilities != null) && (casteObj.capabilities != null)) {

          if (capabilities.length != casteObj.capabilities.length) {
            return result;
          }

          for (int i = 0; i < capabilities.length; i++) {
            if (!capabilities[i].equals(casteObj.capabilities[i])) {
              return result;
            }
          }
          return true;
        } else if ((capabilities == null) && (casteObj.capabilities == null)) {
          result = true;
        }
      }
    }
    return result;
  }

  /**
   * Generate a hash code for this SMIMECapabilities instance.
   * 
   * @return A generated hash code
   */
  public int hashCode() {
    int hashCode = SMIMECapabilities.oid.hashCode();
    if ((capabilities != null) && (capabilities.length > 0)) {
      // Only the first capability is hashed. Equal instances have equal first elements, so
      // hashCode stays consistent with equals. Null and empty arrays both hash to the oid's hash.
      hashCode += capabilities[0].hashCode();
    }
    return hashCode;
  }

  /**
   * Get a string representation of this SMIMECapabilities instance.
   * 
   * @return This instance as a string.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Get a string representation of this SMIMECapabilities instance.
   * 
   * @param verbose
   *            True for a more detailed output.
   * @return This instance as a string.
   */
  public String toString(boolean verbose) {
    StringBuffer buf = new StringBuffer();
    if ((capabilities != null) && (capabilities.length > 0)) {
      SMIMECapability[] caps = capabilities;
      int numberOfCaps = caps.length;

      // With one capability this prints "1 capability"; with three it prints "3 capabilities".
      buf.append("This SMIMECapabilities contains ").append(numberOfCaps)
          .append(" capabilit").append((numberOfCaps == 1) ? "y" : "ies")
          .append(":\n");

      for (int i = 0; i < numberOfCaps; i++) {
        if (verbose) {
          buf.append("Capability No ").append(i + 1).append(":\n");
          buf.append(caps[i]).append("\n");
        } else {
          if (i > 0) {
            buf.append(", ");
          }
          // Without verbose, only the capability OID names are listed, separated by commas.
          buf.append(caps[i].getCapabilityID().getName());
        }
      }
    } else {
      buf.append("This SMIMECapabilities does not contain any capability");
    }
    return buf.toString();
  }
}
