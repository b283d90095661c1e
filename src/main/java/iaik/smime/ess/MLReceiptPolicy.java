package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.NULL;
import iaik.asn1.structures.GeneralNames;
import iaik.smime.ess.utils.ESSUtil;

/**
 * This class represents the ASN.1 MLReceiptPolicy type.
 * 
 * MLReceiptPolicy indicates whether receipts should be returned for a
 * mailing list, and if so, to which recipients instead of or in addition to
 * the originator.
 * 
 * 
 * ASN.1 definition:
 * 
 * <pre>
 *  MLReceiptPolicy ::=  CHOICE {
 *    none                [0] NULL,
 *    insteadOf           [1] SEQUENCE OF GeneralNames,
 *         -- recipient-ids that represent the list
 * 
 *    inAdditionTo        [2] SEQUENCE OF GeneralNames
 *         -- recipient-ids that represent the list
 *  }
 *  </pre>
 * 
 * 
 */
public class MLReceiptPolicy implements Cloneable {
  /**
   * No receipt needed.
   */
  public final static int NONE = 0;

  /**
   * Receipt needed instead of default.
   */
  public final static int INSTEAD_OF = 1;

  /**
   * Receipt needed in addition to default.
   */
  public final static int IN_ADDITION_TO = 2;

  /**
   * The value of this MLReceiptPolicy.
   */
  private int value;

  /**
   * The List of the member list receipt receivers.
   */
  private GeneralNames[] recipientList;

  /**
   * Creates an empty ASN1 composition of type MLReceiptPolicy.
   * 
   * @param value 
   *            The value of this MLReceiptPolicy.
   * 
   * @exception IllegalArgumentException
   *                If the value is something different than 0, 1 or 2.
   */
  public MLReceiptPolicy(int value) {

    // check value
    if (value < NONE || value > IN_ADDITION_TO) {
      throw new IllegalArgumentException("Invalid value: " + value + ". Must be " + NONE + ", "
          + INSTEAD_OF + ", or " + IN_ADDITION_TO);
    }

    // The value doubles as the context-specific tag number used in encoding, so 0, 1 and 2 must
    // stay aligned with the CHOICE alternatives.
    this.value = value;
  }

  /**
   * Creates an ASN1 composition of type MLReceiptPolicy from the ASN1 encoding
   * given.
   * 
   * @param obj 
   *            The ASN1 encoding to decode.
   * 
   * @exception CodingException
   *                If the given encoding is invalid.
   */
  public MLReceiptPolicy(ASN1Object obj) throws CodingException {
    decodePolicy(obj);
  }

  /**
   * Decodes the ASN1 representation of type MLReceiptPolicy.
   * 
   * @param obj 
   *            The ASN1 encoding to parse.
   * 
   * @exception CodingException
   *                If the encoding is invalid.
   */
  private void decodePolicy(ASN1Object obj) throws CodingException {
    // check object
    if (!obj.isA(ASN.CON_SPEC)) {
      throw new CodingException("Invalid MLReceiptPolicy encoding. Expected a context specific!");
    }
    // determine actual policy
    CON_SPEC con = (CON_SPEC) obj;
    // The tag number of the chosen CHOICE alternative becomes the policy value directly.
    this.value = con.getAsnType().getTag();

    // check value
    if (value < NONE || value > IN_ADDITION_TO) {
      throw new CodingException("Invalid tag: " + value + ". Must be " + NONE + ", " + INSTEAD_OF
          + ", or " + IN_ADDITION_TO);
    }

    // recipient list should only be present in case of type
    // insteadOf and inAdditionTo
    if (value > NONE) {
      // set the CON_SPEC implicitly tagged to SEQUENCE
      con.forceImplicitlyTagged(ASN.SEQUENCE);

      // parse sequenceOf for GeneralNames
      ASN1Object recipients = (ASN1Object) con.getValue();
      // The implicit tag hides the SEQUENCE OF type, so the content is forced to SEQUENCE before
      // its GeneralNames are parsed. For NONE the NULL content is not read and recipientList stays
      // null.
      this.recipientList = (GeneralNames[]) ASN.parseSequenceOf(recipients,
          GeneralNames.class);
    }
  }

  /**
   * Returns a clone of this MLReceiptPolicy.
   * 
   * @return A copy of this MLReceiptPolicy.
   */
  public Object clone() {
    MLReceiptPolicy clone = null;

    try {
      clone = (MLReceiptPolicy) super.clone();
      clone.value = this.value;

      // handle arguments
      if (value > NONE && recipientList != null && recipientList.length > 0) {

        clone.recipientList = new GeneralNames[recipientList.length];

        for (int i = 0; i < recipientList.length; i++) {
          // Each GeneralNames is rebuilt from its DER encoding so the clone shares no recipient
          // objects with this policy.
          clone.recipientList[i] = new GeneralNames(DerCoder
              .decode(DerCoder.encode(recipientList[i].toASN1Object())));
        }
      }

    }
    catch (CloneNotSupportedException ignore) {
    }
    catch (CodingException e) {
      // The error is rethrown unchecked because clone cannot declare CodingException.
      throw new ESSRuntimeException("Error cloning recipientList: " + e.toString());

    }
    return clone;
  }

