package iaik.smime.ess;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.Utils;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents the ASN.1 MLExpansionHistory type. MLExpansionHistory
 * is a sequence with each entry of the sequence containing the MLData which
 * identifies a mailing list expanded by an agent.
 * <p>
 * The number of entries is limited to <tt>UB_ML_EXPANSION_HISTORY</tt>;
 * exceeding it causes an MLExpansionHistoryOverflowException.
 * <p>
 * 
 * ASN.1-definition: <br>
 * 
 * <pre>
 *    MLExpansionHistory ::= SEQUENCE SIZE (1..ub-ml-expansion-history) OF MLData
 *    </pre>
 * 
 */
public class MLExpansionHistory extends ESSAttributeValue {
    
  private static boolean debugMode = DebugCMS.getDebugMode() && iaik.smime.ess.MLExpansionHistory.debugMode;
  
  /**
   * The ObjectID of MLExpansionHistory.
   */
  public static final ObjectID oid = ObjectID.mlExpandHistory;
  
  static {
    // register MLExpansionHistory as Attribute of type
    // id-aa-mlExpandHistory
    Attribute.register(oid, MLExpansionHistory.class);
  }

  /**
   * The upper bound of MLData entries.
   */
  public static final int UB_ML_EXPANSION_HISTORY = 64;
  
  /**
   * The Vector of the MLData entries.
   */
  private Vector mlDataEntries = new Vector();

  /**
   * Creates an empty ESSAttributeValue of type MLExpansionHistory.
   */
  public MLExpansionHistory() {

  }

  /**
   * Creates an ESSAttributeValue of type MLExpansionHistory from the given
   * ASN1 encoding.
   * 
   * @param obj 
   *            The ASN1 encoding to parse.
   * 
   * @exception MLExpansionHistoryOverflowException
   *                If more than UB_ML_EXPANSION_HISTORY have been found.
   * @exception CodingException
   *                If the encoding is invalid.
   */
  public MLExpansionHistory(ASN1Object obj) throws MLExpansionHistoryOverflowException, CodingException {
    this();

    decode(obj);
  }

  /**
   * Creates an ESSAttributeValue of type MLExpansionHistory containing only
   * the MLData entry.
   * 
   * @param mlData 
   *            The single ML Data element.
   */
  public MLExpansionHistory(MLData mlData) {
    this();

    // No bound check is needed here, because a single entry cannot exceed UB_ML_EXPANSION_HISTORY.
    this.mlDataEntries.addElement(mlData);
  }

  /**
   * Creates an ESSAttributeValue of type MLExpansionHistory with the given
   * array of mail list record maintaining the order.
   * 
   * @param list 
   *            The array of MLData entries.
   * 
   * @exception MLExpansionHistoryOverflowException
   *                If the number of MLData parameters exceeds
   *                UB_ML_EXPANSION_HISTORY.
   */
  public MLExpansionHistory(MLData[] list) throws MLExpansionHistoryOverflowException {
    this();

    setMLDataList(list);
  }

  
  /**
   * Adds the specified ML Data object to this MLExpansionHistory.
   * 
   * @param entry
   *             The specified MLData object to add
   * 
   * @exception MLExpansionHistoryOverflowException
   *                If the resulting no. of MLData objects of this
   *                MLExpansionHistory exceeds UB_ML_EXPANSION_HISTORY.
   */
  public void addMLData(MLData entry) throws MLExpansionHistoryOverflowException {

    // The entry is appended before the size check, so the array given to the exception holds every
    // entry including the new one. For example, the 65th add reports 65 entries.
    mlDataEntries.addElement(entry);

    int size = mlDataEntries.size();
    if (size > UB_ML_EXPANSION_HISTORY) {
      String msg = "MLExpansion overflow: " + size;

      Vector buf = mlDataEntries;
      MLData[] list = (MLData[]) Util.toArray(buf, MLData.class);

      throw new MLExpansionHistoryOverflowException(msg, list);
    }
  }

