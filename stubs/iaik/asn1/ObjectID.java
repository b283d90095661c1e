/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * ASN.1 OBJECT IDENTIFIER, compared by its dotted id. Objects made with a name register it for the
 * id. The id is checked when encoded.
 */
public class ObjectID extends ASN1Object {
  private static final Map<String, String[]> NAMES = new HashMap<String, String[]>();

  static {
    // Names of further directory attribute types, so decoded names print with their short names.
    String[] n = { "2.5.4.4", "surName", "SURNAME", "2.5.4.5", "serialNumber", "SERIALNUMBER", "2.5.4.7", "localityName", "L",
        "2.5.4.8", "stateOrProvinceName", "ST", "2.5.4.9", "streetAddress", "STREET", "2.5.4.10", "organizationName", "O",
        "2.5.4.11", "organizationalUnitName", "OU", "2.5.4.17", "postalCode", "PC", "2.5.4.42", "givenName", "GIVENNAME",
        "2.5.4.43", "initials", "INITIALS", "2.5.4.44", "generationQualifier", "GENERATION", "2.5.4.46", "dnQualifier", "DNQ",
        "2.5.4.97", "organizationIdentifier", "organizationIdentifier", "0.9.2342.19200300.100.1.25", "domainComponent", "DC",
        "0.9.2342.19200300.100.1.1", "userID", "UID" };
    for (int i = 0; i < n.length; i += 3) NAMES.put(n[i], new String[] { n[i + 1], n[i + 2] });
  }

  public static final ObjectID commonName = new ObjectID("2.5.4.3", "commonName", "CN");
  public static final ObjectID country = new ObjectID("2.5.4.6", "countryName", "C");
  public static final ObjectID title = new ObjectID("2.5.4.12", "title", "T");
  public static final ObjectID postalAddress = new ObjectID("2.5.4.16", "postalAddress");
  public static final ObjectID pseudonym = new ObjectID("2.5.4.65", "pseudonym");
  public static final ObjectID emailAddress = new ObjectID("1.2.840.113549.1.9.1", "emailAddress", "EMAILADDRESS");
  public static final ObjectID contentType = new ObjectID("1.2.840.113549.1.9.3", "contentType");
  public static final ObjectID messageDigest = new ObjectID("1.2.840.113549.1.9.4", "messageDigest");
  public static final ObjectID signingTime = new ObjectID("1.2.840.113549.1.9.5", "signingTime");
  public static final ObjectID countersignature = new ObjectID("1.2.840.113549.1.9.6", "countersignature");
  public static final ObjectID smimeCapabilities = new ObjectID("1.2.840.113549.1.9.15", "smimeCapabilities");
  public static final ObjectID cms_data = new ObjectID("1.2.840.113549.1.7.1", "Data");
  public static final ObjectID cms_signedData = new ObjectID("1.2.840.113549.1.7.2", "SignedData");
  public static final ObjectID cms_envelopedData = new ObjectID("1.2.840.113549.1.7.3", "EnvelopedData");
  public static final ObjectID cms_digestedData = new ObjectID("1.2.840.113549.1.7.5", "DigestedData");
  public static final ObjectID cms_encryptedData = new ObjectID("1.2.840.113549.1.7.6", "EncryptedData");
  public static final ObjectID receipt = new ObjectID("1.2.840.113549.1.9.16.1.1", "Receipt");
  public static final ObjectID cms_authData = new ObjectID("1.2.840.113549.1.9.16.1.2", "AuthenticatedData");
  public static final ObjectID receiptRequest = new ObjectID("1.2.840.113549.1.9.16.2.1", "receiptRequest");
  public static final ObjectID securityLabel = new ObjectID("1.2.840.113549.1.9.16.2.2", "securityLabel");
  public static final ObjectID mlExpandHistory = new ObjectID("1.2.840.113549.1.9.16.2.3", "mlExpandHistory");
  public static final ObjectID contentHint = new ObjectID("1.2.840.113549.1.9.16.2.4", "contentHint");
  public static final ObjectID msgSigDigest = new ObjectID("1.2.840.113549.1.9.16.2.5", "msgSigDigest");
  public static final ObjectID contentIdentifier = new ObjectID("1.2.840.113549.1.9.16.2.7", "contentIdentifier");
  public static final ObjectID equivalentLabels = new ObjectID("1.2.840.113549.1.9.16.2.9", "equivalentLabels");
  public static final ObjectID contentReference = new ObjectID("1.2.840.113549.1.9.16.2.10", "contentReference");
  public static final ObjectID encrypKeyPref = new ObjectID("1.2.840.113549.1.9.16.2.11", "encrypKeyPref");
  public static final ObjectID signingCertificate = new ObjectID("1.2.840.113549.1.9.16.2.12", "signingCertificate");
  public static final ObjectID id_pkix_cps = new ObjectID("1.3.6.1.5.5.7.2.1", "id-qt-cps");
  public static final ObjectID id_pkix_unotice = new ObjectID("1.3.6.1.5.5.7.2.2", "id-qt-unotice");
  public static final ObjectID dateOfBirth = new ObjectID("1.3.6.1.5.5.7.9.1", "dateOfBirth");
  public static final ObjectID placeOfBirth = new ObjectID("1.3.6.1.5.5.7.9.2", "placeOfBirth");
  public static final ObjectID gender = new ObjectID("1.3.6.1.5.5.7.9.3", "gender");
  public static final ObjectID countryOfCitizenship = new ObjectID("1.3.6.1.5.5.7.9.4", "countryOfCitizenship");
  public static final ObjectID countryOfResidence = new ObjectID("1.3.6.1.5.5.7.9.5", "countryOfResidence");
  public static final ObjectID ocsp = new ObjectID("1.3.6.1.5.5.7.48.1", "ocsp");
  public static final ObjectID anyPolicy = new ObjectID("2.5.29.32.0", "anyPolicy");

