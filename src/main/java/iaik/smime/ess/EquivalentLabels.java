package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.utils.CryptoUtils;

/**
 * This class represents the equivalent-labels attribute defined in RFC 2634. It offers full support for its components like
 * SecurityLabels. As specified in RFC 2634, a EquivalentLabels has the following form:
   <pre>
   EquivalentLabels ::= SEQUENCE OF ESSSecurityLabel
   </pre>
   <p>
 *
 * Usage:<pre>
 * <b>Creating a equivalent-labels attribute:</b>
 * EquivalentLabels equLabels;
 * ESSSecurityLabel[] secLabels = new ESSSecurityLabel[2];
 * ESSSecurityLabel secLabel = new ESSSecurityLabel(policyID);
 * secLabel.setSecurityClassification(ESSSecurityLabel.RESTRICTED);
 * secLabel.setPrivacyMarkString("This is for your eyes only!");
 * secLabels[0] = secLabel;
 * secLabel = new ESSSecurityLabel(policyID2);
 * secLabel.setSecurityClassification(ESSSecurityLabel.SECRET);
 * secLabel.setPrivacyMarkString("Secret stuff here!");
 * secLabels[1] = secLabel;
 * equLabels = new EquivalentLabels(secLabels);
 * </pre>
 */
public class EquivalentLabels extends ESSAttributeValue {

  private static boolean debug = DebugCMS.getDebugMode() && EquivalentLabels.debug;

  /**
   * This is the OID designating the Attribute represented by this class.
   */
  public static final ObjectID oid = ObjectID.equivalentLabels;


  /**
   * Class object to be used for registering this Attribute at the internal attribute table.
   */
  static Class equivalentLabelsClass;


  /**
   * Class to use for decoding the contained ESSSecurityLabels.
   */
  static Class essSecurityLabelClass;


  /**
   * Register us once to the Attribute table.
   */
  static {
    // Maps the equivalent-labels OID to this class when the class is loaded, caching the Class
    // object.
    Attribute.register(ObjectID.equivalentLabels, equivalentLabelsClass != null
        ? equivalentLabelsClass
        : (equivalentLabelsClass = loadClassByName("iaik.smime.ess.EquivalentLabels")));
  }


  /**
   * The equivalent SecurityLabels of this EquivalentLabels.
   */
  private ESSSecurityLabel[] securityLabels;




  // constructors ----------------------------------------------------------------


  /**
   * Constructor.
   */
  public EquivalentLabels() {
    super();
  }


  /**
   * Constructor.
   * @param equLabels The encoded object from which to create the EquivalentLabels object.
   * @exception CodingException If the given object cannot be decoded.
   */
  public EquivalentLabels(ASN1Object equLabels) throws CodingException {
    this();
    this.decode(equLabels);
  }

  /**
   * Constructor.
   * @param secLabels The equivalent SecurityLabels.
   */
  public EquivalentLabels(ESSSecurityLabel[] secLabels) {
    this();
    // The array is kept by reference and may be null.
    this.securityLabels = secLabels;
  }


  // helper methods ----------------------------------------------------------------


  /**
   * Loads a class for a given name.
   * @param className The name of the class to load.
   * @return The loaded class.
   */
  static Class loadClassByName(String className) {
    Class retval = null;
    try {
      retval = Class.forName(className);
    }
    catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
    return retval;
  }



  // public methods ----------------------------------------------------------------


  /**
   * Checks whether the SecurityLabels of this EquivalentLabels object are unique. Unique means, that
   * there are no two ESSSecurityLabel members of the same security policy.
   * @return The SecurityLabels of this EquivalentLabels which violate the uniqueness restriction.
   * If the restriction is kept, null is returned. On the first violation of the restriction the two SecurityLabels
   * that were found to be not unique are returned.
   */
  public ESSSecurityLabel[] checkForUniqueness() {
    // Pairwise comparison of policy identifiers. For policies A, B, A it returns labels 0 and 2.
    // Zero or one label always gives null.
    if ((this.securityLabels != null) && (this.securityLabels.length > 0)) {
      // The outer loop stops one early because the inner loop starts at i+1.
      for (int i=0; i<this.securityLabels.length -1; i++) {
        for (int i2=i+1; i2<this.securityLabels.length; i2++) {
          if (this.securityLabels[i].getSecurityPolicyIdentifier().equals(this.securityLabels[i2].getSecurityPolicyIdentifier())) {
            // found non-unique members
            return new ESSSecurityLabel[] {this.securityLabels[i], this.securityLabels[i2]};
          }
        }
      }
    }
    return null;
  }


  /**
   * Decode this EquivalentLabels from the given ASN.1 object.
   * @param equLabelsObj The ASN.1 object from which this EquivalentLabels should be decoded.
   * @exception iaik.asn1.CodingException If the given ASN.1 object cannot be decoded.
   */
  public void decode(ASN1Object equLabelsObj) throws CodingException
  {
    // The ESSSecurityLabel class is loaded lazily and cached for parsing each element.
    this.securityLabels = (ESSSecurityLabel[]) ASN.parseSequenceOf(equLabelsObj, essSecurityLabelClass != null
        ? essSecurityLabelClass
        : (EquivalentLabels.essSecurityLabelClass = EquivalentLabels.loadClassByName("iaik.smime.ess.ESSSecurityLabel")));
  }


