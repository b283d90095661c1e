package iaik.cms;

import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.PolicyInformation;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.security.provider.IAIK;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.ESSCertIDv2;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.utils.CryptoUtils;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class offers some static utility functions.
 *
 */
public class Utils
{



  /**
   * The value -1 means the version has not been read yet; getIaikProviderVersion fills it on its
   * first call.
   */
  static double cachedIaikProviderVersion = -1;

  private Utils()
  {
  }

  /**
   * Unwrap the given inputstream. The octet string content is read repeatedly
   * by invoking readOctetString, as long as the resulting stream is itself a
   * DerInputStream. The first stream that is not a DerInputStream is returned.
   *
   * @param is The InputStream to unwrap.
   * @return The inner unwrapped InputStream.
   * @exception IOException If an I/O error occurs.
   */
  static InputStream unwrapOctetStream(DerInputStream is)
    throws IOException
  {
    // Each readOctetString result that is itself a DerInputStream is taken as one more nested
    // OCTET STRING level. For two nested levels the loop reads twice and returns the third stream.
    while(true) {
      InputStream inputStream = is.readOctetString();

      if (!(inputStream instanceof DerInputStream))
        return(inputStream);

      is = (DerInputStream) inputStream;
    }
  }

  /**
   * Adds a messageDigest attribute to the array of <code> Attribute </code> objects,
   * using the specified digest value. If <code>attributes</code> is <code>null</code>,
   * empty or already contains a messageDigest attribute, it is returned unchanged.
   *
   * @param attributes the  attributes to which the attribute is to be added.
   * @param digest the digest value to be used.
   * @return the updated attributes array.
   * @exception CMSException if the messageDigest attribute cannot be created.
   */
  static Attribute[] addMessageDigestAttribute(Attribute [] attributes, byte [] digest)
    throws CMSException
  {
    Attribute [] extendedAttribs;
    int i, attribsSize;

    // A null or empty array comes back as it is, so no messageDigest attribute is added to an
    // empty attribute set.
    if ((attributes == null) || (attributes.length <= 0))
      return(attributes);

    attribsSize = attributes.length;
    for (i = 0; i < attribsSize; i++) {
      // An existing messageDigest attribute is kept as it is; the given digest is not used to
      // replace it.
      if (attributes[i].getType().equals(ObjectID.messageDigest)) {
        extendedAttribs = attributes;
        return(extendedAttribs); // skip adding a messageDigest attribute
      }
    }

    try {
      extendedAttribs = (Attribute[]) Util.resizeArray(attributes, attribsSize + 1);
      // The new attribute takes the slot just past the old last element: with 3 attributes it goes
      // at index 3.
      extendedAttribs [attribsSize] = new Attribute(new CMSMessageDigest(digest));
    }
    catch (Exception ex) {
      // Every failure, including one while resizing, becomes a CMSException that carries only the
      // message text.
      throw new CMSException("Unable to calculate MessageDigest attribute: " + ex.getMessage());
    }

    return(extendedAttribs);
  }

