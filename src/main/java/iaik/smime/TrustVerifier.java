package iaik.smime;

import iaik.DebugCMS;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.IssuerAndSerialNumber;
import iaik.smime.ess.utils.ESSUtil;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.SubjectAltName;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps the trusted certificates. trustedCerts_, keyed by issuer and serial number, decides trust.
 * The subject and email maps are lookup indexes whose values are arrays with no duplicate
 * certificates and never empty.
 */
public class TrustVerifier {

  /**
   * Stores whether debug mode is enabled. 
   */
  private static boolean debugMode = DebugCMS.getDebugMode() && TrustVerifier.debugMode;
  
  /**
   * Used to print debug messages. 
   */
  protected PrintWriter debugWriter_;
  
  /**
   * All trusted certificates, keyed by issuer and serial number.
   */ 
  protected Hashtable trustedCerts_ = new Hashtable(20);
  
  /**
   * A map of all trusted certificates, ordered by subject name.
   */ 
  private Hashtable certsBySubject = new Hashtable(20);
  
  /**
   * A map of all trusted certificates, ordered by subject email address.
   */ 
  private Hashtable certsByEmail = new Hashtable(20);
  
  /**
   * Creates a new empty TrustVerifier that does not trust any certificate.
   * Trusted certificate have to be added first.
   */
  public TrustVerifier() {
    if (debugMode) {
      this.setDebugStream(System.out);
    }
  }
  

  /**
   * Adds cert to the array stored under key. A null key is ignored, and a certificate already in
   * the array (by equals) is not added again.
   */
  private static void addCertificateToMap(X509Certificate cert,
                                          Object key, 
                                          Hashtable map) 
    {
      if (key == null) {
        return;
      }
      
      X509Certificate[] certs = (X509Certificate[])map.get(key);
      
      if ((certs == null) || (certs.length <= 0)) {
        certs = new X509Certificate[] { cert };
      }
      else {
        if (containsCertificate(certs, cert)) {
          return;
        }
        // Adding copies into a new array, so an array handed out earlier by a getter keeps its old
        // contents.
        X509Certificate[] newCerts = (X509Certificate[])resizeArray(certs, certs.length + 1);
        newCerts[newCerts.length - 1] = cert;
        certs = newCerts;
      }
      map.put(key, certs);
    }
  
  /**
   * True for any certificate whose BasicConstraints marks it as a CA, self-issued or not.
   * Otherwise true only if subject equals issuer and the certificate verifies with its own key.
   */
  private static boolean isSelfSignedCa(X509Certificate cert) {
    // getExtension may throw X509ExtensionInitException
    try {
      boolean isCa = false;
      BasicConstraints bc = (BasicConstraints)cert.getExtension(BasicConstraints.oid);
      if (bc != null) {
        isCa = bc.ca();
        if (isCa) {
          return true;
        }
      }
    }
    catch (X509ExtensionInitException e) {
    }
    
    // An unparsable BasicConstraints extension is treated as absent, so the self-signature test
    // decides.
    if ((cert.getSubjectDN()).equals(cert.getIssuerDN())) {
      boolean verified = false;
      try {
        cert.verify();
        verified = true;
      }
      catch (Exception e) {
      }
      return verified;
    }
    
    return false;
  }

  private boolean verifyAgainstIssuer(X509Certificate cert, X509Certificate issuerCert) 
                  throws Exception
  {
    return this.verifyAgainstIssuer(cert, null);
  }
  
  /**
   * Returns true only when userCert itself is in the trust store. Otherwise it checks the validity
   * period and, if an issuer is given, the signature. Either check throws on failure; on success
   * it returns false so the caller moves on up the chain.
   */
  private boolean verifyCertificate(X509Certificate userCert,
                                    X509Certificate issuerCert,
                                    String context) 
                           throws Exception 
  {
    String ctx;
    if (context == null) {
      ctx = "";
    }
    else {
      ctx = "(" + context + ") ";
    }
    
    logDebug(ctx + "Verifying " + userCert.getSubjectDN());
    
    if (isTrustedCertificate(userCert)) {
      logDebug(ctx + " Cert is trusted, done.");
      return true;
    }
    
    userCert.checkValidity();
    if (issuerCert != null)
      userCert.verify(issuerCert.getPublicKey());
    
    return false;
  }
  
