package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.smime.ess.utils.ESSUtil;
import iaik.utils.CryptoUtils;
import iaik.utils.InternalErrorException;

import java.math.BigInteger;

/**
 * <P>The ReceiptsFrom ASN.1 type is used to request signed receipts to be
 * sent from all recipients, from first-tier recipients only, or from some
 * specific recipients.
 *
 * <PRE>
 *   ReceiptsFrom ::= CHOICE {
 *       allOrFirstTier [0] AllOrFirstTier,
 *       -- receipts from all recipients, or from first-tier
 *       -- recipients only
 *       receiptList [1] SEQUENCE OF GeneralNames }
 *  </PRE>
 *  <P>allOrFirstTier takes a value of allReceipts (0) or firstTierRecipients
 *  (1).
 *
 * <P>receiptList includes one or more entries, each of which identifies a
 * recipient of the message for which a signed receipt is requested. The
 * recipient is identified with an entry of type GeneralNames.
 *
 * @see GeneralName
 * @see GeneralNames
 *
 */
public class ReceiptsFrom {

  /**
   * Value for AllOrFirstTier field. Do request receipts from all recipients.
   */
  public static final int ALL_RECIPIENTS = 0;

  /**
   * Value for AllOrFirstTier field. Request receipts from first-tier recipients only.
   */
  public static final int FIRST_TIER_RECIPIENTS = 1;

  // cached Class object of GeneralNames, loaded on first use
  static Class generalNamesClass;

  /**
   * ReceiptsFrom content filed 1, either ALL_RECIPIENTS or FIRST_TIER_RECIPIENTS.
   * Value -1 indicates that AllOrFirstTier is not used.
   */
  private int allOrFirstTier = -1;

  /**
   * ReceiptsFrom content filed 2, receiptList.
   * This is a sequence of the GeneralNames of the user, that should get the
   * signed receipts.
   */
  private GeneralNames[] receiptList;

  // package-private default constructor
  ReceiptsFrom() {
  }

  /**
   * Creates a new ReceiptsFrom attribute. The AllOrFirstTier value will be set
   * to the corresponding field. All other fields stay empty.
   * @param allOrFirstTier must be either ALL_RECIPIENTS (0) or FIRST_TIER_RECIPIENTS (1).
   * @throws IllegalArgumentException if allOrFirstTier is none of 0 or 1.
   */
  public ReceiptsFrom(int allOrFirstTier) throws IllegalArgumentException {
    // Delegates to the package-private default constructor, so receiptList stays null and only
    // allOrFirstTier is set.
    this();
    // validate
    if ((allOrFirstTier != ALL_RECIPIENTS) && (allOrFirstTier != FIRST_TIER_RECIPIENTS)) {
      throw new IllegalArgumentException("Cannot create ReceiptsFrom. Illegal AllOrFirstTier " +
        "value: " + allOrFirstTier);
    }
    this.allOrFirstTier = allOrFirstTier;
  }

  /**
   * Creates a new ReceiptsFrom attribute from its ASN.1 encoding.
   * @param asn1 the ASN.1 CHOICE (CON_SPEC) encoding of the ReceiptsFrom.
   * @throws CodingException if an error occurs while parsing the
   * given ASN.1 structure.
   */
  public ReceiptsFrom(ASN1Object asn1) throws CodingException {
    this();
    // decode sets only the field of the tagged alternative it finds; the other field keeps its
    // default of -1 or null.
    decode(asn1);
  }

  /**
   * Creates a new ReceiptsFrom attribute. The caller has to supply a
   * list of Mail addresses to which signed receipts should be sent.
   * @param emails For each entry rfc822 GeneralName will be created.
   * @throws IllegalArgumentException if emails is null, empty or one of its entries
   * is an invalid rfc822 name.
   */
  public ReceiptsFrom(String[] emails) throws IllegalArgumentException {
    this();
    // validate argument
    if ((emails == null) || (emails.length == 0)) {
      throw new IllegalArgumentException("Cannot create ReceiptsFrom. Missing receiptList.");
    }
    receiptList = new GeneralNames[emails.length];
    // Each address becomes its own GeneralNames holding a single name, so n addresses give n
    // receiptList entries. The first address without an '@' aborts the whole construction.
    for (int i = 0; i < emails.length; i++) {
      // Only the presence of an '@' is checked, so any string containing one is accepted.
      if (emails[i].indexOf("@") == -1) {
        throw new IllegalArgumentException("Invalid rfc822 email address: " + emails[i]);
      }
      else {
        // name type 1: rfc822Name
        receiptList[i] = new GeneralNames(new GeneralName(1,
                                                          emails[i]));
      }
    }
  }