  /**
   * Tests whether this MLReceiptPolicy equals the given object.
   * 
   * @param obj 
   *            The object to which this MLReceiptPolicy is compared to.
   * 
   * @return True, if the given object is an instance of MLReceiptPolicy and
   *         contains the same values as this MLReceiptPolicy. False, otherwise.
   */
  public boolean equals(Object obj) {
    boolean equal = false;

    if (this == obj) {
      equal = true;
    }
    else if (obj instanceof MLReceiptPolicy) {
      MLReceiptPolicy policy = (MLReceiptPolicy) obj;

      // same tag
      if (value == policy.value) {

        // NONE doesn't have any values
        if (value == NONE) {
          // NONE carries no recipients, so a matching tag is enough.
          equal = true;
        }
        else {
          equal = java.util.Arrays.equals(recipientList, policy.recipientList);
        }
      }
    }

    return equal;
  }

  /**
   * Gets the list of recipients to which receipts should be returned.
   * 
   * @return The GeneralNames of the recipients, which want a message receipt.
   */
  public GeneralNames[] getRecipientList() {
    return recipientList;
  }

  /**
   * Gets the value of this MLReceiptPolicy.
   * 
   * @return The value of this MLReceiptPolicy: 0,1,2.
   */
  public int getValue() {
    return value;
  }

  /**
   * Gets a hash code value for this MLReceiptPolicy.
   * 
   * @return A hash code value for this object.
   */
  public int hashCode() {
    // Only the value is hashed. Equals also requires equal values, so policies that are equal
    // share a hash code.
    int hashCode = value;

    return hashCode;
  }

  /**
   * Sets up the recipient list for the mailing list.
   * 
   * @param recipientList
   *             The recipient list of the mailing list.
   * 
   * @exception IllegalArgumentException
   *                If the value of this policy is NONE.
   */
  public void setRecipientList(GeneralNames[] recipientList) {
    if (value == NONE) {
      // A NONE policy encodes as NULL and has no place for recipients.
      throw new IllegalArgumentException("Recipient list not required; no receipt should be sent (value = NONE).");
    }

    this.recipientList = recipientList;
  }

  /**
   * Sets up the recipient list for the mailing list.
   * 
   * @param recipientList
   *             The recipient list of the mailing list as Strings.
   * 
   * @exception IllegalArgumentException
   *                If the value of this policy is NONE.
   */
  public void setRecipientList(String[] recipientList) {
    if (value == NONE) {
      // The same rule as the GeneralNames variant: NONE takes no recipients.
      throw new IllegalArgumentException("Recipient list not required; no receipt should be sent (value = NONE).");
    }

    this.recipientList = new GeneralNames[recipientList.length];
    for (int i = 0; i < recipientList.length; i++) {
      // Each string becomes its own GeneralNames entry, keeping array order.
      this.recipientList[i] = ESSUtil.createGeneralNames(recipientList[i]);
    }
  }

  /**
   * Gets this MLReceiptPolicy as ASN1 composition.
   * 
   * @return This MLReceiptPolicy as ASN1 encoding.
   * 
   * @exception CodingException
   *                If this MLReceiptPolicy is initialized with value > 0 but
   *                with a missing recipient list.
   */
  public ASN1Object toASN1Object() throws CodingException {

    ASN1Object con;

    // NONE encodes as [0] NULL; the other values encode as their tag around a SEQUENCE OF
    // GeneralNames. The final CON_SPEC flag tags implicitly, which matches decoding forcing the
    // content back to SEQUENCE.
    if (value == NONE) {
      con = new NULL();
    }
    else {
      // INSTEAD_OF and IN_ADDITION_TO need at least one recipient, so a null or empty list stops
      // encoding here.
      if (recipientList == null || recipientList.length == 0) {
        String msg = "Missing recipient list to return to a receipt " +
            (value == INSTEAD_OF ? "instead of" : "in addition to") + " the originator!";
        throw new CodingException(msg);
      }

      con = ASN.createSequenceOf(recipientList);
    }

    // return the tagged value
    return new CON_SPEC(value, con, true);
  }

  /**
   * Gets this MLReceiptPolicy as string.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();

    // Only NONE reads "must not". Recipients are listed only when some are present.
    buffer.append("Receipts " + (value == NONE ? "must not" : "should") + " be returned");

    if (value > NONE && recipientList != null && recipientList.length > 0) {
      buffer.append(" to the following list of recipients "
          + (value == INSTEAD_OF ? "instead of" : "in addition to") + " the originator:");

      for (int i = 0; i < recipientList.length; i++) {
        buffer.append("\nrecipient ").append(i + 1).append(": ").append(recipientList[i]);
      }
    }

    return buffer.toString();
  }

}