  private static boolean containsCertificate(X509Certificate[] certs, X509Certificate cert) {
    int len = certs.length;
    boolean certificateFound = false;
    for (int i = 0; i < len; i++) {
      if (certs[i].equals(cert)) {
        certificateFound = true;
        break;
      }
    }       
    return certificateFound;
  }
  
  /**
   * Keeps the runtime component type, so the result can be cast back to X509Certificate[]. A
   * smaller newSize truncates.
   */
  private static Object[] resizeArray(Object[] array, int newSize) {
    Object[] newArray = (Object[])Array.newInstance(array.getClass().getComponentType(), newSize);
    System.arraycopy(array, 0, newArray, 0, Math.min(newSize, array.length));
    return newArray;
  }
  
  /**
   * Removes the first entry equal to cert. Since adding skips duplicates, that is the only one.
   */
  private static void removeCertificateFromMap(X509Certificate cert, Object key, Hashtable map) {
    X509Certificate[] certs = (X509Certificate[])map.get(key);
      
    if ((certs == null) || (certs.length <= 0)) {
      return;
    }
    
    int len = certs.length;
    // The key is dropped instead of storing an empty array, so lookups never see a zero-length
    // entry.
    if (len == 1) {
      if (certs[0].equals(cert)) {
        map.remove(key);
        return;
      }
      return;
    }
    
    for (int i = 0; i < len; i++) {
      if (certs[i].equals(cert)) {
        X509Certificate[] newCerts = new X509Certificate[len - 1];
        int count = 0;
        for (int k = 0; k < len; k++) {
          if (k != i) {
            newCerts[count++] = certs[k];
          }
        }
        map.put(key, newCerts);
        return;
      }
    }
  }
  
  private void logDebug(String message) {
    if (this.debugWriter_ != null) {
      this.debugWriter_.println("TrustVerifier: " + message);
    }
  }
  
  /**
   * Returns the email addresses of an x509 certificate. 
   * This method searches for email addresses in the subject 
   * dn and rfc822Name alternative name extension
   * of the given certificate.
   * 
   * @param cert the certificate
   * @return An enumeration with all email address (all lowercase)
   */
  public static Enumeration getEmailAddresses(X509Certificate cert) {
    // Subject DN addresses come first, then rfc822Name alternative names, all lowercased. The same
    // address may appear twice if it is in both places.
    Vector retval = new Vector();
    Name subject = (Name)cert.getSubjectDN();
    String[] emails = subject.getRDNs(ObjectID.emailAddress);
    if (emails != null) {
      for (int i = 0; i < emails.length; i++) {
        retval.addElement(emails[i].toLowerCase());
      }
    }
    
    // A broken SubjectAltName extension is ignored, so the subject addresses are still returned.
    try {
      SubjectAltName san = (SubjectAltName)cert.getExtension(SubjectAltName.oid);
      if (san != null) {
        Enumeration e = san.getGeneralNames().getNames();
        while (e.hasMoreElements()) {
          GeneralName name = (GeneralName)e.nextElement();
          if (name.getType() == GeneralName.rfc822Name) {
            retval.addElement(((String)name.getName()).toLowerCase());
          }
        }
      }
    }
    catch (Exception ex) {
      // ignore
    }
    
    return retval.elements();
  }
  
  /**
   * Adds a new certificate to the trust store.
   * 
   * @param cert the trusted certificate to add
   */ 
  public void addTrustedCertificate(X509Certificate cert) {
    if (cert == null) {
      throw new NullPointerException("Cannot add a null certificate!");
    }
    // A certificate with the same issuer and serial number replaces the earlier entry in this
    // table.
    IssuerAndSerialNumber id = new IssuerAndSerialNumber(cert);
    this.trustedCerts_.put(id, cert);
    
    // insert certificate into maps
    addCertificateToMap(cert, cert.getSubjectDN(), this.certsBySubject);
    // Each address of the certificate becomes a separate key in the email index.
    Enumeration e = getEmailAddresses(cert);
    while (e.hasMoreElements()) {
      addCertificateToMap(cert, ESSUtil.parseAddress((String)e.nextElement()), this.certsByEmail);
    }
  } // addTrustedCertificate
  