  /**
   * Builds an X509Certificate chain from an array of certificates and 
   * an initial user-supplied X509Certificate.
   * 
   * @param userCertificate the initial certificate of the signer. Must not be <code>null</code>.
   * 
   * @param certificates array which <code>userCertificate</code> may be contained in.
   * @return the <code>userCertificate</code> and all certificates found in <code> certificates </code>.
   * 
   * @exception CertificateException whenever an error occurs while processing the certificates.
   * @exception NullPointerException if <code>userCertificate</code> is <code>null</code>.
   */
  static X509Certificate[] buildCertificateChain(X509Certificate userCertificate, 
                                                 X509Certificate [] certificates)
    throws CertificateException
  {    
    if (userCertificate == null)
      throw new NullPointerException("Argument \"userCertificate\" must not be null.");
    
    // With no certificates to search, the chain is the user certificate alone.
    if ((certificates == null) || (certificates.length == 0))
      return new X509Certificate[] { userCertificate };

    Vector chainVector = new Vector(4); 
    
    try {
      // put all certificates in a hashtable
      Hashtable table = new Hashtable(certificates.length+2);
      for (int i=0; i<certificates.length; i++) {          
        // The array type is already X509Certificate, so this test only skips null entries.
        if (certificates[i] instanceof X509Certificate) {
          X509Certificate x509Cert = (X509Certificate)certificates[i];
          table.put(((Name)x509Cert.getSubjectDN()).getRFC2253String(), x509Cert);
        }
      }
      
      chainVector.addElement(userCertificate);
      X509Certificate subject = userCertificate;
      X509Certificate issuer = 
        (X509Certificate)table.get(((Name)subject.getIssuerDN()).getRFC2253String());

      // Limits the walk so that issuer cycles not caught by subject.equals(issuer) still end. The
      // check passes for 20 down to 1 and breaks at 0, so at most 20 issuers are added and the
      // chain holds at most 21 certificates.
      int complexity = 20;
      // Stops at a self-issued certificate: its issuer lookup finds itself, so it is not added
      // twice. A self-issued user certificate yields a chain of one.
      while ((issuer != null) && (!subject.equals(issuer))) {
        // check also for the complexity of the chain.
        if (complexity-- <= 0) {
          break;
        }

        // verify the authority key identifier extension of the signer -
        // there may be more than one certificate with
        // the CAs dname around, and we have to make sure that we pick 
        // the correct intermediate issuer.
        AuthorityKeyIdentifier authorityKeyId = (AuthorityKeyIdentifier) subject.getExtension( 
          AuthorityKeyIdentifier.oid);

        // and the subject key Identifier of the CAs certificate
        SubjectKeyIdentifier subjectKeyId = (SubjectKeyIdentifier) issuer.getExtension( 
          SubjectKeyIdentifier.oid);            

        // If either key identifier extension is absent, the issuer is accepted on its DN alone.
        // Only when both are present must they match.
        if ((authorityKeyId == null) || (subjectKeyId == null) || 
            (CryptoUtils.equalsBlock(authorityKeyId.getKeyIdentifier(),
                                               subjectKeyId.get()))) { 
          chainVector.addElement(issuer);
                            
          subject = issuer;
          issuer = (X509Certificate)table.get(((Name)subject.getIssuerDN()).getRFC2253String());
        }
        else {
          // no matching key identifiers -> stop here.
          break;
        }

      } // while((issuer != null) && (!subject.equals(issuer))) 
    } catch (RFC2253NameParserException ex) {
      // DN parsing errors and extension decoding errors both reach the caller as
      // CertificateException.
      throw new CertificateException("Error parsing dn: "+ex.toString());
    } catch (X509ExtensionInitException ex) {
      throw new CertificateException("Error parsing cert extension: "+ex.toString());
    }

    // The order is the user certificate first, then each issuer in turn toward the root.
    X509Certificate[] orderedCertificates = new X509Certificate[chainVector.size()];
    chainVector.copyInto(orderedCertificates);

    return orderedCertificates;
  } 

  /** 
   * Copies data from an <code>InputStream</code> to an <code>OutputStream</code>.
   * 
   * @param pSource The <code>InputStream</code> providing the data to copy.
   * @param pDestination The <code>OutputStream</code> the data are to be copied to 
   *                     or <code>null</code>. In the latter case the data provided 
   *                     by <code>pSource</code> are just read and discarded.     
   * @param pBuffer A buffer to be used for copying the data or <code>null</code>. In this 
   *                case a suitable buffer is allocated internally.     
   *  
   * @exception IOException If an I/O error occurs on either <code>pSource</code> or 
   *                        <code>pDestination</code>.
   */
  public static void copyStream(InputStream pSource, OutputStream pDestination, 
      byte [] pBuffer)
        throws IOException
  {

    if (pSource == null)
      throw new NullPointerException("Argument \"source\" must not be null.");
    
    // A default buffer of 4096 bytes is used when none is given.
    if (pBuffer == null)
      pBuffer = new byte[4096];

    int read;

    if (pDestination != null) {   
      // Copies until read returns -1. A read of 0 bytes just goes round again. Neither stream is
      // closed here.
      while ( (read = pSource.read(pBuffer)) >= 0 )
        pDestination.write(pBuffer,0,read);
    } else {
      // simply discard data
      while (pSource.read(pBuffer) >= 0 );
    }
  }
  
