package pl.pelritec.itext.ext;

import com.lowagie.text.pdf.PdfIndirectReference;

import java.util.HashMap;
import java.util.Map;

/** Result set of a single signature. */
public class SignatureResultSet
{
  /** Resulting data for inputObjects. */
  public Map<Object, PdfIndirectReference> objectRefs = new HashMap<Object, PdfIndirectReference>();
  
  /** Resulting data for signature dictionary. */
  public byte[] signatureBlock = null;
}
