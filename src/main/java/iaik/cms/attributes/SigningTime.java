package iaik.cms.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.ChoiceOfTime;

import java.util.Date;

/**
 * The SigningTime attribute indicates the time of the signature generation.
 * The corresponding ASN.1 type is:
 *
 * <pre>
 * <p>
 *  SigningTime ::= Time
 *
 *  Time ::= CHOICE { utcTime UTCTime, generalizedTime GeneralizedTime }
 * </pre>
 *
 */

public class SigningTime extends AttributeValue {

  /**
   * Debug flag for additional debug output.
   */
  private static boolean debugMode =DebugCMS.getDebugMode() && SigningTime.debugMode;

  /**
   * The ObjectID of the CMS signingTime attribute.
   */
  public static final ObjectID oid = ObjectID.signingTime;

  // we need this to make the class known to Attribute
  static Class signingTimeClass;

  // register this attribute class for the signingTime object identifier
  static {
    // The null check skips the class lookup if the field is already set. This block runs once,
    // when this class is initialized.
    if (signingTimeClass == null) {
      signingTimeClass = classForName("iaik.cms.attributes.SigningTime");
    }
    // Maps the signingTime object identifier to this class in Attribute. The mapping exists only
    // after this class has been loaded.
    Attribute.register(ObjectID.signingTime, signingTimeClass);
  }


  /**
   * The signing time object.
   */
  private ChoiceOfTime time;


  /**
   * Empty constructor that creates the signing time for the current time.
   */
  public SigningTime() {
    // Takes the system time at the moment of construction.
    this(new Date());
  }


  /**
   * Create a signing time attribute initialized with the DER encoded signing
   * time.
   *
   * @param signingTime The DER encoded signing time.
   * @exception CodingException If decoding of the signing time fails.
   */
  public SigningTime(ASN1Object signingTime) throws CodingException {
    // The time comes only from decoding here, and a decoding failure propagates as
    // CodingException.
    decode(signingTime);
  }


  /**
   * Create a signing time attribute for the given time.
   *
   * @param date The signature generation time.
   */
  public SigningTime(Date date) {
    this.time = new ChoiceOfTime(date, true);
  }


  /**
   * Create a signing time attribute for the given time and UTCTime/GeneralizedTime.
   *
   * @param date The signature generation time.
   * @param choiceOfTime UTCTime or GeneralizedTime.
   */
  public SigningTime(Date date, ASN choiceOfTime) {
    this.time = new ChoiceOfTime(date, choiceOfTime);
  }


  /**
   * Loads the class with the given name.
   *
   * @param className The class name string.
   * @return The named class.
   */
  static Class classForName (String className) {
    // Wraps the checked ClassNotFoundException in an unchecked Error so the static initializer can
    // call this.
    try {
      return Class.forName (className);
    } catch (java.lang.ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }


  /**
   * Initialize this signing time attribute with the given DER encoded signing time.
   *
   * @param signingTime The DER encoded signing time.
   * @exception CodingException If decoding of the signing time fails.
   */
  public void decode(ASN1Object signingTime) throws CodingException {
    // Replaces any time held before. If the ChoiceOfTime constructor throws, the field is not
    // assigned and the previous time is kept.
    this.time = new ChoiceOfTime(signingTime);
  }


  /**
   * Check this attribute against an other object.
   * This will be true, if the other object is a SigningTime object with an equal signing time.
   *
   * @param other The object to test for equality.
   */
  public boolean equals(Object other) {
    if (this == other)
      return true;
    if (!(other instanceof SigningTime)) {
      return false;
    }
    SigningTime o = (SigningTime) other;
    // Equality compares the string forms, so two attributes are equal exactly when their
    // ChoiceOfTime strings match. hashCode uses the same string, which keeps the two consistent.
    return (this.toString().equals(o.toString()));
  }


  /**
   * Get the signing time value.
   *
   * @return The signing time value.
   */
  public Date get() {
    // Returns null when no time is held.
    return time == null ? null : this.time.getDate();
  }


  /**
   * Get the object ID identifying the signing-time attribute.
   *
   * @return The object ID identifying the signing-time attribute.
   */
  public ObjectID getAttributeType() {
    return oid;
  }


  /**
   * Get a hash code for this attribute object.
   *
   * @return the hash code for this object.
   */
  public int hashCode() {
    return this.toString().hashCode();
  }


  /**
   * Encode the signing time to an ASN.1 object.
   *
   * @return The signing time as ASN1Object.
   * @exception CodingException  If the signing time is not set or ASN.1 encoding fails.
   */
  public ASN1Object toASN1Object() throws CodingException {
    // An unset time cannot be encoded, so this throws instead of returning null.
    if(time == null) {
      throw new CodingException("Missing signing time value!");
    }
    return this.time.toASN1Object();
  }


  /**
   * Get a string representation of this signing time attribute.
   *
   * @return The string representation of this signing time attribute.
   */
  public String toString() {
    return this.time.toString();
  }

}