  /**
   * Checks whether the given email address matches the email address contained
   * in the subject name or the rfc822Name alternative names of the given certificate.
   * 
   * @param  address the email address
   * @param  cert the certificate
   * @return true if the address matches, or if the certificate contains no email
   *         address and is a CA certificate; false otherwise
   */
  public boolean checkEMail(String address, X509Certificate cert) {
    // Check the email address.
    address = ESSUtil.parseAddress(address);
    Name subject = (Name)cert.getSubjectDN();
    // If the subject DN has an email address, only that one is compared and the alternative names
    // are not consulted.
    String sAddr = subject.getRDN(ObjectID.emailAddress);
    if (sAddr != null) {
      if (address.equalsIgnoreCase(sAddr)) {
        logDebug("Email addresses correct!");
        return true;
      }
      
     
      logDebug("Email addresses do not match!");
      return false;
      
    }
    
    // if no address was found in subject, try SubjectAlternativeName
    SubjectAltName san = null;
    try {
      san = (SubjectAltName)cert.getExtension(SubjectAltName.oid);
    }
    catch (Exception e) {
      // ignore
    }
    if (san != null) {
      GeneralNames generalNames = null;
      generalNames = san.getGeneralNames();
      if (generalNames != null) {
        for (Enumeration e = generalNames.getNames(); e.hasMoreElements(); ) {
          GeneralName name = (GeneralName)e.nextElement();
          if (name.getType() == GeneralName.rfc822Name) {
            sAddr = (String)name.getName();
            if (address.equalsIgnoreCase(sAddr)) {
              logDebug("Email addresses correct!");
              return true;
            }
          }
        }
      }
    }
    
    // sAddr is still null only when the certificate has no address at all. Such a certificate
    // passes only if isSelfSignedCa accepts it.
    if (sAddr == null) {
      if (isSelfSignedCa(cert)) {
        logDebug("Ca cert must not contain an email!");
        
        return true;
      }
      else { 
        logDebug("Missing email in certificate!");
        return false;
      }
    }
     // The certificate has addresses, but none equals the given one (case-insensitive).
     logDebug("Email addresses do not match!");
      return false;
    
  } // checkEMail
  
  /**
   * Returns all trusted certificates for a given email address.
   * 
   * @param address the email address
   * @return an array containing all certificates for the given address
   */
  public X509Certificate[] getCertificates(String address) {
    X509Certificate[] certs = null;
    if (address != null) {
      // Lowercased to match the lowercased addresses that getEmailAddresses stores.
      certs = (X509Certificate[])this.certsByEmail.get(
          ESSUtil.parseAddress(address).toLowerCase());
    }
    // Never returns null: an unknown or null key gives an empty array.
    if (certs == null) {
      return new X509Certificate[0];
    }
    return certs;
  }
  
  /**
   * Returns all trusted certificates for a given subject's Name.
   * 
   * @param subjectDN the Principal of the subject
   * @return an array containing all certificates for the given subject
   */
  public X509Certificate[] getCertificates(Principal subjectDN) {
    X509Certificate[] certs = null;
    if (subjectDN != null) {
      certs = (X509Certificate[])this.certsBySubject.get(subjectDN);
    }
    if (certs == null) {
      return new X509Certificate[0];
    }
    return certs;
  }
  
  /**
   * Returns all trusted certificates.
   * 
   * @return An enumeration containing all trusted certificates 
   *         or the empty enumeration if no certificates are trusted at all.
   */ 
  public Enumeration getTrustedCertificates() {
    return this.trustedCerts_.elements();
  }
  
  /**
   * Returns the trusted certificate of a given certificate's issuer.
   * If more than one such certificate is found, the first valid certificate will
   * be returned.
   * 
   * @param cert the certificate 
   * @return the trusted certificate that matches the isuser of the given certificate
   *         or null if no such certificate is found
   */ 
  public X509Certificate getTrustedIssuerCert(X509Certificate cert) {
    if (cert == null) {
      return null;
    }
    X509Certificate[] certs = (X509Certificate[])this.certsBySubject.get(cert.getIssuerDN());
    if (certs != null) {
      int len = certs.length;
      if (len > 0) {
        // A single candidate is returned as is.
        if (len == 1) {
          return certs[0];
        }
        // With several certificates under the issuer name, returns the first one that is within
        // its validity period and whose key verifies cert's signature. Candidates that fail are
        // skipped.
        for (int i = 0; i < len; i++) {
          X509Certificate tmpCert = certs[i];
          try {
            tmpCert.checkValidity();
            cert.verify(tmpCert.getPublicKey());
            return tmpCert;
          }
          catch (Exception e) {
          }
        }
      }
    }
    return null;
  }
  
