package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.cms.Utils;

import java.util.Date;

/**
 * MLData is used to convey expanded mailing list membership suitable for
 * inclusion in a later ML Expansion History attribute.
 * 
 * It contains an optional MLReceiptPolicy which if included, indicates that
 * member of the specified mailing list should be getting a receipt according to
 * the specified policy.
 * 
 */
public class MLData implements ASN1Type {

  /**
   * The Optional ML Receipt Policy for the mailing list.
   */
  private MLReceiptPolicy receiptPolicy;

  /**
   * The mailing list ID.
   */
  private EntityIdentifier mailListIdentifier;

  /**
   * Date and Time the mail list was expanded.
   */
  private ChoiceOfTime expansionTime;

  /**
   * Default constructor.
   */
  public MLData() {
  }

  /**
   * Creates a MLData from the given ASN1 encoding.
   * 
   * @param obj
   *             The ASN1 encoding to parse.
   * 
   * @exception CodingException
   *                If the encoding is invalid.
   */
  public MLData(ASN1Object obj) throws CodingException {
    // Decoding happens in decode, which expects the identifier first, the expansion time second
    // and an optional receipt policy third.
    decode(obj);
  }

  /**
   * Creates a MLData with the given mailing list ID and the given expansion
   * time.
   * 
   * @param id
   *             The mailing list ID.
   * @param time
   *             The time the given mailing list ID was expanded.
   * 
   * @exception IllegalArgumentException
   *                If any of the parameters is null.
   */
  public MLData(EntityIdentifier id, Date time) {
    // check arguments
    if (id == null) {
      throw new IllegalArgumentException("Cannot create MLData. Missing mailListIdentifier!");
    }
    if (time == null) {
      throw new IllegalArgumentException("Cannot create MLData. Missing expansionTime!");
    }

    // set values
    this.mailListIdentifier = id;
    // Times set through this constructor are always encoded as GeneralizedTime. A decoded MLData
    // keeps whatever time encoding the parsed data had.
    this.expansionTime = new ChoiceOfTime(time);
    expansionTime.setEncodingType(ASN.GeneralizedTime);
  }

  /**
   * Tests whether this mailing list entry belongs to the given mail list ID.
   * 
   * @param id
   *             The given mail list ID.
   * 
   * @return True, if this record was created from expanding the given mail
   *         list. False, otherwise.
   */
  public boolean belongsTo(EntityIdentifier id) {
    // Only the mailing list identifier is compared. Expansion time and receipt policy are ignored,
    // so this test is looser than equals.
    return mailListIdentifier.equals(id);
  }

  /**
   * Decodes the ASN1 representation of MLData.
   * 
   * @param obj
   *             The ASN1 encoding to parse.
   * 
   * @exception CodingException
   *                If the encoding is invalid.
   */
  public void decode(ASN1Object obj) throws CodingException {
    // Positions are fixed: component 0 is the identifier and component 1 the expansion time, and
    // both are required.
    mailListIdentifier = new EntityIdentifier(obj.getComponentAt(0));
    expansionTime = new ChoiceOfTime(obj.getComponentAt(1));

    // The receipt policy is read only when the sequence has exactly three components; otherwise no
    // policy is read.
    if (obj.countComponents() == 3) {
      receiptPolicy = new MLReceiptPolicy(obj.getComponentAt(2));
    }
  }

  /**
   * Tests if this MLData equals the given object.
   * 
   * @param obj
   *             The object to which this MLData should be compared to.
   * 
   * @return True, if the given object is an instance of MLData and contains the
   *         same values as this MLData. False, otherwise.
   */
  public boolean equals(Object obj) {
    boolean equal = false;

    if (this == obj) {
      equal = true;
    }
    else if (obj instanceof MLData) {
      MLData mlData = (MLData) obj;

      // Expansion times are compared as Date values, so the same instant in different time
      // encodings counts as equal.
      if (mailListIdentifier.equals(mlData.mailListIdentifier)
          && expansionTime.getDate().equals(mlData.expansionTime.getDate())) {
        // If only one side has a policy, equal stays false.
        if (receiptPolicy != null && mlData.receiptPolicy != null) {
          equal = receiptPolicy.equals(mlData.receiptPolicy);
        }
        else if (receiptPolicy == null && mlData.receiptPolicy == null) {
          equal = true;
        }
      }
    }

    return equal;
  }

  /**
   * Gets the date and time when the mailing list of this MLData was expanded.
   * 
   * @return The expansion time, or null if not set.
   */
  public Date getExpansionTime() {
    return expansionTime == null ? null : expansionTime.getDate();
  }

  /**
   * Gets the optional receipt policy for the expanded mailing list this
   * MLData represents.
   * 
   * @return The receipt policy for this mailing list.
   */
  public MLReceiptPolicy getMLReceiptPolicy() {
    return receiptPolicy;
  }

  /**
   * Gets the mailing list identifier for the particular mailing list.
   * 
   * @return The mailing list identifier.
   */
  public EntityIdentifier getMailListIdentifier() {
    return mailListIdentifier;
  }

  /**
   * Gets a hash code value for this MLData.
   * 
   * @return A hash code value for this object.
   */
  public int hashCode() {
    // Only the identifier is hashed. Equals also requires equal identifiers, so objects that are
    // equal share a hash code.
    return mailListIdentifier.hashCode();
  }

  /**
   * Sets the optional receipt policy for the expanded mailing list this
   * MLData represents.
   * 
   * @param policy
   *             The MLReceiptPolicy object.
   */
  public void setMLReceiptPolicy(MLReceiptPolicy policy) {
    this.receiptPolicy = policy;
  }

  /**
   * Gets this MLData as an ASN1 object to encode it.
   * 
   * @return This MLData as an ASN1 object.
   * 
   * @exception CodingException
   *                If some mandatory attributes of MLData are missing.
   */
  public ASN1Object toASN1Object() throws CodingException {

    // check arguments
    if (mailListIdentifier == null) {
      throw new CodingException("Invalid MLData. Missing mailListIdentifier!");
    }
    if (expansionTime == null) {
      throw new CodingException("Invalid MLData. Missing expansionTime!");
    }

    // create SEQ of MLData
    ConstructedType mlDataSeq = new SEQUENCE();

    // The component order must match decode: identifier, time, then the optional policy.
    mlDataSeq.addComponent(mailListIdentifier.toASN1Object());
    mlDataSeq.addComponent(expansionTime.toASN1Object());

    if (receiptPolicy != null) {
      mlDataSeq.addComponent(receiptPolicy.toASN1Object());
    }

    return mlDataSeq;
  }

  /**
   * Returns a string representation of this MLData.
   * 
   * @return A string representation of this MLData.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("mailListIdentifier:\n");
    Utils.printIndented(mailListIdentifier.toString(), true, "  ", buf);
    buf.append("\nexpansionTime: ").append(expansionTime);
    if (receiptPolicy != null) {
      buf.append("\nmlReceiptPolicy: ").append(receiptPolicy);
    }

    return buf.toString();
  }

}