  /**
   * Returns the number of MLData entries this MLExpansionHistory consists.
   * 
   * @return The number of MLData entries
   */
  public int countMLDataEntries() {
    return mlDataEntries.size();
  }

  /**
   * Decodes the given ASN1 encoding to an ESSAttributeValue of type
   * MLExpansionHistory.
   * 
   * @param obj
   *             The ASN1 encoding to parse.
   * 
   * @exception MLExpansionHistoryOverflowException
   *                If more than UB_ML_EXPANSION_HISTORY have been found.
   * @exception CodingException
   *                If the encoding is invalid.
   */
  public void decode(ASN1Object obj) throws MLExpansionHistoryOverflowException, CodingException {

    // decode MLData sequence first
    MLData[] mlDataList = (MLData[]) ASN.parseSequenceOf(obj, MLData.class);

    // The whole parsed array is checked before anything is added, so an overflow leaves the
    // current entries untouched.
    int size = mlDataList.length;
    if (size > UB_ML_EXPANSION_HISTORY) {
      // upper bound of UB_ML_EXPANSION_HISTORY exceeded
      String msg = "MLExpansion overflow: " + size;
      throw new MLExpansionHistoryOverflowException(msg, mlDataList);
    }

    // add the found entry to the vector
    for (int i = 0; i < mlDataList.length; i++) {
      // Entries are appended after any that are already present; the vector is not cleared first.
      mlDataEntries.addElement(mlDataList[i]);
    }
  }

  /**
   * Tests whether this MLExpansionHistory equals the given object.
   * 
   * @param obj
   *             The object to which this MLExpansionHistory should be compared
   *             to.
   * 
   * @return True, if the given object is an instance of MLExpansionHistory and
   *         contains the same values as this MLExpansionHistory. False,
   *         otherwise.
   */
  public boolean equals(Object obj) {
    boolean equal = false;

    if (this == obj) {
      equal = true;
    }
    else if (obj instanceof MLExpansionHistory) {
      MLExpansionHistory mlEh = (MLExpansionHistory) obj;

      // Histories with different entry counts are never equal, so encoding is skipped for them.
      if (mlDataEntries.size() == mlEh.mlDataEntries.size()) {
        try {
          // Comparison is by the DER encoding of all entries in order, so the same entries in
          // another order are not equal.
          byte[] eh1 = DerCoder.encode(this.toASN1Object());
          byte[] eh2 = DerCoder.encode(mlEh.toASN1Object());

          equal = CryptoUtils.equalsBlock(eh1, eh2);
        }
        catch (CodingException ignore) {
        }
      }
    }

    // If either side cannot be encoded, the exception is swallowed and equal stays false.
    return equal;
  }

  /**
   * Returns the attribute type id of this ESSAttributeValue. Therefore
   * MLExpansionHistory returns the object id
   * <tt>ObjectID.mlExpandHistory</tt>
   * 
   * @return The object id: mlExpandHistory
   */
  public ObjectID getAttributeType() {
    return MLExpansionHistory.oid;
  }

  /**
   * Gets the last MLData entry in the MLExpansionHistory,
   * 
   * @return The last MLDataEntry.
   * 
   * @see iaik.smime.ess.MLExpansionHistory#getMLData(EntityIdentifier)
   * @see iaik.smime.ess.MLData
   */
  public MLData getLastMLData() {
    // An empty history gives null rather than an exception.
    return mlDataEntries.isEmpty() ? null : (MLData) mlDataEntries.lastElement();
  }