  /**
   * Returns all trusted certificates of a given certificate's issuer.
   * 
   * @param cert the certificate 
   * @return An array of X509Certificates that can be empty if the issuer certificate
   *         of the given certificate is not trusted at all.
   */
  public X509Certificate[] getTrustedIssuerCerts(X509Certificate cert) {
    X509Certificate[] certs = null;
    if (cert != null) {
      certs = (X509Certificate[])this.certsBySubject.get(cert.getIssuerDN());
    }
    if (certs == null) {
      return new X509Certificate[0];
    }
    return certs;
  } // getTrustedIssuerCerts
  
  /**
   * Checks if a given certificate is trusted.
   * 
   * @param cert the certificate to check
   * @return true if the certificate is trusted; false otherwise
   */ 
  public boolean isTrustedCertificate(X509Certificate cert) {
    if (cert == null) {
      throw new NullPointerException("Cannot check null certificate!");
    }
    // Looks up by issuer and serial number, then compares the whole certificate. A different
    // certificate reusing the same issuer and serial is not trusted.
    IssuerAndSerialNumber id = new IssuerAndSerialNumber(cert);
    X509Certificate trustedCert = (X509Certificate)this.trustedCerts_.get(id);
    return (trustedCert != null) && trustedCert.equals(cert);
  }
  
  
  /**
   * Removes a certificate from the trust store.
   * 
   * @param cert the certificate to remove
   * @return true if the certificate was removed; false otherwise
   */ 
  public boolean removeTrustedCertificate(X509Certificate cert) {
    if (cert == null) {
      return false;
    }
    boolean removed = false;
    try {
      IssuerAndSerialNumber id = new IssuerAndSerialNumber(cert);
      // The indexes are updated only if the certificate was in the main table. Any exception makes
      // the method report false.
      removed = (this.trustedCerts_.remove(id) != null);
      if (removed) {
        removeCertificateFromMap(cert, cert.getSubjectDN(), this.certsBySubject);
        Enumeration e = getEmailAddresses(cert);
        while (e.hasMoreElements()) {
          removeCertificateFromMap(cert, ESSUtil.parseAddress((String)e.nextElement()), this.certsByEmail);
        }
      }
    }
    catch (Exception e) {
      removed = false;
    }
    return removed;
  } // removeTrustedCertificate
  
  /**
   * Directs debug messages to the given stream.
   * 
   * @param outStream the stream to send debug messages to, or null to disabled 
   *                  debug messages
   */ 
  public void setDebugStream(OutputStream outStream) {
    if (outStream == null) {
      this.debugWriter_ = null;
    }
    else {
      // Autoflush, so each debug line appears as soon as it is logged.
      this.debugWriter_ = new PrintWriter(outStream, true);
    }
  }
  
  /**
   * Returns the number of trusted certificates. 
   * 
   * @return the number of trusted certificates
   */ 
  public int size() {
    return this.trustedCerts_.size();
  } // size
   
  /**
   * Verifies the correctness of the certificate chain.
   * An exception is thrown if the certificate chain couldn't be
   * verified.
   *      
   * @param  certChain The certificate chain (must not be null).
   */
  public void verifyCertificateChain(X509Certificate[] certChain) throws CertificateException {
    this.verifyCertificateChain(certChain, null);
  } // verifyCertificateChain, 1 arg.
 
