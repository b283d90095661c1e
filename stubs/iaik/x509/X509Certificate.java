/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;

/**
 * An X.509 certificate read from DER or PEM. Parsing, signature verification and the standard
 * getters are done by the platform's X.509 CertificateFactory (the encoding is kept as read); the
 * names are given as iaik Name objects and the extensions as V3Extension objects.
 */
public class X509Certificate extends java.security.cert.X509Certificate {
  /**
   * The wrapped platform certificate is fixed at construction and there are no setters or sign
   * method, so unlike IAIK's X509Certificate, which can also build and sign certificates, this one
   * can only read them.
   */
  private final java.security.cert.X509Certificate cert;
  private X509Extensions extensions;
  private PublicKey publicKey;

  public X509Certificate(byte[] encoding) throws CertificateException {
    cert = parse(new ByteArrayInputStream(encoding));
  }

  /** Reads one certificate (DER or PEM); from a DerInputStream the next element is read. */
  public X509Certificate(InputStream in) throws CertificateException, IOException {
    if (in instanceof DerInputStream) {
      try {
        in = new ByteArrayInputStream(DerCoder.encode(DerCoder.decode(in)));
      } catch (CodingException e) {
        throw new CertificateException(e.getMessage());
      }
    }
    cert = parse(in);
  }

  public X509Certificate(ASN1Object certificate) throws CertificateException {
    this(DerCoder.encode(certificate));
  }

  /** By the platform's own factory: the first provider's may be BouncyCastle's (under "IAIK"). */
  private static java.security.cert.X509Certificate parse(InputStream in) throws CertificateException {
    // Parsing goes to the SUN provider's CertificateFactory, whereas IAIK's class decodes the
    // certificate with its own ASN.1 code; if no SUN provider is installed, getProvider gives null
    // and getInstance throws IllegalArgumentException instead of parsing.
    return (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509", java.security.Security.getProvider("SUN"))
        .generateCertificate(in);
  }

  public ASN1Object toASN1Object() throws CodingException { return DerCoder.decode(getEncoded()); }

  public byte[] getEncoded() {
    try {
      return cert.getEncoded();
    } catch (java.security.cert.CertificateEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
      NoSuchProviderException, SignatureException {
    cert.verify(key);
  }

  public void verify(PublicKey key, String provider) throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    cert.verify(key, provider);
  }

  /** Verifies the signature with the certificate's own public key (self-signed certificates). */
  public void verify() throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
      NoSuchProviderException, SignatureException {
    verify(getPublicKey());
  }

  private static Name name(javax.security.auth.x500.X500Principal p) {
    try {
      return new Name(p.getEncoded());
    } catch (CodingException e) {
      throw new IllegalStateException("Invalid name: " + e.getMessage());
    }
  }

  /** The issuer as an iaik.asn1.structures.Name. */
  public Principal getIssuerDN() { return name(cert.getIssuerX500Principal()); }

  /** The subject as an iaik.asn1.structures.Name. */
  public Principal getSubjectDN() { return name(cert.getSubjectX500Principal()); }

  /** The digest of the encoding with the given algorithm (e.g. "SHA-1"). */
  public byte[] getFingerprint(String digestAlgorithm) throws NoSuchAlgorithmException {
    return MessageDigest.getInstance(digestAlgorithm).digest(getEncoded());
  }

  private X509Extensions extensions() throws X509ExtensionInitException {
    if (extensions == null) {
      try {
        ASN1Object tbs = DerCoder.decode(cert.getTBSCertificate());
        ASN1Object last = tbs.getComponentAt(tbs.countComponents() - 1);
        extensions = last instanceof CON_SPEC && last.getAsnType().getTag() == 3
            ? new X509Extensions((ASN1Object) last.getValue()) : new X509Extensions();
      } catch (Exception e) {
        throw new X509ExtensionInitException("Cannot read extensions: " + e, false);
      }
    }
    return extensions;
  }

  /** The extension with this OID, or null if the certificate has none. */
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    return extensions().getExtension(oid);
  }

  public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException { cert.checkValidity(); }

  public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException { cert.checkValidity(date); }

  public int getVersion() { return cert.getVersion(); }

  public BigInteger getSerialNumber() { return cert.getSerialNumber(); }

  public Date getNotBefore() { return cert.getNotBefore(); }

  public Date getNotAfter() { return cert.getNotAfter(); }

  public byte[] getTBSCertificate() throws java.security.cert.CertificateEncodingException { return cert.getTBSCertificate(); }

  public byte[] getSignature() { return cert.getSignature(); }

  public String getSigAlgName() { return cert.getSigAlgName(); }

  public String getSigAlgOID() { return cert.getSigAlgOID(); }

  public byte[] getSigAlgParams() { return cert.getSigAlgParams(); }

  public boolean[] getIssuerUniqueID() { return cert.getIssuerUniqueID(); }

  public boolean[] getSubjectUniqueID() { return cert.getSubjectUniqueID(); }

  public boolean[] getKeyUsage() { return cert.getKeyUsage(); }

  public int getBasicConstraints() { return cert.getBasicConstraints(); }

  /**
   * RSA, DSA and X9.42 DH keys as iaik.security.rsa.RSAPublicKey, iaik.security.dsa.DSAPublicKey and
   * iaik.security.dh.ESDHPublicKey, others as read.
   */
  public PublicKey getPublicKey() {
    if (publicKey == null) {
      publicKey = cert.getPublicKey();
      String alg = publicKey.getAlgorithm();
      try {
        ASN1Object spki = DerCoder.decode(publicKey.getEncoded());
        if (alg.equals("RSA") || alg.equals("DSA") || new AlgorithmID(spki.getComponentAt(0)).equals(AlgorithmID.esdh)) {
          publicKey = PublicKeyInfo.getPublicKey(spki);
        }
      } catch (CodingException | InvalidKeyException e) {
        // kept as the platform read it
      }
    }
    return publicKey;
  }

  public boolean hasUnsupportedCriticalExtension() { return cert.hasUnsupportedCriticalExtension(); }

  public Set<String> getCriticalExtensionOIDs() { return cert.getCriticalExtensionOIDs(); }

  public Set<String> getNonCriticalExtensionOIDs() { return cert.getNonCriticalExtensionOIDs(); }

  public byte[] getExtensionValue(String oid) { return cert.getExtensionValue(oid); }

  public String toString() { return cert.toString(); }
}
