/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.X509Extensions;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * AttributeCertificate ::= SEQUENCE { acinfo AttributeCertificateInfo, signatureAlgorithm,
 * signatureValue BIT STRING } (RFC 5755; v1 certificates have no version field), with
 * AttributeCertificateInfo ::= SEQUENCE { version, holder, issuer, signature, serialNumber,
 * attrCertValidityPeriod, attributes SEQUENCE OF Attribute, ... }.
 */
public class AttributeCertificate extends java.security.cert.Certificate {
  /**
   * All fields are set once in the constructor from the read encoding, and no setters or sign
   * method exist, unlike IAIK's AttributeCertificate, which can also create and sign attribute
   * certificates.
   */
  private final byte[] encoding;
  private final ASN1Object asn;
  private int version = 1;
  private Holder holder;
  private AttCertIssuer issuer;
  private BigInteger serialNumber;
  private final Vector<Attribute> attributes = new Vector<Attribute>();
  private X509Extensions extensions;

  public AttributeCertificate(byte[] encoding) throws CertificateException {
    this(new ByteArrayInputStream(encoding), encoding);
  }

  /** Reads the next DER encoded attribute certificate from the stream. */
  public AttributeCertificate(InputStream in) throws CertificateException, IOException {
    this(in, null);
  }

  private AttributeCertificate(InputStream in, byte[] encoding) throws CertificateException {
    super("AttributeCertificate");
    try {
      asn = DerCoder.decode(in);
      this.encoding = encoding != null ? encoding : DerCoder.encode(asn);
      ASN1Object info = asn.getComponentAt(0);
      int i = 0;
      if (info.getComponentAt(0) instanceof INTEGER) version = ((BigInteger) info.getComponentAt(i++).getValue()).intValue() + 1;
      holder = new Holder(info.getComponentAt(i));
      issuer = AttCertIssuer.parse(info.getComponentAt(i + 1));
      serialNumber = (BigInteger) info.getComponentAt(i + 3).getValue();
      ASN1Object attrs = info.getComponentAt(i + 5);
      for (int k = 0; k < attrs.countComponents(); k++) {
        Attribute a = new Attribute();
        a.decode(attrs.getComponentAt(k));
        attributes.add(a);
      }
      ASN1Object last = info.getComponentAt(info.countComponents() - 1);
      if (info.countComponents() > i + 6 && last instanceof SEQUENCE) extensions = new X509Extensions(last);
    } catch (CodingException e) {
      throw new CertificateException("Invalid attribute certificate: " + e.getMessage());
    } catch (IOException e) {
      throw new CertificateException("Invalid attribute certificate: " + e.getMessage());
    } catch (X509ExtensionException e) {
      throw new CertificateException("Invalid attribute certificate: " + e.getMessage());
    } catch (RuntimeException e) {
      throw new CertificateException("Invalid attribute certificate: " + e);
    }
  }

  /** 1 or 2. */
  public int getVersion() { return version; }

  public Holder getHolder() { return holder; }

  public AttCertIssuer getIssuer() { return issuer; }

  public BigInteger getSerialNumber() { return serialNumber; }

  /** The Attribute objects. */
  public Enumeration getAttributes() { return attributes.elements(); }

  /** The extension with this OID, or null if there is none. */
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    return extensions == null ? null : extensions.getExtension(oid);
  }

  public ASN1Object toASN1Object() { return asn; }

  public byte[] getEncoded() { return encoding.clone(); }

  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
      NoSuchProviderException, SignatureException {
    verify(key, (String) null);
  }

  public void verify(PublicKey key, String provider) throws CertificateException, NoSuchAlgorithmException,
      InvalidKeyException, NoSuchProviderException, SignatureException {
    try {
      AlgorithmID alg = new AlgorithmID(asn.getComponentAt(1));
      Signature sig = provider == null ? alg.getSignatureInstance() : alg.getSignatureInstance(provider);
      sig.initVerify(key);
      sig.update(DerCoder.encode(asn.getComponentAt(0)));
      if (!sig.verify((byte[]) asn.getComponentAt(2).getValue())) throw new SignatureException("Signature does not verify");
    } catch (CodingException e) {
      throw new CertificateException(e.getMessage());
    }
  }

  /** Attribute certificates carry no public key: null. */
  public PublicKey getPublicKey() { return null; }

  public String toString() {
    return "AttributeCertificate v" + version + ", serial " + serialNumber + ", holder " + holder + ", issuer " + issuer;
  }
}
