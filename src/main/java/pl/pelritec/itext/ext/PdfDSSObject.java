package pl.pelritec.itext.ext;

import com.lowagie.text.pdf.PdfName;

import iaik.x509.ocsp.OCSPResponse;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOExceptionWithCause;

/**
 * Class representing Document Security Store objects.
 */
public class PdfDSSObject
{
  /** Array of X.509 CRLs. */
  public static final PdfName OBJECT_CRLS          = new PdfName("CRLs");
  /** Array of OCSP responses. */
  public static final PdfName OBJECT_OCSPS         = new PdfName("OCSPs");
  /** Array of X.509 certificates. */
  public static final PdfName OBJECT_CERTIFCIATES  = new PdfName("Certs");
  /** Single X.509 certificate. */
  public static final PdfName OBJECT_CERTIFCIATE   = new PdfName("Cert");
  /** Single X.509 CRL. */
  public static final PdfName OBJECT_CRL           = new PdfName("CRL");
  /** Single OCSP response. */
  public static final PdfName OBJECT_OCSP          = new PdfName("OCSP");
  
  /** Verification data for signatures. */
  public static final PdfName OBJECT_VRI           = new PdfName("VRI");

  /** Document Security Store (DSS). */
  public static final PdfName OBJECT_DSS           = new PdfName("DSS");
  
  /**
   * The getters return these lists themselves, and the setters store the given list itself, so
   * changes made by callers are shared with this object.
   */
  private List<X509CRL>           crlList   = new ArrayList<X509CRL>();
  private List<OCSPResponse>      ocspList  = new ArrayList<OCSPResponse>();
  private List<X509Certificate>   certList  = new ArrayList<X509Certificate>();  
  
  public PdfDSSObject()
  { /* none */ }

  /**
   * Singular and plural names are handled alike, and each call decodes exactly one object from
   * bytes. An unknown name throws IllegalArgumentException instead of IOException, and a null name
   * throws NullPointerException.
   */
  public void addBytesAs(byte[] bytes, PdfName name) throws IOException
  { 
    if      (name.equals(OBJECT_CRLS) || name.equals(OBJECT_CRL))
    {
      try
      {
    	// Any exception from CRL parsing is wrapped as IOException.
    	getCrlList().add(new iaik.x509.X509CRL(bytes));
      }
      catch (Exception e)
      {
    	throw new IOExceptionWithCause("Error decoding CRL list", e);
      }
    }
    else if (name.equals(OBJECT_OCSPS) || name.equals(OBJECT_OCSP))
    {
      try
      {
	    OCSPResponse response = new OCSPResponse(bytes);    	  

        getOcspList().add(response);
      }
      catch (Exception e)
      {
    	throw new IOExceptionWithCause("Error decoding OCSP Response", e);
      }
    }
    else if (name.equals(OBJECT_CERTIFCIATES) || name.equals(OBJECT_CERTIFCIATE))
    {
      try
      {
    	// Only CertificateException is wrapped here; other exceptions from parsing pass through
    	// unwrapped.
    	getCertList().add(new iaik.x509.X509Certificate(bytes));
      }
      catch (CertificateException e)
      {
        throw new IOExceptionWithCause("Error decoding certificate", e);
      }
    }
    else
      throw new IllegalArgumentException("Unsupported object type: " + name);
  }

  /**
   * Get list of certificates.
   * 
   * @return list of certificates.
   */
  public List<X509Certificate> getCertList()
  {
    return certList;
  }

  /**
   * Get list of CRLs
   * 
   * @return list of CRLs
   */
  public List<X509CRL> getCrlList()
  {
    return crlList;
  }

  /**
   * Get list of OCSP responses.
   * 
   * @return list of OCSPresponses.
   */
  public List<OCSPResponse> getOcspList()
  {
    return ocspList;
  }

  /**
   * Set list of certificates.
   * @param certList list of certificates.
   */
  public void setCertList(List<X509Certificate> certList)
  {
    this.certList = certList;
  }

  /**
   * Set list of CRLs.
   * @param crlList list of CRLs.
   */
  public void setCrlList(List<X509CRL> crlList)
  {
    this.crlList = crlList;
  }

  /**
   * Set list of OCSPs.
   * @param ocspList list of OCSPs.
   */
  public void setOcspList(List<OCSPResponse> ocspList)
  {
    this.ocspList = ocspList;
  }
}
