package pl.pelritec.itext.ext;

import com.lowagie.text.pdf.PdfArray;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Result sets for document. Contains arrays of DSS objects and result sets for signatures.
 */
public class ResultSets
{
  /** Input objects. */
  public Map<String, Collection<Object>> inputObjects;
  /** Certificates array: to be put in DSS dictionary. */
  public PdfArray                        certsArray = new PdfArray();
  /** OCSPs array: to be put in DSS dictionary. */  
  public PdfArray                        ocspsArray = new PdfArray();
  /** CRLs array: to be put in DSS dictionary. */
  public PdfArray                        crlsArray  = new PdfArray();
  
  /** Signature ResultSet. */
  public Map<String, SignatureResultSet> signatureMap = new HashMap<String, SignatureResultSet>();
  
  /**
   * inputObjects starts null and must be assigned before use. The three DSS arrays and the
   * signature map start empty.
   */
  public ResultSets()
  { /* none */ }
}
