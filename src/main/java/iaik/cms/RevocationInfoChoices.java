package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.Name;
import iaik.x509.X509CRL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Implements the RevocationInfoChoices of the Cryptographic Message Syntax.
 * 
 * <pre>
 * 
 * RevocationInfoChoices ::= SET OF RevocationInfoChoice
 * 
 * RevocationInfoChoice ::= CHOICE {
 * crl X509CRL,
 * other [1] IMPLICIT OtherRevocationInfoFormat }
 * 
 * OtherRevocationInfoFormat ::= SEQUENCE {
 * otherRevInfoFormat OBJECT IDENTIFIER,
 * otherRevInfo ANY DEFINED BY otherRevInfoFormat }
 * 
 * </pre>
 * 
 */

public class RevocationInfoChoices
{
  /**
   * Holds only X509CRL and OtherRevocationInfo objects, in insertion order; addRevocationInfo
   * enforces the types.
   */
  private Vector revocationInfos;

  /**
   * Creates new RevocationInfoChoices.
   */

  public RevocationInfoChoices()
  {
    this.revocationInfos = new Vector();
  }

  /**
   * Creates new RevocationInfoChoices.
   * 
   * @param componentsStream the input stream with the components
   * @throws IOException if an I/O error occurs
   * @throws CMSParsingException if parsing failed
   */

  public RevocationInfoChoices(InputStream componentsStream)
    throws IOException,
      CMSParsingException
  {
    this();
    // decode appends to the freshly created list, so a SET with no entries leaves it empty.
    decode(componentsStream);
  }

  /**
   * @return the number of other revocations
   */

  private int countOtherRevocationInfos()
  {
    int count = 0;
    for (Enumeration en = revocationInfos.elements(); en.hasMoreElements();) {
      if (en.nextElement() instanceof OtherRevocationInfo)
        count++;
    }
    return count;
  }

  /**
   * @return the number of X509CRLs
   */
  private int countX509CRLs()
  {
    int count = 0;
    for (Enumeration en = revocationInfos.elements(); en.hasMoreElements();) {
      if (en.nextElement() instanceof X509CRL)
        count++;
    }
    return count;
  }

  /**
   * Adds the given revocation info.
   * 
   * @param revocationInfo the revocation info
   */

  public void addRevocationInfo(CRL revocationInfo)
  {
    // null fails both instanceof tests and is rejected with the same IllegalArgumentException.
    if (!(revocationInfo instanceof X509CRL || revocationInfo instanceof OtherRevocationInfo))
      throw new IllegalArgumentException("Only iaik.x509.X509CRLs or iaik.cms.OtherCRLs are allowed!");
    revocationInfos.addElement(revocationInfo);
  }

  /**
   * Add revocation info to this RevocationInfoChoices.
   * 
   * @param revocationInfos The revocation info to add to this RevocationInfoChoices.
   */

  public void addRevocationInfos(CRL[] revocationInfos)
  {
    for (int i = 0; i < revocationInfos.length; i++) {
      addRevocationInfo(revocationInfos[i]);
    }
  }

