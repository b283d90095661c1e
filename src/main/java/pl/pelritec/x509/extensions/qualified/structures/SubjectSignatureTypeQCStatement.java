/*
 * Defines a QC statement body carrying one integer signature type, written as an ASN.1 ENUMERATED
 * by toASN1Object and read back by decode. Every construction registers this class with
 * QCStatement under statementID, so QCStatement can map that identifier to this class. The setter
 * and the int constructor reject values outside 1 to 4, the range spanned by the four constants,
 * while decode stores any integer it receives. The default is 1.
 */
package pl.pelritec.x509.extensions.qualified.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ENUMERATED;
import iaik.asn1.ObjectID;
import iaik.x509.extensions.qualified.structures.QCStatement;
import iaik.x509.extensions.qualified.structures.QCStatementInfo;

public class SubjectSignatureTypeQCStatement extends QCStatementInfo
{
	
  public static final ObjectID statementID = new ObjectID("1.2.616.1.101.3.1.1.2", "SubjectSignatureTypeQCStatement");

  public static final int SST_WE_WLASNYM_IMIENIU = 1;
  public static final int SST_UPOWAZNIONY_PRZEDSTAWICIEL = 2;
  public static final int SST_CZLONEK_ORGANU = 3;
  public static final int SST_ORGAN_WLADZY_PUBLICZNEJ = 4;
	
  private int subjectSignatureType = SST_WE_WLASNYM_IMIENIU;
	
  /**
   * Default constructor.
   */
  
  public SubjectSignatureTypeQCStatement() {
   QCStatement.register(statementID, SubjectSignatureTypeQCStatement.class);
  }
	

  public SubjectSignatureTypeQCStatement(int newSubjectSignatureType) {
    // Delegates to the default constructor, so the class is registered even when the range check
    // then throws.
    this();
    if (newSubjectSignatureType<SST_WE_WLASNYM_IMIENIU || newSubjectSignatureType>SST_ORGAN_WLADZY_PUBLICZNEJ)
    {
      throw new IllegalArgumentException("invalid subjectSignatureType");
    }
    this.subjectSignatureType = newSubjectSignatureType;
  }

  public ObjectID getStatementID() {
    return statementID;
  }


  public void decode(ASN1Object asn1Object) throws CodingException {
    try
    {
    	// A value that is not ENUMERATED, or whose content is not an Integer, fails a cast and is
    	// reported as a CodingException without the original exception attached.
    	int intValue = ((Integer) ((ENUMERATED)asn1Object).getValue()).intValue();
    	
        this.subjectSignatureType = intValue;
    }
    catch(Exception e)
    {
      throw new CodingException("Błąd parsowanie struktury SubjectSignatureType.");
    }
  }
  
  public ASN1Object toASN1Object()
  {
    return new ENUMERATED(this.subjectSignatureType);
  }

  public void setSubjectSignatureType(int newSubjectSignatureType) {
    if (newSubjectSignatureType<SST_WE_WLASNYM_IMIENIU || newSubjectSignatureType>SST_ORGAN_WLADZY_PUBLICZNEJ)
    {
      throw new IllegalArgumentException("invalid subjectSignatureType");
    }
    this.subjectSignatureType = newSubjectSignatureType;
  }

  public int getSubjectSignatureType() {
    return this.subjectSignatureType;
  }
	
  public String toString() {
    StringBuffer sb = new StringBuffer(); 
    sb.append("\nsubjectSignatureType: ");
    sb.append(this.subjectSignatureType);	
    return(sb.toString());
  }

}