  /**
   * Compares this EquivalentLabels with the given object for equality.
   * @param obj The object to compare with.
   * @return If the given obj is a EquivalentLabels and has exactly the same DER encoding
   * as this object true is returned.
   */
  public boolean equals(Object obj) {
    // Starts as true so that the same instance, or two instances that both hold null labels,
    // compare equal.
    boolean equals = true;
    if (this != obj) {
      if (!(obj instanceof EquivalentLabels)) {
        equals = false;
      }
      else {
        EquivalentLabels tmp = (EquivalentLabels) obj;
        if ((this.securityLabels != null) && (tmp.securityLabels != null)) {
          // compare the DER encodings:
          equals = false;
          try {
            // The DER of a SEQUENCE OF keeps element order, so the same labels in a different
            // order are not equal. A label that cannot be encoded makes the result false.
            equals = CryptoUtils.equalsBlock(DerCoder.encode(this.toASN1Object()),
                DerCoder.encode(tmp.toASN1Object()));
          }
          catch (CodingException ex) {
            // not encodable, treated as not equal
          }
        }
        else if (!((this.securityLabels == null) && (tmp.securityLabels == null))) {
          // one of us has set the securityLabels, the other not...
          equals = false;
        }
      }
    }
    return equals;
  }


  /**
   * Returns the attribute-type object identifier of this AttributeValue.
   * @return The ObjectID identifying the attribute EquivalentLabels.
   */
  public ObjectID getAttributeType() {
    return EquivalentLabels.oid;
  }


  /**
   * Get the equivalent ESSSecurityLabel of this EquivalentLabels with a given SecurityPolicyIdentfier.
   * @param securityPolicyIdentifier The SecurityPolicyIdentifier of the desired ESSSecurityLabel.
   * @return The ESSSecurityLabel of this EquivalentLabels with the asked SecurityPolicyIdentfier.
   * If either this EquivalentLabels does not contain any ESSSecurityLabels or there is no ESSSecurityLabel with
   * the given SecurityPolicyIdentifier, null is returned.
   */
  public ESSSecurityLabel getESSSecurityLabel(ObjectID securityPolicyIdentifier) {
    if ((this.securityLabels != null) && (this.securityLabels.length > 0)) {
      for (int i=0; i<this.securityLabels.length; i++) {
        // Returns the first match in array order. A null argument matches nothing.
        if (this.securityLabels[i].getSecurityPolicyIdentifier().equals(securityPolicyIdentifier)) {
          return this.securityLabels[i];
        }
      }
    }
    return null;
  }


  /**
   * Get the ESSSecurityLabels of this EquivalentLabels. If no ESSSecurityLabels were set, <b>null</b> is returned.
   * @return The ESSSecurityLabels of this EquivalentLabels.
   */
  public ESSSecurityLabel[] getESSSecurityLabels() {
    return this.securityLabels;
  }


  /**
   * Get the hash code for this EquivalentLabels object. As defined in {@link java.lang.Object#hashCode()}
   * the implementation guarantees that two EquivalentLabels objects which are equal (see
   * {@link iaik.smime.ess.EquivalentLabels#equals(java.lang.Object) equals} for details) have the same hash code.
   * @return The hash code of this EquivalentLabels.
   */
  public int hashCode() {
    // Equal objects have identical encodings and so the same first label, whose hash comes from
    // its policy identifier.
    if ((this.securityLabels != null) && (this.securityLabels.length > 0)) {
      return this.securityLabels[0].hashCode();
    }
    else {
      return super.hashCode();
    }
  }


  /**
   * Return the ASN.1 representation for this EquivalentLabels.
   * @return The ASN.1 representation for this EquivalentLabels.
   * @exception CodingException If a contained ESSSecurityLabel cannot be encoded.
   */
  public ASN1Object toASN1Object() throws CodingException {
    // The labels are written in array order, and decode returns them in that order.
    return ASN.createSequenceOf(this.securityLabels);
  }


  /**
   * Create a printable description of this EquivalentLabels.
   * @return A printable description of this EquivalentLabels.
   */
  public String toString() {
    return this.toString(false);
  }


  /**
   * Create a printable description of this EquivalentLabels, with the contained ESSSecurityLabels optionally printed verbosely.
   * This description contains all ESSSecurityLabels contained in this EquivalentLabels.<br>
   * @param verboseLabels If this parameter is true, the contained ESSSecurityLabels
   * are printed out as with <code>ESSSecurityLabel.toString(true)</code>.
   * If false, only the SecurityPolicyIdentifiers of the ESSSecurityLabels are listed.
   * @return A printable description of this EquivalentLabels.
   * @see iaik.smime.ess.ESSSecurityLabel#toString(boolean)
   */
  public String toString(boolean verboseLabels) {
    StringBuffer sb = new StringBuffer();
    if ((this.securityLabels != null) && (this.securityLabels.length > 0)) {
      int count = this.securityLabels.length;
      sb.append(new StringBuffer("This EquivalentLabels contains ").append(count).append(
          " security label").append(((count == 1) ? ":" : "s:")).append("\n").toString());
      for (int i=0; i<count; i++) {
        if (verboseLabels) {
          sb.append(new StringBuffer("ESSSecurityLabel No ").append(i+1).append(":\n").toString());
          // The verbose form also prints each label's categories verbosely.
          sb.append(new StringBuffer(this.securityLabels[i].toString(true)).append("\n").toString());
        }
        else {
          if (i>0) {
            sb.append(", ");
          }
          // In compact mode only the policy identifier names are listed, separated by commas.
          sb.append(this.securityLabels[i].getSecurityPolicyIdentifier().getName());
        }
      }
    }
    else {
      sb.append("This EquivalentLabels does not contain any ESSSecurityLabel");
    }
    return sb.toString();
  }


}
