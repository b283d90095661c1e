/*
 * Builds, encodes, decodes and password-protects a message whose body is a SEQUENCE of an
 * algorithm identifier, a name, a reference value, an irInfo status string and an optional list of
 * CA certificate entries; the outer SEQUENCE holds that body plus an optional protection OCTET
 * STRING. The protection is a MAC over the DER bytes of the body, keyed by a key derived from a
 * password and the PBMParameter stored as the algorithm identifier's parameters. protect stores
 * this MAC and verify recomputes it, so all body fields must be set first, and any later change to
 * the body means protect must run again. Each CA entry is a SEQUENCE of certificate, type tag and
 * policy string, and getCaPubsArray unpacks the entries into rows.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.security.cipher.SecretKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Random;

import javax.crypto.Mac;

import pl.pelritec.pki.cryptomanager.CryptoManagerException;
import pl.pelritec.pki.cryptomanager.SecretSymmetricalKey;
import pl.pelritec.pki.util.OIDs;

public class IAKMessage
  implements ASN1Type
{
  /**
   * The three type tags addCertificate accepts for a CA entry; it compares against the literal
   * strings, which match these values.
   */
  public static final String CER_SIG = "CER-SIG";
  public static final String MES_SIG = "MES-SIG";
  public static final String DH = "DH";
  /**
   * Starts as an empty SEQUENCE, so a message without entries encodes no list and getCaCerts
   * reports null.
   */
  private SEQUENCE caCerts = new SEQUENCE();

  /**
   * The five values setIrInfo accepts; note that IR_GET_RESPONSE holds "GET-RESPONSE", without the
   * IR prefix.
   */
  public static final String NO_IR = "NO-IR";

  public static final String IR_IN_RA = "IR-IN-RA";

  public static final String IR_CONFIRMED = "IR-CONFIRMED";

  public static final String IR_GET_RESPONSE = "GET-RESPONSE";

  public static final String IR_WAIT = "WAIT";

  private Name name;

  private OCTET_STRING refValue;

  private PrintableString irInfo;

  private AlgorithmID algorithmID;

  /**
   * The MAC bytes; they are kept outside the body, so computing them never includes a previous
   * MAC.
   */
  private OCTET_STRING protection;

  public IAKMessage()
  {
  }

  /**
   * The algorithm identifier is built first and gets a fresh random salt; an iterationCount below
   * 1, a null name or reference, or an irInfo outside the five allowed values each throws before
   * the object is returned.
   */
  public IAKMessage(int iterationCount, Name aName, String aRefValue, String irInfo)
    throws CodingException
  {
    this();

    setDefaultPasswordBaseMac(iterationCount);
    setName(aName);
    setRefValue(aRefValue);
    setIrInfo(irInfo);
  }

  public IAKMessage(byte[] buf)
    throws CodingException
  {
    this();
    if (buf == null) {
      throw new NullPointerException("Cannot parse IAKMessage from a null byte[]!");
    }

    ASN1 asn1 = new ASN1(buf);
    decode(asn1.toASN1Object());
  }

  public IAKMessage(InputStream fis)
    throws IOException, CodingException
  {
    this();
    if (fis == null) {
      throw new IOException("Cannot parse IAKMessage from a null input stream!");
    }

    decode(fis);
  }

  public void addCACert(X509Certificate pubCERT, String type, String policyOID)
    throws CertificateException
  {
    // Re-parses the JDK certificate from its DER encoding so it can be wrapped as a
    // CMPCertificate.
    CMPCertificate pubCMP = new CMPCertificate(new iaik.x509.X509Certificate(pubCERT.getEncoded()));
    addCertificate(pubCMP, type, policyOID);
  }

  public void addCertificate(CMPCertificate pub, String type, String policyOID)
  {
    // Only the type is checked; policyOID is stored as given.
    if ((type == null) || ((!type.equals("CER-SIG")) && (!type.equals("MES-SIG")) && (!type.equals("DH")))) {
      throw new IllegalArgumentException("parameter type=" + type + " not allowed");
    }
    SEQUENCE seq = new SEQUENCE();
    try {
      seq.addComponent(pub.toASN1Object());
    } catch (CodingException e) {
      throw new IllegalArgumentException("certificate can't be parsed");
    }
    seq.addComponent(new PrintableString(type));
    seq.addComponent(new PrintableString(policyOID));
    // Entries are appended in call order, and nothing stops the same certificate being added
    // twice.
    this.caCerts.addComponent(seq);
  }

  /**
   * Replaces the whole list at once; an empty list is rejected, so an empty state comes only from
   * the initial field value.
   */
  public void setCaCerts(SEQUENCE aCaCerts)
  {
    if (aCaCerts == null)
      throw new NullPointerException();
    if (aCaCerts.countComponents() == 0)
      throw new IllegalArgumentException("aCaCerts shouldn't be empty");
    this.caCerts = aCaCerts;
  }

  /**
   * Returns one row of three per entry, holding the CMPCertificate, the type string and the policy
   * string; for example, two added entries give a 2 by 3 array. Returns null when there are no
   * entries. The casts assume every entry has the shape addCertificate builds.
   */
  public Object[][] getCaPubsArray()
  {
    Object[][] obj;
    if ((this.caCerts == null) || (this.caCerts.countComponents() == 0)) {
      obj = (Object[][])null;
    } else {
      int[] dimensions = { this.caCerts.countComponents(), 3 };
      obj = (Object[][])Array.newInstance(Object.class, dimensions);
      for (int i = 0; i < this.caCerts.countComponents(); i++) {
        SEQUENCE seq = (SEQUENCE)this.caCerts.getComponentAt(i);
        // Replaces the row Array.newInstance already allocated with a fresh three-element row.
        obj[i] = new Object[3];
        try {
          obj[i][0] = new CMPCertificate(seq.getComponentAt(0));
        } catch (CodingException e) {
          throw new IllegalArgumentException("certificate can't be parsed");
        }
        obj[i][1] = ((PrintableString)seq.getComponentAt(1)).getValue();
        obj[i][2] = ((PrintableString)seq.getComponentAt(2)).getValue();
      }
    }
    return obj;
  }

  public SEQUENCE getCaCerts()
  {
    if ((this.caCerts == null) || (this.caCerts.countComponents() == 0)) {
      return null;
    }
    return this.caCerts;
  }

  /**
   * The argument must be the outer SEQUENCE: component 0 is the body, read strictly by position 0
   * to 3 with the CA list optional at 4, and component 1, if present, is the protection. Any other
   * failure, such as a wrong cast or a missing index, is rethrown as a CodingException.
   */
  public void decode(ASN1Object aSN1Object)
    throws CodingException
  {
    try
    {
      if (aSN1Object == null) {
        throw new CodingException("Cannot parse IAKMessage from a null object!");
      }

      ASN1Object any = aSN1Object.getComponentAt(0);

      if (!any.isA(ASN.SEQUENCE)) {
        throw new CodingException("IAKData should be SEQUENCE!");
      }

      this.algorithmID = new AlgorithmID(any.getComponentAt(0));

      this.name = new Name(any.getComponentAt(1));

      this.refValue = ((OCTET_STRING)any.getComponentAt(2));

      this.irInfo = ((PrintableString)any.getComponentAt(3));

      if (any.countComponents() > 4) {
        this.caCerts = ((SEQUENCE)any.getComponentAt(4));
      }

      // Protection is taken only when the outer SEQUENCE has exactly two components.
      if (aSN1Object.countComponents() == 2) {
        this.protection = ((OCTET_STRING)aSN1Object.getComponentAt(1));
      }
    }
    catch (CodingException e)
    {
      throw e;
    } catch (Exception e) {
      throw new CodingException(e.getMessage());
    }
  }

  public void decode(InputStream aInputStream)
    throws IOException, CodingException
  {
    if (aInputStream == null) {
      throw new IOException("Cannot parse IAKMessage from a null input stream!");
    }

    ASN1 asn1 = new ASN1(aInputStream);
    ASN1Object aSN1Object = asn1.toASN1Object();
    decode(aSN1Object);
  }

  public byte[] getEncoded()
    throws CodingException
  {
    return DerCoder.encode(toASN1Object());
  }

  public byte[] getProtection()
  {
    // Null means no protection has been set, decoded or computed yet.
    if (this.protection == null)
      return null;
    try {
      return this.protection.getWholeValue();
    } catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
  }

  public void setProtection(byte[] protection)
  {
    this.protection = new OCTET_STRING(protection);
  }

  /**
   * First requires every body field, then derives the key from the password and the PBMParameter,
   * and MACs the DER body with it. The result is computed fresh on each call and is not stored
   * here.
   */
  private OCTET_STRING generateProtection(byte[] password)
    throws CodingException
  {
    if ((getAlgorithmID() == null) || (getName() == null) || (getRefValue() == null) || (this.irInfo == null))
    {
      throw new CodingException("All fields of body of IAKMessage should be set.");
    }

    PBMParameter pBMParameter = getPBMParameter();
    if (pBMParameter == null) {
      throw new CodingException("pBMParameter is null");
    }
    try
    {
      SecretSymmetricalKey secretSymmetricalKey = new SecretSymmetricalKey(password, pBMParameter);

      SecretKey secretKey = secretSymmetricalKey.getSecretSymmetricalKey();

            // The MAC algorithm comes from the PBMParameter, not from the outer algorithm
            // identifier.
            String macOid = pBMParameter.getMac().getAlgorithm().getID();
      Mac aMac = null;
            if(macOid.equals(OIDs.getOID("HMAC-SHA1"))) aMac = Mac.getInstance("HMAC/SHA");
      
            // A MAC OID other than HMAC-SHA1 yields null, so protect then leaves the protection
            // unset.
            if(aMac == null) return null;
      aMac.init(secretKey);
      // These are the same bytes getIAKData returns, so another party can recompute the MAC from
      // the encoded body alone.
      byte[] protection = aMac.doFinal(DerCoder.encode(getANSObjectOfIAKData()));
      return new OCTET_STRING(protection);
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new CodingException(e.getMessage());
    } catch (CryptoManagerException e) {
      throw new CodingException(e.getMessage());
    } catch (IOException e) {
      throw new CodingException(e.getMessage());
    } catch (InvalidKeyException e) {
      throw new CodingException(e.getMessage());
    }
  }

  public void protect(byte[] password)
    throws CodingException
  {
    this.protection = generateProtection(password);
  }

  /**
   * Requires protection to have been set by decode, setProtection or protect; it is compared
   * through equals with a MAC recomputed from the given password.
   */
  public boolean verify(byte[] password)
    throws CodingException
  {
    return this.protection.equals(generateProtection(password));
  }

  public byte[] getIAKData()
    throws CodingException
  {
    return DerCoder.encode(getANSObjectOfIAKData());
  }

  /**
   * Builds the body in the fixed order decode reads back; the CA list is added only when it has
   * entries. Every failure surfaces as a CodingException.
   */
  private ASN1Object getANSObjectOfIAKData()
    throws CodingException
  {
    try {
      if (this.algorithmID == null) {
        throw new CodingException("algorithmIdentifier is empty.");
      }

      if (this.name == null) {
        throw new CodingException("name is empty.");
      }

      if (this.refValue == null) {
        throw new CodingException("refValue is empty.");
      }

      if (this.irInfo == null) {
        throw new CodingException("irInfo is empty.");
      }

      SEQUENCE seqIAKData = new SEQUENCE();

      seqIAKData.addComponent(this.algorithmID.toASN1Object());

      seqIAKData.addComponent(this.name.toASN1Object());

      seqIAKData.addComponent(this.refValue);

      seqIAKData.addComponent(this.irInfo);

      if ((this.caCerts != null) && (this.caCerts.countComponents() > 0)) {
        seqIAKData.addComponent(this.caCerts);
      }
      return seqIAKData;
    }
    catch (Exception e) {
      throw new CodingException(e.getMessage());
    }
  }

  public void setAlgorithmID(AlgorithmID tid)
  {
    this.algorithmID = tid;
  }

  public AlgorithmID getAlgorithmID()
  {
    return this.algorithmID;
  }

  public void setName(Name aName)
  {
    if (aName == null)
      throw new NullPointerException();
    this.name = aName;
  }

  public Name getName()
  {
    return this.name;
  }

  /**
   * Stored as UTF-16 bytes, which Java writes with a leading byte-order mark, so "A" becomes 4
   * bytes; getRefValue decodes with the same charset to get the string back.
   */
  public void setRefValue(String aRefValue)
  {
    if (aRefValue == null)
      throw new NullPointerException();
    try
    {
      this.refValue = new OCTET_STRING(aRefValue.getBytes("UTF-16"));
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e.toString());
    }
  }

  /**
   * Decodes the stored bytes as UTF-16, undoing setRefValue.
   */
  public String getRefValue() {
    try {
      return new String((byte[])(byte[])this.refValue.getValue(), "UTF-16");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e.toString());
    }
  }

  public void setIrInfo(String aIrInfo)
  {
    if (aIrInfo == null)
      throw new NullPointerException();
    if ((!aIrInfo.equals("NO-IR")) && (!aIrInfo.equals("IR-IN-RA")) && (!aIrInfo.equals("IR-CONFIRMED")) && (!aIrInfo.equals("GET-RESPONSE")) && (!aIrInfo.equals("WAIT")))
    {
      throw new IllegalArgumentException("Value=" + aIrInfo + " not allowed for irInfo!");
    }
    this.irInfo = new PrintableString(aIrInfo);
  }

  public String getIrInfo() {
    return (String)this.irInfo.getValue();
  }

  /**
   * Packs a new random salt, SHA-1 as the one-way function, the iteration count and HMAC-SHA1 as
   * the MAC into a PBMParameter, then wraps its encoding under the PasswordBasedMac OID. Each call
   * draws a new salt, so two calls never share a key derivation unless the salts happen to match.
   */
  private static AlgorithmID buildDefaultPBMac(int iterationCount)
    throws CodingException
  {
    if (iterationCount < 1) {
      throw new IllegalArgumentException("iterationCount should be greater then 0");
    }

    OCTET_STRING salt = new OCTET_STRING(generateSalt().getBytes());

    PBMParameter pBMParameter = new PBMParameter(salt, AlgorithmID.sha1, new INTEGER(iterationCount), new AlgorithmID(OIDs.getOID("HMAC-SHA1"), "HMAC-SHA1"));

    ObjectID oid = new ObjectID(OIDs.getOID("PasswordBasedMac"), "PasswordBasedMac");

    return new AlgorithmID(oid, pBMParameter.toASN1Object());
  }

  /**
   * Returns the DER encoding of a freshly built identifier, with a new salt on each call.
   */
  public static byte[] buildPasswordBaseMac(int iterationCount)
    throws CodingException
  {
    return DerCoder.encode(buildDefaultPBMac(iterationCount).toASN1Object());
  }

  public void setDefaultPasswordBaseMac(int iterationCount)
    throws CodingException
  {
    this.algorithmID = buildDefaultPBMac(iterationCount);
  }

  /**
   * Builds a 20-character salt, each character picked from validList by a SecureRandom index.
   */
  private static String generateSalt()
  {
    String validList = "ABCDEFGHIJKLMNOPRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
    String result = "";
    Random random = new SecureRandom();
    for (int i = 0; i < 20; i++) {
      int randomDigit = random.nextInt(validList.length() - 1);
      result = result + validList.substring(randomDigit, randomDigit + 1);
    }
    return result;
  }

  /**
   * Parses the parameters of the current algorithm identifier, so algorithmID must already be set.
   */
  public PBMParameter getPBMParameter()
    throws CodingException
  {
    return new PBMParameter(this.algorithmID.getParameter());
  }

  /**
   * Body first, then protection if present: the layout the decode method reads.
   */
  public ASN1Object toASN1Object()
    throws CodingException
  {
    try
    {
      SEQUENCE seqIAKMessage = new SEQUENCE();

      seqIAKMessage.addComponent(getANSObjectOfIAKData());

      if (this.protection != null) {
        seqIAKMessage.addComponent(this.protection);
      }
      return seqIAKMessage;
    }
    catch (CodingException e) {
      throw e;
    } catch (Exception e) {
      throw new CodingException(e.toString());
    }
  }

  /**
   * Shows each field or notes that it is absent; CA entries are unpacked through getCaPubsArray.
   */
  public String toString() {
    StringBuffer stringbuffer = new StringBuffer();

    if (this.algorithmID != null)
      stringbuffer.append("\nalgorithmID:" + this.algorithmID.toString());
    else {
      stringbuffer.append("\nalgorithmID is null");
    }
    if (this.name != null)
      stringbuffer.append("\nname:" + this.name.toString());
    else {
      stringbuffer.append("\nname is null");
    }
    if (this.refValue != null)
      stringbuffer.append("\nrefValue:" + this.refValue.toString());
    else {
      stringbuffer.append("\nrefValue is null");
    }
    if (this.irInfo != null)
      stringbuffer.append("\nirInfo:" + this.irInfo.toString());
    else {
      stringbuffer.append("\nirInfo is null");
    }
    if ((this.caCerts != null) && (this.caCerts.countComponents() > 0)) {
      Object[][] obj = getCaPubsArray();
      for (int i = 0; i < obj.length; i++) {
        stringbuffer.append("\nCACert " + i + ":");
        stringbuffer.append("\ncertificate:\n" + ((CMPCertificate)obj[i][0]).toString());
        stringbuffer.append("\ntype:" + obj[i][1]);
        stringbuffer.append("\npolicyOID:" + obj[i][2]);
      }
    } else {
      stringbuffer.append("\nCACerts not set");
    }
    if (this.protection != null)
      stringbuffer.append("\nprotection:" + this.protection.toString());
    else {
      stringbuffer.append("\nprotection not set");
    }
    return stringbuffer.toString();
  }

  /**
   * Writes the DER encoding of the outer SEQUENCE, including the protection when it is set.
   */
  public void writeTo(OutputStream o)
    throws IOException, CodingException
  {
    o.write(getEncoded());
  }
}
