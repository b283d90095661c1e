/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.extensions.*;
import iaik.x509.extensions.netscape.NetscapeCertType;
import iaik.x509.extensions.qualified.QCStatements;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Extensions of a certificate, CRL or CRL entry: SEQUENCE OF SEQUENCE { extnID, critical
 * BOOLEAN DEFAULT FALSE, extnValue OCTET STRING }. Values are kept as read and turned into
 * V3Extension objects (of the class registered for their OID) when asked for.
 */
public class X509Extensions {
  private static final Map<ObjectID, Class> REGISTRY = new HashMap<ObjectID, Class>();

  static {
    Class[] builtIn = { AuthorityInfoAccess.class, AuthorityKeyIdentifier.class, BasicConstraints.class,
        CRLDistributionPoints.class, CertificatePolicies.class, ExtendedKeyUsage.class, KeyUsage.class,
        PolicyConstraints.class, SubjectAltName.class, SubjectDirectoryAttributes.class,
        SubjectKeyIdentifier.class, NetscapeCertType.class, QCStatements.class };
    for (Class c : builtIn) {
      try {
        REGISTRY.put((ObjectID) c.getField("oid").get(null), c);
      } catch (Exception e) {
        throw new ExceptionInInitializerError(e);
      }
    }
  }

  /** Extension values (DER) and criticality by OID, in order. */
  private final Map<ObjectID, byte[]> values = new LinkedHashMap<ObjectID, byte[]>();
  private final Map<ObjectID, Boolean> criticals = new HashMap<ObjectID, Boolean>();

  X509Extensions() {}

  /**
   * Entries come only from this constructor; unlike IAIK's X509Extensions, there is no
   * addExtension or removeExtension to change them later.
   */
  public X509Extensions(ASN1Object extensions) throws X509ExtensionException {
    try {
      for (int i = 0; i < extensions.countComponents(); i++) {
        ASN1Object ext = extensions.getComponentAt(i);
        ObjectID id = (ObjectID) ext.getComponentAt(0);
        boolean critical = ext.countComponents() == 3 && ((Boolean) ext.getComponentAt(1).getValue()).booleanValue();
        values.put(id, (byte[]) ext.getComponentAt(ext.countComponents() - 1).getValue());
        criticals.put(id, Boolean.valueOf(critical));
      }
    } catch (Exception e) {
      throw new X509ExtensionException("Invalid extensions: " + e);
    }
  }

  /** Makes the given class (a V3Extension with a public no-argument constructor) parse extensions with this OID. */
  public static void register(ObjectID oid, Class extensionClass) {
    synchronized (REGISTRY) {
      REGISTRY.put(oid, extensionClass);
    }
  }

  /** The extension with this OID (an object of the class registered for it), or null if there is none. */
  public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
    byte[] value = values.get(oid);
    if (value == null) return null;
    boolean critical = criticals.get(oid).booleanValue();
    Class c;
    synchronized (REGISTRY) {
      c = REGISTRY.get(oid);
    }
    try {
      V3Extension ext = c == null ? new Unknown(oid) : (V3Extension) c.newInstance();
      ext.setCritical(critical);
      ext.init(DerCoder.decode(value));
      return ext;
    } catch (Exception e) {
      throw new X509ExtensionInitException("Cannot parse extension " + oid.getNameAndID() + ": " + e, critical);
    }
  }

  public ASN1Object toASN1Object() throws X509ExtensionException {
    SEQUENCE seq = new SEQUENCE();
    for (Map.Entry<ObjectID, byte[]> e : values.entrySet()) {
      SEQUENCE ext = new SEQUENCE();
      ext.addComponent(e.getKey());
      if (criticals.get(e.getKey()).booleanValue()) ext.addComponent(new BOOLEAN(true));
      ext.addComponent(new OCTET_STRING(e.getValue()));
      seq.addComponent(ext);
    }
    return seq;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (ObjectID oid : values.keySet()) {
      sb.append(oid.getNameAndID()).append(criticals.get(oid).booleanValue() ? " (critical): " : ": ");
      try {
        sb.append(getExtension(oid));
      } catch (X509ExtensionInitException e) {
        sb.append(e.getMessage());
      }
      sb.append('\n');
    }
    return sb.toString();
  }

  /** An extension of an OID no class is registered for; keeps its value. */
  static final class Unknown extends V3Extension {
    private final ObjectID oid;
    private ASN1Object value;

    Unknown(ObjectID oid) { this.oid = oid; }

    public ObjectID getObjectID() { return oid; }

    public void init(ASN1Object obj) { value = obj; }

    public ASN1Object toASN1Object() { return value; }

    public String toString() { return String.valueOf(value); }
  }
}