  /**
   * @return true if there are OtherRevocationInfos in this object
   */
  public boolean containsOtherRevocationInfos()
  {
    for (Enumeration en = revocationInfos.elements(); en.hasMoreElements();) {
      if (en.nextElement() instanceof OtherRevocationInfo) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return true if this RevocationInfoChoices contains X509CRLs
   */
  public boolean containsX509CRLs()
  {
    for (Enumeration en = revocationInfos.elements(); en.hasMoreElements();) {
      if (en.nextElement() instanceof X509CRL) {
        return true;
      }
    }
    return false;

  }

  /**
   * Decodes the given input stream.
   * 
   * @param componentsStream the input stream with the components.
   * @throws CMSParsingException if parsing failed
   * @throws IOException if an I/O error occurs
   */

  public void decode(InputStream componentsStream)
    throws CMSParsingException,
      IOException
  {
    DerInputStream revInfo = componentsStream instanceof DerInputStream ? (DerInputStream)componentsStream
        : new DerInputStream(componentsStream);
    // From here on only the SET's content is read; nextTag() returns -1 at its end. Entries are
    // appended, and existing ones are not cleared.
    revInfo = revInfo.readSet();

    try {
      while (revInfo.nextTag() > -1)
        if (revInfo.nextIsContextSpecific()) {
          int implicitTag;
          // Only [1], the other alternative, is valid. 16 is the universal SEQUENCE tag number, so
          // the implicitly tagged content is read back as a SEQUENCE.
          if ((implicitTag = revInfo.readContextSpecific(16)) != 1)
            throw new CMSParsingException("Invalid implicit tag " + implicitTag
                + " for RevocationInfoChoices!");
          DerInputStream on = revInfo.readSequence();
          // The format OID comes first; the rest of the SEQUENCE is left for OtherRevocationInfo
          // to read.
          ObjectID otherRevInfoFormat = on.readObjectID();
          try {
            revocationInfos.addElement(new OtherRevocationInfo(otherRevInfoFormat, on));
          } catch (CodingException x) {
            throw new CMSParsingException("Error parsing other revocation info: " + x.getMessage());
          }
        } else
          revocationInfos.addElement(new X509CRL(revInfo));
    } catch (CRLException e) {
      // Only CRLException is wrapped; an IOException from the stream propagates.
      throw new CMSParsingException(e.getMessage());
    }
  }

  /**
   * @return all the OtherRevocationInfos in this object
   */
  public OtherRevocationInfo[] getOtherRevocationInfos()
  {
    Vector otherCRLs = new Vector();
    for (Enumeration en = revocationInfos.elements(); en.hasMoreElements();) {
      Object o = en.nextElement();
      if (o instanceof OtherRevocationInfo)
        otherCRLs.addElement(o);
    }
    OtherRevocationInfo[] inf = new OtherRevocationInfo[otherCRLs.size()];
    otherCRLs.copyInto(inf);
    return inf;
  }

  /**
   * Return the revocation informations. Only X509CRLs and OtherRevocationInfos are in there and you
   * have to cast them.
   * 
   * @return The revocation informations contained in this RevocationInfoChoices object. The array will
   *         be filled with X509CRLs and OtherRevocationInfos.
   */

  public CRL[] getRevocationInfos()
  {
    CRL[] revocationInfos2 = new CRL[revocationInfos.size()];
    revocationInfos.copyInto(revocationInfos2);
    return revocationInfos2;
  }

  /**
   * Retrieve the X509CRL out of this RevocationInfoChoices object, which was issued by the given name.
   * This method will iterate through all the X509CRLs in this RevocationInfoChoices and will return the
   * one, which was issued by the given name.
   * 
   * @param issuerName The distinguished name of the issuer of the CRLs to retrieve.
   * @return The CRL that was issued by the given name or null, if no such CRL could be found.
   */

  public X509CRL getX509CRL(Name issuerName)
  {
    X509CRL crl;
    for (Enumeration en = revocationInfos.elements(); en.hasMoreElements();) {
      CRL obj = (CRL)en.nextElement();
      if (obj instanceof X509CRL) {
        crl = (X509CRL)obj;
        // Returns the first match in insertion order; a later CRL from the same issuer is never
        // returned.
        if (crl.getIssuerDN().equals(issuerName))
          return crl;
      }
    }
    return null;
  }

  /**
   * Return the X509CRLs out of this RevocationInfoChoices object.
   * 
   * @return the X509CRLs included in this RevocationInfoChoices object.
   */

  public X509CRL[] getX509CRLs()
  {
    Vector crls = new Vector();
    Object obj;
    for (Enumeration en = revocationInfos.elements(); en.hasMoreElements();) {
      obj = en.nextElement();
      if (obj instanceof X509CRL)
        crls.addElement(obj);
    }
    X509CRL[] crls2 = new X509CRL[crls.size()];
    crls.copyInto(crls2);
    return crls2;
  }

  /**
   * Returns true if this RevocationInfoChoices does not contain any CRLs.
   * 
   * @return true if this RevocationInfoChoices does not contain any CRLs.
   */
  public boolean isEmpty()
  {
    return revocationInfos.isEmpty();
  }

  /**
   * Remove all revocation info from this RevocationInfoChoices. This method will remove all X509CRLs and
   * OtherRevocationInfos.
   */
  public void removeAllRevocationInfos()
  {
    revocationInfos.removeAllElements();
  }

  /**
   * Set the given RevocationInfos to this RevocationInfoChoices object. Only X509CRLs and
   * OtherRevocationInfos are allowed in this array, otherwise an IllegalArgumentException will be
   * thrown.
   * 
   * @param revocationInfos The revocation informations to set as X509CRLs or OtherRevocationInfos. Only
   *            X509CRLs and OtherRevocationInfos are allowed in this array.
   * 
   */
  public void setRevocationInfos(CRL[] revocationInfos)
  {
    // The list is cleared before the elements are checked, so a rejected element leaves only the
    // elements before it in place.
    this.revocationInfos.removeAllElements();
    addRevocationInfos(revocationInfos);
  }

  /**
   * Returns the DER encoding of this RevocationInfoChoices object.
   * 
   * @return The DER encoding of this RevocationInfoChoices as an ASN.1 SET.
   * 
   * @exception CodingException if a problem occurred during the encoding.
   */
  public ASN1Object toASN1Object()
    throws CodingException
  {
    ConstructedType revocationInfo = new iaik.asn1.SET();
    for (Enumeration en = revocationInfos.elements(); en.hasMoreElements();) {
      CRL crl = (CRL)en.nextElement();
      if (crl instanceof X509CRL) {
        revocationInfo.addComponent(((X509CRL)crl).toASN1Object());
      } else if (crl instanceof OtherRevocationInfo) {
        OtherRevocationInfo otherCRL = (OtherRevocationInfo)crl;
        // Written as [1] IMPLICIT SEQUENCE of format OID and info, the layout decode reads back.
        ConstructedType otherRevInfo = new SEQUENCE();
        otherRevInfo.addComponent(otherCRL.getOtherRevInfoFormat());
        otherRevInfo.addComponent(otherCRL.toASN1Object());
        // other [1] IMPLICIT OtherRevocationInfoFormat
        revocationInfo.addComponent(new CON_SPEC(1, otherRevInfo, true));
      } else
        throw new CodingException("Unknown recovationInfo type: " + crl.getType() + "!");
    }
    return revocationInfo;
  }

  /**
   * Returns the string-representation of this RevocationInfoChoices object.
   * 
   * @return A short summary of the revocation infos in this object.
   */
  public String toString()
  {
    // The "CRLs" figure is the total size, with the other revocation infos included.
    String buf = "CRLs: " + revocationInfos.size() + (" -- " + countOtherRevocationInfos())
        + " other revocation info(s)\n";
    return buf;
  }

  /**
   * Writes the DER encoding of this RevocationInfoChoices to the given output stream.
   * 
   * @param outStream the output stream
   * @throws IOException if an i/o error occurs
   */

  public void writeTo(OutputStream outStream)
    throws IOException
  {
    try {
      DerCoder.encodeTo(toASN1Object(), outStream);
    } catch (CodingException e) {
      // Coding failures surface as IOException carrying the original exception's text.
      throw new IOException(e.toString());
    }
  }

  // Debug constants
  private static boolean debugMode = DebugCMS.getDebugMode() && RevocationInfoChoices.debugMode;

}
