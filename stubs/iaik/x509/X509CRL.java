/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.structures.Name;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

/**
 * An X.509 CRL read from DER or PEM. Parsing, signature verification and the revocation lookups
 * are done by the platform's X.509 CertificateFactory (the encoding is kept as read).
 */
public class X509CRL extends java.security.cert.X509CRL implements ASN1Type {
  private java.security.cert.X509CRL crl;

  public X509CRL(byte[] encoding) throws CRLException {
    try {
      init(new ByteArrayInputStream(encoding));
    } catch (IOException e) {
      throw new CRLException(e.toString());
    }
  }

  /** Reads one CRL (DER or PEM); from a DerInputStream the next element is read. */
  public X509CRL(InputStream in) throws CRLException, IOException {
    init(in);
  }

  public X509CRL(ASN1Object crl) throws CRLException {
    this(DerCoder.encode(crl));
  }

  private void init(InputStream in) throws CRLException, IOException {
    try {
      if (in instanceof DerInputStream) in = new ByteArrayInputStream(DerCoder.encode(DerCoder.decode(in)));
      crl = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509", java.security.Security.getProvider("SUN")).generateCRL(in);
    } catch (CertificateException e) {
      throw new CRLException(e.toString());
    } catch (CodingException e) {
      throw new CRLException(e.toString());
    }
  }

  public void decode(ASN1Object obj) throws CodingException {
    try {
      init(new ByteArrayInputStream(DerCoder.encode(obj)));
    } catch (Exception e) {
      throw new CodingException("Invalid CRL: " + e);
    }
  }

  public ASN1Object toASN1Object() throws CodingException { return DerCoder.decode(getEncoded()); }

  public byte[] getEncoded() {
    try {
      return crl.getEncoded();
    } catch (CRLException e) {
      throw new IllegalStateException(e);
    }
  }

  public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
      NoSuchProviderException, SignatureException {
    crl.verify(key);
  }

  public void verify(PublicKey key, String provider) throws CRLException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    crl.verify(key, provider);
  }

  /** The issuer as an iaik.asn1.structures.Name. */
  public Principal getIssuerDN() {
    try {
      return new Name(crl.getIssuerX500Principal().getEncoded());
    } catch (CodingException e) {
      throw new IllegalStateException("Invalid name: " + e.getMessage());
    }
  }

  public int getVersion() { return crl.getVersion(); }

  public Date getThisUpdate() { return crl.getThisUpdate(); }

  public Date getNextUpdate() { return crl.getNextUpdate(); }

  public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) { return crl.getRevokedCertificate(serialNumber); }

  public Set<? extends X509CRLEntry> getRevokedCertificates() { return crl.getRevokedCertificates(); }

  public boolean isRevoked(Certificate cert) { return crl.isRevoked(cert); }

  public byte[] getTBSCertList() throws CRLException { return crl.getTBSCertList(); }

  public byte[] getSignature() { return crl.getSignature(); }

  public String getSigAlgName() { return crl.getSigAlgName(); }

  public String getSigAlgOID() { return crl.getSigAlgOID(); }

  public byte[] getSigAlgParams() { return crl.getSigAlgParams(); }

  public boolean hasUnsupportedCriticalExtension() { return crl.hasUnsupportedCriticalExtension(); }

  public Set<String> getCriticalExtensionOIDs() { return crl.getCriticalExtensionOIDs(); }

  public Set<String> getNonCriticalExtensionOIDs() { return crl.getNonCriticalExtensionOIDs(); }

  public byte[] getExtensionValue(String oid) { return crl.getExtensionValue(oid); }

  public String toString() { return crl.toString(); }
}