  /**
   * Verifies the correctness of the certificate chain.
   * An exception is thrown if the certificate chain couldn't be
   * verified.
   *      
   * @param  certChain The certificate chain (must not be null).
   * @param  context   A context description to be prepended to the log messages.
   * @throws NullPointerException if certChain is null
   */
  public void verifyCertificateChain(X509Certificate[] certChain, String context) 
                  throws CertificateException 
  {
    String ctx;
    if (context == null) {
      ctx = "";
    }
    else {
      ctx = "(" + context + ") ";
    }
    if (certChain == null) {
      // Thrown before the try block, so it is not wrapped in a CertificateException.
      throw new NullPointerException("Cannot verify null cert chain!");
    }
    try {
      int len = certChain.length;
      X509Certificate userCert;
      
      // Start with certChain[0], until the end of the chain, excluding the last
      // one.
      for (int i = 0; i < (len - 1); i++) {
        // Moving from the leaf upward, each certificate is checked against the next one. The first
        // certificate found in the trust store ends the check with success.
        boolean done = verifyCertificate(certChain[i], certChain[i + 1], context);
        if (done) {
          logDebug(ctx + "Found a trusted certificate, ok!");
          return; // We're done, certificate chain is fine.
        }
      } // verify up to but without last cert.

      // Verify last certificate.
      userCert = certChain[len - 1];
      X509Certificate[] trustedIssuerCerts = null;
      // A self-issued last certificate is accepted only if it is itself in the trust store. The
      // check also verifies its validity and self-signature, and failures throw.
      if (userCert.getSubjectDN().equals(userCert.getIssuerDN())) {
        boolean done = verifyCertificate(userCert, userCert, context);
        if (done) {
          logDebug(ctx + "Found a trusted certificate, ok!");
          return; // We're done, certificate chain is fine.
        }
      }
      else {
        // Otherwise the last certificate must verify against a trusted certificate whose subject
        // is its issuer. No such issuer leads to the rejection below.
        trustedIssuerCerts = getTrustedIssuerCerts(userCert);
        if (trustedIssuerCerts.length > 0) {
          logDebug(ctx + "Found issuers.");
        }
        for (int i = 0; i < trustedIssuerCerts.length; i++) {
          logDebug(ctx + "Checking against issuer cert " + trustedIssuerCerts[i].getSubjectDN() + "...");
          try {
            boolean done = verifyCertificate(userCert, trustedIssuerCerts[i], context);
            if (done) {
              logDebug(ctx + "Found a trusted certificate, ok!");
              return; // We're done, certificate chain is fine.
            }
            else if ((trustedIssuerCerts[i] != null) && isTrustedCertificate(trustedIssuerCerts[i])) {
              logDebug(ctx + "Found a trusted certificate, ok!");
              return; // We're done, certificate chain is fine.
            }
          }
          catch (Exception e) {
            logDebug(ctx + "Verification failed for issuer cert " 
                         + trustedIssuerCerts[i].getSubjectDN()
                         + e.toString());
            // A failure against an earlier candidate is only logged so the next candidate is
            // tried. Only the last candidate's failure is propagated.
            if (i == trustedIssuerCerts.length - 1) {
              throw e;  // rethrow exception that occurred for the last issuer cert
            }              
          }
        }
      }
    }
    catch (Exception e) {
      String errMessage = "Error verifying certificate chain: " + e;
      logDebug(ctx + errMessage);
      // Every failure is reported as a CertificateException, including an empty chain, where
      // reading certChain[len - 1] fails.
      throw new CertificateException(errMessage);
    }
      
    // If we're here, no trusted certificate found.
    logDebug(ctx + "No trusted certificate found, rejected.");
    throw new CertificateException("No trusted certificate found, rejected.");
  } // verifyCertificateChain
  
  /**
   * Verifies the correctness of the certificate chain.
   *      
   * @param certChain the certificate chain 
   * @return true if the certificate chain is trusted; false otherwise
   */
  public boolean verifyChain(X509Certificate[] certChain) {
    return verifyChain(certChain, null);
  }
 
  /**
   * Verifies the correctness of the certificate chain.
   *      
   * @param  certChain the certificate chain 
   * @param  context   a context description to be prepended to the log messages.
   * @return true if the certificate chain is trusted; false otherwise
   */
  public boolean verifyChain(X509Certificate[] certChain, String context) {
    // Any CertificateException becomes false. A null chain still throws NullPointerException.
    boolean result = false;
    try {
      this.verifyCertificateChain(certChain, context);
      result = true;
    }
    catch (CertificateException e) {
      // ignore
    }
    return result;
  } // verifyChain
  
}