  private final String id;
  private final String name;
  private final String shortName;

  /** For subclasses that only hold constants; its id is "0.0". */
  protected ObjectID() { this("0.0"); }

  public ObjectID(String id) { this(id, null, null); }

  public ObjectID(String id, String name) { this(id, name, null); }

  public ObjectID(String id, String name, String shortName) {
    super(ASN.ObjectID);
    this.id = id;
    synchronized (NAMES) {
      String[] known = NAMES.get(id);
      if (name != null && known == null) NAMES.put(id, known = new String[] { name, shortName });
      this.name = name != null ? name : known != null ? known[0] : null;
      this.shortName = shortName != null ? shortName : known != null ? known[1] : null;
    }
  }

  public String getID() { return id; }

  /** The registered name, or the dotted id if none is known. */
  public String getName() { return name != null ? name : id; }

  /** The short name (e.g. "CN"), else the name. */
  public String getShortName() { return shortName != null ? shortName : getName(); }

  public String getNameAndID() { return name != null ? name + " (" + id + ")" : id; }

  public Object getValue() { return id; }

  public void setValue(Object value) { throw new UnsupportedOperationException("ObjectID is immutable"); }

  public boolean equals(Object o) { return o instanceof ObjectID && ((ObjectID) o).id.equals(id); }

  public int hashCode() { return id.hashCode(); }

  public String toString() { return getName(); }

  byte[] content() { return encode(id); }

  private static byte[] encode(String id) {
    String[] arcs = id.split("\\.");
    if (arcs.length < 2) throw new IllegalArgumentException("Invalid object id: " + id);
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    BigInteger first = new BigInteger(arcs[0]).multiply(BigInteger.valueOf(40)).add(new BigInteger(arcs[1]));
    for (int i = 1; i < arcs.length; i++) {
      BigInteger v = i == 1 ? first : new BigInteger(arcs[i]);
      if (v.signum() < 0) throw new IllegalArgumentException("Invalid object id: " + id);
      int n = Math.max(1, (v.bitLength() + 6) / 7);
      for (int k = n - 1; k >= 0; k--)
        b.write((v.shiftRight(7 * k).intValue() & 0x7f) | (k > 0 ? 0x80 : 0));
    }
    return b.toByteArray();
  }

  static ObjectID decode(byte[] c) throws CodingException {
    StringBuilder sb = new StringBuilder();
    BigInteger v = BigInteger.ZERO;
    boolean first = true;
    for (int i = 0; i < c.length; i++) {
      v = v.shiftLeft(7).or(BigInteger.valueOf(c[i] & 0x7f));
      if ((c[i] & 0x80) != 0) {
        if (i == c.length - 1) throw new CodingException("Truncated object id");
        continue;
      }
      if (first) {
        int a = v.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : v.intValue() / 40;
        sb.append(a).append('.').append(v.subtract(BigInteger.valueOf(40L * a)));
        first = false;
      } else {
        sb.append('.').append(v);
      }
      v = BigInteger.ZERO;
    }
    if (first) throw new CodingException("Empty object id");
    return new ObjectID(sb.toString());
  }
}