  /**
   * Gets the MLData which belongs to the given mail list ID
   * 
   * @param identifier
   *             The entity identifier of the mailing list.
   * 
   * @return The corresponding MLData to the given list identifier.
   * 
   * @see iaik.smime.ess.MLExpansionHistory#getLastMLData()
   * @see iaik.smime.ess.MLData
   */
  public MLData getMLData(EntityIdentifier identifier) {

    // Entries are scanned in list order, and the first one belonging to the identifier is
    // returned; null is returned if none matches.
    for (Enumeration entries = mlDataEntries.elements(); entries.hasMoreElements();) {
      MLData rec = (MLData) entries.nextElement();
      if (rec.belongsTo(identifier)) {
        return rec;
      }
    }

    return null;
  }

  /**
   * Returns all MLData entries of this MLExpansionHistory as an array
   * maintaining the order.
   * 
   * @return An array of  all MLData entries
   */
  public MLData[] getMLDataList() {
    return (MLData[]) Util.toArray(mlDataEntries, MLData.class);
  }

  /**
   * Gets a hash code value for this MLExpansionHistory.
   * 
   * @return A hash code value for this object.
   */
  public int hashCode() {
    // Only the first entry is hashed. An empty history falls back to the inherited hash code.
    return mlDataEntries.size() == 0 ? super.hashCode() : mlDataEntries.firstElement().hashCode();
  }

  /**
   * Takes the given array of MLData object and sets them as the new MLData
   * entries of this MLExpansionHistory. The previous entries are removed.
   * 
   * @param list 
   *            The array with the new MLData entries.
   * 
   * @exception MLExpansionHistoryOverflowException
   *                If the number of given MLData objects exceeds
   *                UB_ML_EXPANSION_HISTORY.
   * 
   */
  public void setMLDataList(MLData[] list) throws MLExpansionHistoryOverflowException {

    int size = list.length;
    // The size is checked before clearing, so on overflow the previous entries remain. An empty
    // array clears the history.
    if (size > UB_ML_EXPANSION_HISTORY) {
      // upper bound of UB_ML_EXPANSION_HISTORY exceeded
      String msg = "MLExpansion overflow: " + size;
      throw new MLExpansionHistoryOverflowException(msg, list);
    }

    // reset MLData entries
    mlDataEntries.removeAllElements();

    // set mail List entries
    for (int i = 0; i < list.length; i++) {
      mlDataEntries.addElement(list[i]);
    }
  }

  /**
   * Gets the ASN1 representation of this MLExpansionHistory.
   * 
   * @return The ASN1 type of this MLExpansionHistory.
   * 
   * @exception CodingException
   *                If the entries cannot be encoded.
   */
  public ASN1Object toASN1Object() throws CodingException {
    return ASN.createSequenceOf(this.mlDataEntries);
  }

  /**
   * Gets a string representation of this MLExpansionHistory.
   * 
   * @return A string representation of this MLExpansionHistory.
   */
  public String toString() {
    return toString(false);
  }

  /**
   * Gets a string representation of this MLExpansionHistory.
   * 
   * @param showEntries
   *             True, if also all entries (i.e. MLData objects) of this
   *             ExpansionHistory should be printed verbose.
   * 
   * @return A string representation of this MLExpansionHistory.
   */
  public String toString(boolean showEntries) {

    StringBuffer retVal = new StringBuffer();
    // The count chooses singular or plural: 1 gives "1 MLData entry", 3 gives "3 MLData entries".
    // The verbose form ends with a colon instead of a full stop.
    int mlDataEntryCount = mlDataEntries.size();

    // print number of MLData Entries
    retVal.append("This MLExpansionHistory contains ").append(mlDataEntryCount).append(
        " MLData entr").append(mlDataEntryCount == 1 ? "y" : "ies").append(showEntries ? ":" : ".");

    if (showEntries) {
      // print the list of MLData entries
      int j = 1;
      for (Enumeration e = mlDataEntries.elements(); e.hasMoreElements();) {
        MLData rec = (MLData) e.nextElement();
        // Entries are numbered from 1, in list order.
        retVal.append("\nMLData No ").append(j).append(":\n");
        Utils.printIndented(rec.toString(), true, "  ", retVal);
        j++;
      }
    }

    return retVal.toString();
  }
}
