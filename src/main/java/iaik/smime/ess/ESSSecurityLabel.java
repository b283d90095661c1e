package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.Attribute;
import iaik.utils.CryptoUtils;

import java.math.BigInteger;
import java.util.Hashtable;

/**
 * This class represents the security-label attribute defined in RFC 2634. It offers full support for its components like
 * SecurityPolicyIdentifier and SecurityClassification as well as OID-specific routines for determining the
 * SecurityCategoryTypes of the SecurityCategories of this ESSSecurityLabel (due to its SecurityCategory{} type).<p>
 *
 * As specified in RFC 2634, a ESSSecurityLabel is written as follows:
 * <pre>
 * SecurityLabel ::= SET {
 *  security-policy-identifier SecurityPolicyIdentifier,
 *  security-classification SecurityClassification OPTIONAL,
 *  privacy-mark ESSPrivacyMark OPTIONAL,
 *  security-categories SecurityCategories OPTIONAL}
 * </pre>
 * <p>
 * Usage:<pre>
 * <b>Creating a security label attribute:</b>
 * ESSSecurityLabel securityLabel = new ESSSecurityLabel(policyID);
 * securityLabel.setSecurityClassification(ESSSecurityLabel.SECRET);
 * securityLabel.setPrivacyMarkString("This is for your eyes only!");
 * SecurityCategory[] secCats = ...;
 * securityLabel.setSecurityCategories(secCats);
 * </pre>
 */
public class ESSSecurityLabel extends ESSAttributeValue {

  private static boolean debug = DebugCMS.getDebugMode() && ESSSecurityLabel.debug;

  //constants for security levels
  /** Constant for a security classification indicating that no information about the security classification is given. */
  public static final int UNMARKED = 0;
  /** Constant for a security classification indicating that the document is not classified. */
  public static final int UNCLASSIFIED = 1;
  /** Constant for a security classification indicating that the document is restricted. */
  public static final int RESTRICTED = 2;
  /** Constant for a security classification indicating that the document is confidential. */
  public static final int CONFIDENTIAL = 3;
  /** Constant for a security classification indicating that the document is secret. */
  public static final int SECRET = 4;
  /** Constant for a security classification indicating that the document is top-secret. */
  public static final int TOP_SECRET = 5;
  /** The maximum allowed value for a security classification. (256 in RFC 2634) */
  public static final int UB_INTEGER_OPTIONS = 256;
  /** The maximum number of security categories allowed in a ESSSecurityLabel. (64 in RFC 2634)*/
  public static final int UB_SECURITY_CATEGORIES = 64;
  /** The maximum size of characters of a SecurityLabel's privacy mark. (128 in RFC 2634) */
  public static final int UB_PRIVACY_MARK_LENGTH = 128;

  /**
   * Class object to be used for registering this Attribute at the internal attribute table.
   */
  static Class essSecurityLabelClass;
  /**
   * This is the OID designating the Attribute represented by this class.
   */
  public static final ObjectID oid = ObjectID.securityLabel;


  /** Class object to be used for registering security category entries...*/
  static Class securityCategoryClass;


  /**
   * Registry for holding entries for the parsing of SecurityCategories.
   */
  private static Hashtable categoryRegistry = new Hashtable(5);


  /**
   * Registry for human readable descriptions of security classification levels.
   * Maps ESSSecurityLabel.* (Integer) to some textual description. */
  private static Hashtable securityClassificationNames = new Hashtable();


  /**
   * Register us once to the Attribute table.
   */
  static {
    // Maps the security-label OID to this class when the class is loaded. The Class object is
    // cached in the static field.
    Attribute.register(ObjectID.securityLabel, essSecurityLabelClass != null
        ? essSecurityLabelClass
        : (essSecurityLabelClass = loadClassByName("iaik.smime.ess.ESSSecurityLabel")));
  }


  static {
    // register the human readable descriptions of security classification levels:
    securityClassificationNames.put(new Integer(UNMARKED), "unmarked");
    // Default names keyed by Integer. setSecurityClassificationNames replaces the whole table, not
    // single entries.
    securityClassificationNames.put(new Integer(UNCLASSIFIED), "unclassified");
    securityClassificationNames.put(new Integer(RESTRICTED), "restricted");
    securityClassificationNames.put(new Integer(CONFIDENTIAL), "confidential");
    securityClassificationNames.put(new Integer(SECRET), "secret");
    securityClassificationNames.put(new Integer(TOP_SECRET), "top-secret");
  }