  /**
   * Creates a new ReceiptsFrom attribute from the given receiptList.
   * @param generalNames The array of GeneralNames.
   * @throws IllegalArgumentException if generalNames is null.
   */
  public ReceiptsFrom(GeneralNames[] generalNames) throws IllegalArgumentException {
    this();
    // validate argument
    if (generalNames == null) {
      throw new IllegalArgumentException("Cannot create ReceiptsFrom. Missing receiptList.");
    }
    // The array is stored as given, not copied.
    this.receiptList = generalNames;
  }

  /**
   * Loads the class with the given name.
   * @param classname the fully qualified name of the class
   * @return the Class object
   * @throws NoClassDefFoundError if the class cannot be found
   */
  static Class loadClass(String classname) {
    try {
      // The checked ClassNotFoundException becomes an Error, so callers such as decode need no
      // extra throws clause.
      return Class.forName(classname);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /**
   * Decodes the given ASN.1 structure and initializes this ReceiptsFrom object from it.
   * @param asn1 a CHOICE object.
   * @throws CodingException if an error occurs while parsing the given ASN.1 structure.
   */
  public void decode(ASN1Object asn1) throws CodingException {
    // should be choice
    if (!asn1.isA(ASN.CON_SPEC)) {
      throw new CodingException("Invalid ASN.1 type. Expected CON SPEC!");
    }
    CON_SPEC choice = (CON_SPEC) asn1;
    // The CHOICE alternative is carried by the context-specific tag number: 0 selects
    // allOrFirstTier, 1 selects receiptList, and any other tag is rejected below.
    int choiceID = asn1.getAsnType().getTag();
    switch (choiceID) {
      case 0: // allOrFirstTier
        // The implicit [0] tag replaces the INTEGER tag, so the content must be reinterpreted as
        // INTEGER before getValue can be cast.
        choice.forceImplicitlyTagged(ASN.INTEGER);
        this.allOrFirstTier = ((BigInteger) ((INTEGER) asn1.getValue()).getValue()).intValue();
        // check allowed values
        if ((this.allOrFirstTier != ALL_RECIPIENTS) &&
               (this.allOrFirstTier != FIRST_TIER_RECIPIENTS)) {
          throw new CodingException("Illegal AllOrFirstTier value: " + this.allOrFirstTier);
        }
        break;
      case 1: // receiptList
        // The implicit [1] tag likewise hides the SEQUENCE tag.
        choice.forceImplicitlyTagged(ASN.SEQUENCE);
        // inner value is a sequence of GeneralNames
        ASN1Object receiptSeq = (ASN1Object) asn1.getValue();
        // The GeneralNames Class is looked up once and cached in the static field. The cast below
        // relies on parseSequenceOf returning an array of that class.
        Class cl;
        if (generalNamesClass != null) {
          cl = generalNamesClass;
        } else {
          generalNamesClass = loadClass("iaik.asn1.structures.GeneralNames");
          cl = generalNamesClass;
        }
        this.receiptList = (GeneralNames[]) ASN.parseSequenceOf(receiptSeq, cl);
        break;
      default:
        throw new CodingException("Invalid tag for ReceiptsFrom encoding: " + choiceID);
    }
  }

  /**
   * Returns a hash code value for this ReceiptsFrom attribute.
   */
  public int hashCode() {
    // just return as value of field 1
    // if field 1 is not used, return -1 as for field
    return allOrFirstTier;
  }

  /**
   * Indicates if the given object equals this ReceiptsFrom object. This is fulfilled if the
   * given object is a ReceiptsFrom object to and all corresponding content fields
   * are equal.
   * @param obj The object to test against equality.
   * @return boolean True if the objects are considered to be equal.
   */
  public boolean equals(Object obj) {
    // optimized
    if (this == obj) {
      return true;
    }
    // test for correct class
    if (!(obj instanceof ReceiptsFrom)) {
      return false;
    }
    ReceiptsFrom tested = (ReceiptsFrom) obj;

    // compare field 1
    if (this.allOrFirstTier != -1) {
      // When allOrFirstTier is set, only that field decides equality and receiptList is not
      // compared.
      return (this.allOrFirstTier == tested.allOrFirstTier);
    }

    // compare field 2
    if ((this.receiptList != null) && (tested.receiptList != null)) {
      try {
        // The lists are compared through their DER encodings, so element order matters. An
        // encoding failure counts as unequal.
        return CryptoUtils.equalsBlock(DerCoder.encode(ASN.createSequenceOf(this.receiptList)),
                                       DerCoder.encode(ASN.createSequenceOf(tested.receiptList)));
      }
      catch (CodingException ex) {
        return false;
      }
    } else if ((this.receiptList != null) || (tested.receiptList != null)) {
      // Exactly one side has a list.
      return false;
    }
    return true;
  }

  /**
   * Returns the allOrFirstTier field of this ReceiptsFrom object.
   * @return the allOrFirstTier field of this ReceiptsFrom object. Value will be -1 if
   * this field is not used and needs to be read from the receiptList field.
   */
  public int getAllOrFirstTier() {
    return this.allOrFirstTier;
  }

  /**
   * Returns the receiptList field if this ReceiptsFrom object.
   * @return the receiptList field of this ReceiptsFrom. May be null if the allOrFirstTier
   * field is used.
   */
  public iaik.asn1.structures.GeneralNames[] getReceiptList() {
    return this.receiptList;
  }

  /**
   * Get the mail addresses out of the receiptList entry.
   * @return the mail addresses from the receiptList entry, or <code>null</code>
   * if the receiptList is not set or empty.
   */
  public String[] getRecipientAddresses() {
    // A receipt list of length 0 yields null, not an empty array.
    if ((this.receiptList == null) || (this.receiptList.length == 0)) {
      return null;
    } else {
      return ESSUtil.getMailAddresses(this.receiptList);
    }
  }

  /**
   * Returns the ASN.1 encoding of this ReceiptsFrom object.
   * @return the ASN.1 encoding of this ReceiptsFrom object.
   * @exception CodingException if encoding fails.
   */
  public ASN1Object toASN1Object() throws CodingException {
    CON_SPEC retVal;
    // A value other than -1 selects alternative [0]; otherwise alternative [1] is encoded from
    // receiptList. The true flag makes the tag implicit, matching forceImplicitlyTagged in decode.
    if (this.allOrFirstTier != -1) {
      retVal = new CON_SPEC(0, new INTEGER(this.allOrFirstTier), true);
    } else {
      try {
        retVal = new CON_SPEC(1, ASN.createSequenceOf(this.receiptList), true);
      }
      catch (CodingException ex) {
        // A CodingException is rethrown unchecked as InternalErrorException, not as the declared
        // CodingException.
        throw new InternalErrorException("Error building ASN.1 receiptList: " + ex.toString(), ex);
      }
    }
    return retVal;
  }

  /**
   * Returns a nice formated String representation of this object.
   * May contain linebreaks!
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Returns a nice formated String representation of this object.
   * May contain linebreaks!
   */
  public String toString(boolean printDetails) {
    StringBuffer text = new StringBuffer();
    if (this.allOrFirstTier != -1) {
      // The constructors and decode admit only 0 or 1 here, so any value other than ALL_RECIPIENTS
      // is shown as first tier.
      text.append("allOrFirstTier: " + this.allOrFirstTier +
        ((this.allOrFirstTier == ReceiptsFrom.ALL_RECIPIENTS) ? " (all receipts)" : " (first tier recipients)"));
    } else if ((this.receiptList == null) || (this.receiptList.length <= 0)) {
      text.append("Empty receiptList");
    } else {
      int count = this.receiptList.length;
      // For example, 1 entry gives "Request receipts from 1 recipient" and 3 entries give "Request
      // receipts from 3 recipients".
      text.append("Request receipts from " + count + ((count == 1) ? " recipient" : " recipients"));
      if (printDetails) {
        text.append(":");
        for (int i = 0; i < count; i++) {
          // Recipients are numbered from 1 for display.
          text.append("\nRecipient No " + (i + 1) + ": " + this.receiptList[i]);
        }
      }
    }
    return text.toString();
  }

}