  /** 
   * Returns the installed IAIK provider version used in this library.
   * 
   * @return The IAIK provider version used in this library.
   */
  public static double getIaikProviderVersion() {
    if (cachedIaikProviderVersion == -1) {
      Provider provider = Security.getProvider("IAIK");
      // If no provider named "IAIK" is registered, a new instance is created only to read its
      // version. It is not added to Security.
      if(provider == null) 
        provider = new IAIK();
      // Cached for the life of the class, so a provider registered or changed later is not seen.
      cachedIaikProviderVersion = provider.getVersion();
    }
    
    return cachedIaikProviderVersion;
  }  
  
  /**
   * Checks whether class <code>pClassName</code> is available.
   * @param pClassName The Name of the class to check.
   * @return <code>true</code> if class <code>pClassName</code> is available,
   * <code>false</code> otherwise.
   */
  public static boolean isClassAvailable(String pClassName) {
    try{
      // Any Throwable, Errors included, is turned into false rather than passed on.
      return iaik.cms.com.fourthpass.ClassLookup.findClass(pClassName) != null;
    }
    catch(Throwable t) {
      return false;
    }
  }
  
  /**
   * Creates a new {@link SigningCertificate SigningCertificate} from ESSCertID structures
   * and the given policy information structures.
   * 
   * @param pEssCertId The certificate for inclusion into the SigningCertificate attribute.
   * 
   * @param pPoliciesInformation Additional policy information
   * to be included in the signing certificate or <code>null</code>.
   *
   * @return The ESS SigningCertificate object generated from the certificates.
   * 
   */
  public static SigningCertificate makeSigningCertificate(ESSCertID[] pEssCertId,
                                                   PolicyInformation[] pPoliciesInformation) {
    SigningCertificate signingCert = new SigningCertificate(pEssCertId);
    // Per the method contract, pPoliciesInformation may be null.
    signingCert.setPolicies(pPoliciesInformation);
    
    return signingCert;
  }
  
  
  /**
   * Creates a new {@link SigningCertificate SigningCertificate} from the given certificates
   * and the given policy information structures.
   * Certificate <code>pCertificates[0]</code> must be the public key certificate/X.509 signing 
   * certificate of the signer of the signature;
   * 
   * @param pCertificates  the certificates to be included.
   * 
   * @param pPoliciesInformation Additional policy information
   * to be included in the signing certificate or <code>null</code>.
   * 
   * @param pVerifyEachCertificate passed on to the SigningCertificate constructor.
   *
   * @return The ESS SigningCertificate object generated from the certificates.
   * 
   * @exception CMSException If the SigningCertificate cannot be created.
   */
  public static SigningCertificate makeSigningCertificate(Certificate[] pCertificates,
                                                   PolicyInformation[] pPoliciesInformation,
                                                   boolean pVerifyEachCertificate) throws CMSException {
    // Passes a null SecurityProvider.
    return makeSigningCertificate(pCertificates,pPoliciesInformation,pVerifyEachCertificate,null);
  }
  