  /**
   * This is the decoded security-categories attribute of this SecurityLabel.
   * It is optional.
   */
  private SecurityCategory[] securityCategories;

  /**
   * The privacy-mark attribute of this SecurityLabel. It is optional.
   */
  private ASN1Object privacyMark;

  /**
   * This is the classification level of this SecurityLabel. It is optional.
   */
  private int securityClassification = -1;


  /**
   * The security policy identifier of this ESSSecurityLabel. It is mandatory.
   */
  private ObjectID securityPolicyIdentifier;


  // constructors ----------------------------------------------------------------


  /**
   * Constructor.
   */
  public ESSSecurityLabel() {
    super();
  }


  /**
   * Constructor.
   * @param secLabel The encoded object from where to create the SecurityLabel object.
   * @exception CodingException If the given object cannot be decoded.
   */
  public ESSSecurityLabel(ASN1Object secLabel) throws CodingException {
    // Every component is filled only from the decoded object. A missing policy identifier makes
    // decode throw.
    this();
    this.decode(secLabel);
  }


  /**
   * Constructor.
   * @param securityPolicyIdentifier The security policy identifier to be used for this ESSSecurityLabel.
   */
  public ESSSecurityLabel(ObjectID securityPolicyIdentifier) {
    this();
    // The policy identifier is mandatory, and toASN1Object refuses to encode without it.
    if (securityPolicyIdentifier == null) {
      throw new NullPointerException("securityPolicyIdentifier must not be null!");
    }
    this.securityPolicyIdentifier = securityPolicyIdentifier;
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
      // The checked ClassNotFoundException is turned into an Error so the static initializers need
      // no handler.
      retval = Class.forName(className);
    }
    catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
    return retval;
  }


  // public methods ----------------------------------------------------------------


  /**
   * Looks for an implementation for the given SecurityCategoryType. If found, an instance of this implementation is
   * returned.
   * @param type the SecurityCategoryType identifying the implementation class for a SecurityCategory.
   * @return An instance of the implementation class for a SecurityCategory with the given type.
   * Never returns null.
   * @exception InstantiationException If no implementation class for the given type was found or if it could not be
   * instantiated.
   */
  public static synchronized SecurityCategory create(ObjectID type) throws InstantiationException {
    // Registry lookup keyed by the ObjectID. It is synchronized together with register so lookups
    // see completed registrations.
    Class implementationClass = (Class) categoryRegistry.get(type);
    if (implementationClass == null) {
      throw new InstantiationException(
          new StringBuffer("No known implementation for ").append(type.getName()).toString()
      );
    }
    SecurityCategory category = null;
    try {
      // Needs an accessible no-argument constructor. The cast cannot fail because register accepts
      // only SecurityCategory subclasses.
      category = (SecurityCategory) implementationClass.newInstance();
    }
    catch (IllegalAccessException ex) {
      // IllegalAccessException is reported as an InstantiationException, so callers such as decode
      // handle a single exception type.
      throw new InstantiationException(
          new StringBuffer("Error when trying to create a ").append(implementationClass)
              .append("instance for ").append(type).append(": ")
              .append(ex.getMessage()).toString()
      );
    }
    return category;
  }


  /**
   * Get the human readable description of the given securityClassification level. This name is known to the applications
   * where it is registered together with its integer representation. If this ESSSecurityLabel was created by such
   * an application, it can get the human readable form of the securityClassification using these registered values.
   * @param securityClassification The numeric representation of a security classification level.
   * @return The human readable description of the given securityClassification level, or null if no description has been
   * registered with the given securityClassification number.
   */
  public static String getSecurityClassificationName(int securityClassification) {
    // The table can be null after setSecurityClassificationNames(null). In that case null is
    // returned for every level.
    if (securityClassificationNames != null) {
      Object name = securityClassificationNames.get(new Integer(securityClassification));
      // Entries that are not Strings are treated as unregistered.
      if (name instanceof String) {
        return (String) name;
      }
    }
    return null;
  }


  /**
   * Registers an implementation class for a SecurityCategory with the given SecurityCategoryType.
   * @param type The SecurityCategoryType with which the given SecurityCategory implementation class will be identified.
   * @param implementationClass The SecurityCategory implementation class to be registered.
   * @exception IllegalArgumentException If the given implementationClass is not assignable to the SecurityCategory class.
   */
  public static synchronized void register(ObjectID type, Class implementationClass)
      throws IllegalArgumentException
  {
    Class securityCategoryClass;
    // The SecurityCategory class is loaded on first registration and cached in the static field.
    if ((securityCategoryClass = ESSSecurityLabel.securityCategoryClass) == null) {
      securityCategoryClass =
          (ESSSecurityLabel.securityCategoryClass = loadClassByName("iaik.smime.ess.SecurityCategory"));
    }
    // A null implementationClass fails here with a NullPointerException. Registering the same type
    // again replaces the earlier class.
    if (!securityCategoryClass.isAssignableFrom(implementationClass)) {
      throw new IllegalArgumentException("Only classes extended from SecurityCategory can be registered!");
    }
    categoryRegistry.put(type, implementationClass);
  }


  /**
   * Register a translation table for the human readable representation of security classification levels. The table's keys
   * are java.lang.Integer objects created from the ESSSecurityLabel.* constants and values are human readable descriptions
   * of these security levels.<br>
   * For example, key <code>new java.lang.Integer(ESSSecurityLabel.UNMARKED)</code> -> value <code>"unclassified"</code> says
   * that you'll identify a security classification of UNMARKED by the "unclassified" indicator.<br>
   *
   * The given table <b>replaces</b> the pre-registered table.
   *
   * @param securityClassificationNamesTable The translation table to be used.
   */
  public static void setSecurityClassificationNames(Hashtable securityClassificationNamesTable) {
    // The caller's table itself is installed, not a copy, so later changes to it show up in all
    // name lookups. Null disables the names.
    securityClassificationNames = securityClassificationNamesTable;
  }


  /**
   * Decode this ESSSecurityLabel from the given ASN.1 object. Note that the implementation classes for any already
   * registered SecurityCategories are loaded.
   * If a security category type of this object could not be resolved to any registered implementation, an object of class
   * <code>UnknownSecurityCategory</code> will be created instead of throwing the lack of implementation as an exception.
   * @param secLabelObj The ASN.1 object from which this ESSSecurityLabel should be decoded.
   * @exception iaik.asn1.CodingException If the given ASN.1 object cannot be decoded.
   */
  public void decode(ASN1Object secLabelObj) throws CodingException {
    // A SecurityLabel has the mandatory policy identifier plus at most three optional components,
    // so 1 to 4 components.
    int count = secLabelObj.countComponents();
    if (count<1 || count>4) {
      throw new CodingException(
          new StringBuffer("Invalid number of components: ").append(count).toString()
      );
    }
    ASN1Object tmpObj;
    ASN tmpASNType;
    boolean securityPolicyIdentifierPresent = false;
    // Components are recognised by ASN.1 type, not position, because a SET has no fixed order. A
    // repeated type overwrites the earlier value.
    for (int i=0; i<count; i++) {
      tmpObj = secLabelObj.getComponentAt(i);
      tmpASNType = tmpObj.getAsnType();
      if (tmpASNType.equals(ASN.ObjectID)) {
        // this is the securityPolicyIdentifier:
        this.securityPolicyIdentifier = (ObjectID) tmpObj;
        securityPolicyIdentifierPresent = true;
      }
      else if (tmpASNType.equals(ASN.INTEGER)) {
        // The value is taken as decoded. intValue keeps only the low 32 bits, and the
        // UB_INTEGER_OPTIONS bound of the setter is not applied here.
        this.securityClassification = ((BigInteger) tmpObj.getValue()).intValue();
      }
      else if (tmpASNType.equals(ASN.PrintableString) || tmpASNType.equals(ASN.UTF8String)) {
        // The ASN.1 object itself is kept, so it re-encodes with its original string type.
        this.privacyMark = tmpObj;
      }
      else if (tmpASNType.equals(ASN.SET)) {
        int xc = tmpObj.countComponents();
        this.securityCategories = new SecurityCategory[xc];
        for (int i2=0; i2<xc; i2++) {
          ASN1Object tmpObj2 = tmpObj.getComponentAt(i2);
          // Each category is a SEQUENCE of an implicitly tagged [0] type OID and the value at
          // index 1, matching what toASN1Object writes.
          CON_SPEC tmpConSpec = (CON_SPEC) tmpObj2.getComponentAt(0);
          // With implicit tagging the OID tag is replaced by [0], so the content must be
          // reinterpreted as an ObjectID before reading it.
          tmpConSpec.forceImplicitlyTagged(ASN.ObjectID);
          ObjectID categoryType = (ObjectID) tmpConSpec.getValue();
          SecurityCategory category = null;
          try {
            // If the type has no registered implementation, UnknownSecurityCategory keeps the raw
            // value, so unknown categories do not fail the decode.
            category = ESSSecurityLabel.create(categoryType);
          }
          catch (InstantiationException ex) {
            // no category implementation found for category type.
            // create a instance of UnknownSecurityCategory and store the raw ASN.1 object in it:
            category = new UnknownSecurityCategory(categoryType);
          }
          // The category decodes its own value, whether it is a registered implementation or
          // unknown.
          category.decode(tmpObj2.getComponentAt(1));
          this.securityCategories[i2] = category;
        }
      }
      else {
        throw new CodingException(
            new StringBuffer("Invalid component type: ").append(tmpASNType).toString()
        );
      }
    }
    // Checked after the loop because the policy identifier may appear at any position in the SET.
    if (!securityPolicyIdentifierPresent) {
      throw new CodingException(
          "Invalid ESSSecurityLabel encoding! Missing Security policy identifier!"
      );
    }
  }


  /**
   * Compares this ESSSecurityLabel with the given object for equality.
   * @param obj The object to compare with.
   * @return If the given obj is a ESSSecurityLabel and has exactly the same DER encoding as this object true is returned.
   */
  public boolean equals(Object obj) {
    boolean equals = false;
    if (this == obj) {
      equals = true;
    }
    else if (obj instanceof ESSSecurityLabel) {
      ESSSecurityLabel secLabel = (ESSSecurityLabel) obj;
      // as defined, I am equal to the given object if we have exactly the same DER
      // encoding for both:
      try {
        // Equality is defined as identical DER encodings. If either label cannot be encoded, for
        // example because it has no policy identifier, the result is false.
        equals = CryptoUtils.equalsBlock(
            DerCoder.encode(this.toASN1Object()),
            DerCoder.encode(secLabel.toASN1Object())
        );
      }
      catch (CodingException ex) {
        // not encodable, treated as not equal
      }
    }
    return equals;
  }


  /**
   * Returns the attribute-type object identifier of this AttributeValue.
   * @return The ObjectID identifying the attribute ESSSecurityLabel.
   */
  public ObjectID getAttributeType() {
    return ESSSecurityLabel.oid;
  }


  /**
   * If the privacy mark of this ESSSecurityLabel was set, the set value will be returned.
   * That value could either be an ASN1Object containing a PRINTABLESTRING or an UTF8String.<br>
   * If no privacy mark was set null is returned.
   * @return The privacy mark of this ESSSecurityLabel. Null if none was set.
   */
  public ASN1Object getPrivacyMark() {
    return this.privacyMark;
  }


  /**
   * If the privacy mark of this ESSSecurityLabel was set, the value is returned as String.<br>
   * If no privacy mark was set null is returned.
   * @return The privacy mark of this ESSSecurityLabel as String. Null if none was set.
   */
  public String getPrivacyMarkString() {
    // Both allowed privacy-mark types yield a String value.
    return (this.privacyMark != null) ? (String) this.privacyMark.getValue() : null;
  }


  /**
   * Get the SecurityCategories of this ESSSecurityLabel. It is up to the application to actually cast the returned
   * SecurityCategories to their known types.
   * @return An array of SecurityCategories of this ESSSecurityLabel. If this SecurityLabels contains no
   * SecurityCategories, <code>null</code> is returned.
   */
  public SecurityCategory[] getSecurityCategories() {
    return this.securityCategories;
  }



  /**
   * Returns the security classification which is associated with this ESSSecurityLabel.
   * @return The security classification which is associated with this ESSSecurityLabel.
   * Possible values are ESSSecurityLabel.UNMARKED, ESSSecurityLabel.UNCLASSIFIED, ESSSecurityLabel.RESTRICTED,
   * ESSSecurityLabel.CONFIDENTIAL, ESSSecurityLabel.SECRET and ESSSecurityLabel.TOP_SECRET.
   * If no security classification is set, -1 is returned.
   */
  public int getSecurityClassification() {
    return this.securityClassification;
  }


  /**
   * Returns the registered name of the security classification set in this ESSSecurityLabel.<p>
   * <b>This implementation uses a static mapping from security levels in integer representation
   * to string representations <u>you</u> can configure.</b> If set, these translations replace
   * the pre-registered translations.
   * @return The registered security level name or null if no value has been set, or no name is registered for the set value.
   * @see #setSecurityClassificationNames(Hashtable)
   */
  public String getSecurityClassificationName() {
    return getSecurityClassificationName(this.securityClassification);
  }


  /**
   * Get the SecurityPolicyIdentifier which should be used with this ESSSecurityLabel.
   * @return The Security Policy identifier. Can be <code>null</code>.
   */
  public ObjectID getSecurityPolicyIdentifier() {
    return this.securityPolicyIdentifier;
  }


  /**
   * Get the hash code for this ESSSecurityLabel object. As defined in {@link java.lang.Object#hashCode()}
   * the implementation guarantees that two ESSSecurityLabel objects which are equal (see
   * {@link iaik.smime.ess.ESSSecurityLabel#equals(java.lang.Object) equals} for details) have the same hash code.
   * @return The hash code of this ESSSecurityLabel.
   */
  public int hashCode() {
    // we use the hash code of the security policy identifier as the hash code of this object:
    return this.securityPolicyIdentifier.hashCode();
  }


  /**
   * Same as {@link #setPrivacyMarkString(String)}, but the given privacyMark can be any ASN1Object containing a
   * PRINTABLESTRING or an UTF8String.
   * @param privacyMark The ASN1Object containing a privacyMark.
   * @exception IllegalArgumentException If the size of a given PRINTABLESTRING privacy mark is smaller than 1 or bigger than UB_PRIVACY_MARK_LENGTH or
   * if the type of the given privacyMark is not allowed.
   */
  public void setPrivacyMark(ASN1Object privacyMark) throws IllegalArgumentException {
    if (privacyMark != null) {
      ASN tmpASN = privacyMark.getAsnType();
      // Only PrintableString marks are checked against 1..UB_PRIVACY_MARK_LENGTH. UTF8String marks
      // are stored as given.
      if (tmpASN.equals(ASN.PrintableString)) {
        int length = ((String) privacyMark.getValue()).length();
        if (length<1 || length>this.UB_PRIVACY_MARK_LENGTH) {
          throw new IllegalArgumentException(
              new StringBuffer("ESSPrivacyMark has invalid length: ")
                .append(length).toString()
          );
        }
        else {
          this.privacyMark = privacyMark;
        }
      }
      else if (tmpASN.equals(ASN.UTF8String)) {
          this.privacyMark = privacyMark;
      }
      else {
        // Any other string type is rejected, since decode would not recognise it on the way back.
        throw new IllegalArgumentException(
            new StringBuffer("Invalid essPrivacyMark type: ")
              .append(tmpASN).toString()
        );
      }
    }
    else {
      // Null removes the mark, so toASN1Object omits it.
      this.privacyMark = null;
    }
  }


  /**
   * If a privacy mark shall be included in this ESSSecurityLabel, this has to be set with this method.<br>
   * The given string is stored as UTF8String.
   * @param privacyMark The String containing the privacy mark, or null to remove it.
   */
  public void setPrivacyMarkString(String privacyMark) {
    if (privacyMark != null) {
      // Always stored as UTF8String, which setPrivacyMark accepts without a length check.
      this.privacyMark = new UTF8String(privacyMark);
    }
    else {
      this.privacyMark = null;
    }
  }


  /**
   * Set the security categories which shall be used with this ESSSecurityLabel.
   * @param categories The SecurityCategories to use.
   * @exception IllegalArgumentException if the array contains more than UB_SECURITY_CATEGORIES entries.
   */
  public void setSecurityCategories(SecurityCategory[] categories) throws IllegalArgumentException {
    if (categories != null) {
      // Only the upper bound of 64 is enforced. An empty array is accepted and then left out by
      // toASN1Object.
      if (categories.length>this.UB_SECURITY_CATEGORIES) {
        throw new IllegalArgumentException(
            new StringBuffer("Only up to ").append(this.UB_SECURITY_CATEGORIES).append(" security categories allowed!").toString()
        );
      }
      // The caller's array is kept by reference, not copied.
      this.securityCategories = categories;
    }
    else {
      this.securityCategories = null;
    }
  }


  /**
   * Set the security classification of this ESSSecurityLabel.
   * The given classification has to be no bigger than UB_INTEGER_OPTIONS.
   * Use one of the classifications given in ESSSecurityLabel.UNMARKED, ESSSecurityLabel.UNCLASSIFIED,
   * ESSSecurityLabel.RESTRICTED, ESSSecurityLabel.CONFIDENTIAL, ESSSecurityLabel.SECRET and ESSSecurityLabel.TOP_SECRET.
   * @param classification The security classification of this ESSSecurityLabel.
   * If you don't want a security classification set to -1
   * @exception IllegalArgumentException If the given classification is greater than ESSSecurityLabel.UB_INTEGER_OPTIONS.
   */
  public void setSecurityClassification(int classification) throws IllegalArgumentException {
    // Only the upper bound is checked, so 256 is allowed. Any negative value means "no
    // classification", because only values above -1 are encoded.
    if (classification > UB_INTEGER_OPTIONS) {
      throw new IllegalArgumentException(
          new StringBuffer("Classification (").append(classification).append(") out of range!").toString()
      );
    }
    this.securityClassification = classification;
  }


  /**
   * Return the ASN.1 representation for this ESSSecurityLabel.
   * @return The ASN.1 representation for this ESSSecurityLabel.
   * @exception CodingException If no security policy identifier is set.
   */
  public ASN1Object toASN1Object() throws CodingException {
    // The mandatory component is checked first, so an incomplete label never encodes.
    if (this.securityPolicyIdentifier == null) {
      throw new CodingException("Cannot encode ESSSecurityLabel. Missing security policy identifier!");
    }
    // The order components are added in does not matter to decode, which identifies them by type.
    SET securityLabel = new SET(true);
    securityLabel.addComponent(this.securityPolicyIdentifier);
    // -1 and other negative values leave the optional INTEGER out.
    if (this.securityClassification > -1) {
      securityLabel.addComponent(new INTEGER(this.securityClassification));
    }
    if (this.privacyMark != null) {
      securityLabel.addComponent(this.privacyMark);
    }
    if ((this.securityCategories != null) && (this.securityCategories.length > 0)) {
      SET categories = new SET(true);
      SEQUENCE category;
      for (int i=0; i<this.securityCategories.length; i++) {
        category = new SEQUENCE();
        // Implicit [0] tag around the category type, which decode undoes with
        // forceImplicitlyTagged.
        category.addComponent(new CON_SPEC(0, this.securityCategories[i].getType(), true));
        category.addComponent(this.securityCategories[i].toASN1Object());
        categories.addComponent(category);
      }
      securityLabel.addComponent(categories);
    }
    return securityLabel;
  }


  /**
   * Create a printable description of this ESSSecurityLabel.
   * @return A printable description of this ESSSecurityLabel.
   */
  public String toString() {
    return this.toString(false);
  }


  /**
   * Create a printable description of this ESSSecurityLabel, with security categories optionally printed verbosely.
   * @param verboseCategories If this parameter is true, the security categories of this ESSSecurityLabel
   * are printed out as with <code>SecurityCategory.toString()</code>. If false, only the SecurityCategoryTypes
   * of the security categories are listed.
   * @return A printable description of this ESSSecurityLabel.
   * @see iaik.smime.ess.SecurityCategory#toString()
   */
  public String toString(boolean verboseCategories) {
    StringBuffer sb = new StringBuffer();
    sb.append(new StringBuffer("security-policy-identifier: ").append(this.securityPolicyIdentifier.getName()).append("\n").toString());
    if (this.securityClassification > -1) {
      sb.append(new StringBuffer("security-classification: ").append(this.securityClassification).toString());
      // if security classification names table is given, also print the human readable name for the classification:
      if (this.securityClassificationNames != null) {
        Object name = this.securityClassificationNames.get(new Integer(this.securityClassification));
        if (name != null) {
          sb.append(new StringBuffer(" (").append(name).append(")").toString());
        }
      }
      sb.append("\n");
    }
    if (this.privacyMark != null) {
      sb.append(new StringBuffer("privacy-mark: ").append(this.privacyMark.getValue()).append("\n").toString());
    }
    if ((this.securityCategories != null) && (this.securityCategories.length > 0)) {
      int count = this.securityCategories.length;
      sb.append(new StringBuffer("This ESSSecurityLabel contains ").append(count).append(
          " security categor").append((count==1 ? "y" : "ies")).append(":\n").toString());
      for (int i=0; i<count; i++) {
        if (verboseCategories) {
          sb.append(new StringBuffer("SecurityCategory No ").append(i+1)
                .append(" (type: ").append(this.securityCategories[i].getType().getName()).append("):\n").toString());
          sb.append(new StringBuffer(String.valueOf(this.securityCategories[i])).append("\n").toString());
        }
        else {
          // In compact mode only the type names are listed, separated by commas.
          if (i>0) {
            sb.append(", ");
          }
          sb.append(this.securityCategories[i].getType().getName());
        }
      }
    }
    return sb.toString();
  }


}
