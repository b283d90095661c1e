/*
 * Finds, among the ESSCertID entries of a SigningCertificate attribute, the entry that identifies
 * a given certificate. Each entry is checked by hashing the certificate's encoding with that
 * entry's own hash algorithm and comparing against the stored hash. If the entry also carries an
 * issuer-serial, the serial number must match too. The issuer names on both sides must also give
 * the same text from the nameToString overloads. The first entry that passes is returned;
 * otherwise null.
 */
package pl.pelritec.itext.ext;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AVA;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;
import iaik.cms.SecurityProvider;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.ESSIssuerSerial;
import iaik.smime.ess.SigningCertificate;
import iaik.utils.CryptoUtils;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

/**
 * SigningCertificate helper class. Used for selecting fingerprint corresponding to paramCertificate.
 */
public class SigningCertificateUtil
{

	/** Get fingerprint corresponding to certificate: paramCertificate.
	 * 
	 * @param paramCertificate certificate parameter
	 * @param signingCertificate signing certificate attribute to search
	 * @return matching ESSCertID or null if none matches
	 * @throws CertificateEncodingException
	 * @throws NoSuchAlgorithmException 
	 * @throws CodingException 
	 */
	public static ESSCertID getESSCertID(X509Certificate paramCertificate, SigningCertificate signingCertificate) throws CertificateEncodingException, NoSuchAlgorithmException, CodingException
	{
	    if (paramCertificate == null)
	    {
	      throw new NullPointerException("paramCertificate must not be null");
	    }

	    if (signingCertificate == null)
	    {
	      throw new NullPointerException("signingCertificate must not be null");
	    }

	    // An attribute with no entries yields null rather than an exception.
	    ESSCertID[] essCertIDs = signingCertificate.getESSCertIDs();
	    if (essCertIDs == null)
	    {
	      return null;
	    }
	    int len = essCertIDs.length;
	    for (int i = 0; i < len; i++) 
	    {
	      ESSCertID essCertID = essCertIDs[i];
	      // Each entry may carry its own provider; when it has none, the default provider computes
	      // the hash.
	      SecurityProvider securityProvider = essCertID.getSecurityProvider();
	      if (securityProvider == null) 
	      {
	        securityProvider = SecurityProvider.getSecurityProvider();
	      }
	      // The hash is recomputed inside the loop because entries may name different algorithms,
	      // so one digest cannot serve them all.
	      byte[] certHash = securityProvider.getHash(
	                             essCertID.getHashAlgorithm(),
	                             paramCertificate.getEncoded());
	      if (CryptoUtils.equalsBlock(certHash, essCertID.getCertHash())) 
	      {
	        // found hash match
	        ESSIssuerSerial issuerSerial = essCertID.getIssuerSerial();
	        // A hash match with no issuer-serial is accepted as sufficient.
	        if (issuerSerial == null)
	        {
	          return essCertID;
	        }
	        BigInteger paramSerial = issuerSerial.getSerialNumber();
	        GeneralNames issuer = issuerSerial.getIssuer();

	        // Issuer names are compared as strings.
	        
	        if (paramSerial.equals(paramCertificate.getSerialNumber()))
	        {
	          // All issuer general names are concatenated with no separator between them, and each
	          // one's value is cast to Name.
	          StringBuilder issuerString = new StringBuilder();
	          Enumeration issuerEnumeration = issuer.getNames();
	          while (issuerEnumeration.hasMoreElements())
	          {
	        	  issuerString.append(nameToString( (Name) ((GeneralName) issuerEnumeration.nextElement()).getName()));
	        	  
	          }
	          
	          // The certificate's issuer goes through the same Name-based formatting, so equal
	          // names give identical strings.
	          if (issuerString.toString().equals(nameToString(paramCertificate.getIssuerX500Principal())))
	          {
	            return essCertID;
	          }        	
	        }
	      }
	    }
	    return null;
	  }	
	
	/**
	 * Joins every AVA of every RDN, in order, with ", " between them. For example, AVAs a, b and c
	 * give "a, b, c", and an empty name gives "".
	 */
	public static String nameToString(Name name)
	{
	  StringBuilder nameString = new StringBuilder();
      Enumeration rdnEnumeration = name.elements();
      boolean firstAVA = true;
      while (rdnEnumeration.hasMoreElements())
      {
        RDN rdn = (RDN) rdnEnumeration.nextElement();
        Enumeration avasEnumeration = rdn.elements();
        while (avasEnumeration.hasMoreElements())
    	{
    	  AVA ava = (AVA) avasEnumeration.nextElement();
     	  // The flag keeps a separator from appearing before the first AVA. Members of a
     	  // multi-valued RDN are joined the same way, so RDN boundaries are not visible in the
     	  // result.
     	  if (firstAVA == true)
     	  {
     	    nameString.append(ava.toString());
    	    firstAVA = false;
    	  }
     	  else
     	  {
    	    nameString.append(", ");
    	    nameString.append(ava.toString());	   		
    	  }
   	  }
      }		
	  
      return nameString.toString();
	}
	
	/**
	 * Re-parses the principal's DER encoding so it is formatted by the Name overload.
	 */
	public static String nameToString(X500Principal x500Principal) throws CodingException
	{
	  return nameToString(new Name(x500Principal.getEncoded()));
	}
}