  /**
   * Creates a new {@link SigningCertificate SigningCertificate} from the given certificates
   * and the given policy information structures.
   * Certificate <code>pCertificates[0]</code> must be the public key certificate/X.509 signing 
   * certificate of the signer of the signature;
   * 
   * @param pCertificates  the certificates to be included.
   * 
   * @param pPoliciesInformation Additional policy information
   * to be included in the signing certificate or <code>null</code>.
   * 
   * @param pVerifyEachCertificate passed on to the SigningCertificate constructor.
   * 
   * @param pSecurityProvider The {@link SecurityProvider} to be used or <code>null</code>.
   *
   * @return The ESS SigningCertificate object generated from the certificates.
   * 
   * @exception CMSException If the SigningCertificate cannot be created.
   */
  public static SigningCertificate makeSigningCertificate(Certificate[] pCertificates,
                                                   PolicyInformation[] pPoliciesInformation,
                                                   boolean pVerifyEachCertificate,
                                                   SecurityProvider pSecurityProvider) throws CMSException {
    try {
      SigningCertificate sc = new SigningCertificate(pCertificates,pVerifyEachCertificate,pSecurityProvider);
      sc.setPolicies(pPoliciesInformation);
      return sc;
    } catch ( Exception ex) {
      // Only the message of the cause is kept in the CMSException.
      throw new CMSException("Cannot create ESS SigningCertificate: " + ex.getMessage());
    }
  }
  
  /**
   * Creates a new {@link SigningCertificateV2 SigningCertificateV2} from ESSCertIDv2 structures
   * and the given policy information structures.
   * 
   * @param pEssCertId The certificate for inclusion into the SigningCertificateV2 attribute.
   * 
   * @param pPoliciesInformation Additional policy information
   * to be included in the signing certificate or <code>null</code>.
   *
   * @return The ESS SigningCertificateV2 object generated from the certificates.
   * 
   */
  public static SigningCertificateV2 makeSigningCertificateV2(ESSCertIDv2[] pEssCertId,
                                                   PolicyInformation[] pPoliciesInformation) {
    SigningCertificateV2 signingCert = new SigningCertificateV2(pEssCertId);
    signingCert.setPolicies(pPoliciesInformation);
    
    return signingCert;
  }
  
  /**
   * Creates a new {@link SigningCertificateV2 SigningCertificateV2} from the given certificates
   * and the given policy information structures.
   * Certificate <code>pCertificates[0]</code> must be the public key certificate/X.509 signing 
   * certificate of the signer of the signature;
   * 
   * @param pCertificates  the certificates to be included.
   * 
   * @param pHashAlgorithm The hash algorithm used for hashing the certificates.
   * 
   * @param pPoliciesInformation Additional policy information
   * to be included in the signing certificate or <code>null</code>.
   * 
   * @param pVerifyEachCertificate passed on to the SigningCertificateV2 constructor.
   *
   * @return The ESS SigningCertificateV2 object generated from the certificates.
   * 
   * @exception CMSException If the SigningCertificateV2 cannot be created.
   */
  public static SigningCertificateV2 makeSigningCertificateV2(Certificate[] pCertificates, 
                                               AlgorithmID pHashAlgorithm,
                                                   PolicyInformation[] pPoliciesInformation,
                                                   boolean pVerifyEachCertificate) throws CMSException {
    // Passes a null SecurityProvider.
    return makeSigningCertificateV2(pCertificates,pHashAlgorithm,
        pPoliciesInformation,pVerifyEachCertificate,null);
  }
  /**
   * Creates a new {@link SigningCertificateV2 SigningCertificateV2} from the given certificates
   * and the given policy information structures.
   * Certificate <code>pCertificates[0]</code> must be the public key certificate/X.509 signing 
   * certificate of the signer of the signature;
   * 
   * @param pCertificates  the certificates to be included.
   * 
   * @param pHashAlgorithm The hash algorithm used for hashing the certificates.
   * 
   * @param pPoliciesInformation Additional policy information
   * to be included in the signing certificate or <code>null</code>.
   * 
   * @param pVerifyEachCertificate passed on to the SigningCertificateV2 constructor.
   * 
   * @param pSecurityProvider provider of security components.
   *
   * @return The ESS SigningCertificateV2 object generated from the certificates.
   * 
   * @exception CMSException If the SigningCertificateV2 cannot be created.
   */
  public static SigningCertificateV2 makeSigningCertificateV2(Certificate[] pCertificates, 
                                               AlgorithmID pHashAlgorithm,
                                                   PolicyInformation[] pPoliciesInformation,
                                                   boolean pVerifyEachCertificate,
                                                   SecurityProvider pSecurityProvider) throws CMSException {
    try {
      SigningCertificateV2 sc = new SigningCertificateV2(pCertificates,pHashAlgorithm,pVerifyEachCertificate,pSecurityProvider);
      sc.setPolicies(pPoliciesInformation);
      return sc;
    } catch ( Exception ex) {
      throw new CMSException("Cannot create ESS SigningCertificate: " + ex.getMessage());
    }
  }
  
  
  /**
   * Returns a string after indenting it with the token " ".
   * 
   * @param tvStr the string to be indented.
   * 
   * @param addIndent <code>true</code> if <code>tvStr</code> is to indented
   * <code>false</code> otherwise.
   * 
   * @return The indented string.
  */
  public static String printIndented(String tvStr, boolean addIndent) {
    return printIndented(tvStr,addIndent," ");
  }
   
  /**
   * Returns a string after indenting it with the specified token.
   * 
   * @param tvStr The string to be indented.
   * 
   * @param addIndent <code>true</code> if <code>tvStr</code> is to indented.
   * <code>false</code> otherwise.
   * 
   * @param indentToken The string to be prepended to each line.
   * 
   * @return The indented string.
  */
  public static String printIndented(String tvStr, boolean addIndent,String indentToken) {
    StringBuffer sb = new StringBuffer();
    printIndented(tvStr,addIndent,indentToken,sb);
    return sb.toString();
  }
  
   /**
   * Appends a string after indenting it with the specified token to a 
   * given <code>StringBuffer</code>.
   * 
   * @param tvStr The string to be indented.
   * 
   * @param addIndent <code>true</code> if <code>tvStr</code> is to indented.
   * <code>false</code> otherwise.
   * 
   * @param indentToken The string to be prepended to each line.
   * 
   * @param buffer The <code>StringBuffer</code> where the indented string 
   * is to be appended to.
   *  
  */
  public static void printIndented(String tvStr, boolean addIndent,String indentToken,
                             StringBuffer buffer) {
    // A null token means no prefix at all, not the default " ".
    if (indentToken == null)
      indentToken = "";
    // StringTokenizer drops empty tokens, so blank lines and a trailing newline disappear. With
    // addIndent true and token " ", "a\n\nb" becomes " a\n b".
    StringTokenizer tokenizer = new StringTokenizer(tvStr, "\n");
    String token;
    
    // Throws NoSuchElementException if tvStr is empty or holds only newlines.
    token = tokenizer.nextToken();
    // addIndent affects only the first line; every later line always gets the token.
    if (!addIndent) {
      buffer.append(token);
    }
    else
      buffer.append(indentToken + token);
    
    while (tokenizer.hasMoreTokens()) {
      token = tokenizer.nextToken();
      buffer.append("\n" + indentToken + token);
    }
  }
  
   /**
   * Appends a string after indenting it with the token " " to a 
   * given <code>StringBuffer</code>.
   * 
   * @param tvStr The string to be indented.
   * 
   * @param addIndent <code>true</code> if <code>tvStr</code> is to indented.
   * <code>false</code> otherwise.
   * 
   * @param buffer The <code>StringBuffer</code> where the indented string 
   * is to be appended to.
   *  
  */
  public static void printIndented(String tvStr, boolean addIndent,
                             StringBuffer buffer) {
    printIndented(tvStr,addIndent," ",buffer);
  }
   

}
