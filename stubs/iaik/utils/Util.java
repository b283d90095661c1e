/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.utils;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHKey;

/** Assorted helpers: hex dumps, ASCII conversion, Base64, arrays and vectors, certificate chains. */
public final class Util {
  private Util() {}

  /** Hex dump "0A:1B:..." of the whole array. */
  public static String toString(byte[] b) {
    return b == null ? "null" : toString(b, 0, b.length);
  }

  /** Hex dump "0A:1B:..." of len bytes from off (cut at the end of the array). */
  public static String toString(byte[] b, int off, int len) {
    if (b == null) return "null";
    StringBuilder sb = new StringBuilder();
    for (int i = off; i < off + len && i < b.length; i++) {
      if (i > off) sb.append(':');
      sb.append(Character.toUpperCase(Character.forDigit((b[i] >> 4) & 15, 16)))
        .append(Character.toUpperCase(Character.forDigit(b[i] & 15, 16)));
    }
    return sb.toString();
  }

  public static int calculateHashCode(byte[] b) { return Arrays.hashCode(b); }

  public static byte[] toASCIIBytes(String s) {
    byte[] b = new byte[s.length()];
    for (int i = 0; i < b.length; i++) b[i] = (byte) s.charAt(i);
    return b;
  }

  public static String toASCIIString(byte[] b, int off, int len) {
    char[] c = new char[len];
    for (int i = 0; i < len; i++) c[i] = (char) (b[off + i] & 0xff);
    return new String(c);
  }

  /** Base64 in lines of 64 characters ending in CRLF. */
  public static byte[] Base64Encode(byte[] data) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      Base64OutputStream b64 = new Base64OutputStream(out);
      b64.write(data);
      b64.close();
    } catch (IOException e) {
      throw new InternalErrorException(e);
    }
    return out.toByteArray();
  }

  /** Copies in to its end into out, using buffer (or a new one if null). */
  public static void copyStream(InputStream in, OutputStream out, byte[] buffer) throws IOException {
    if (buffer == null || buffer.length == 0) buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) >= 0;) out.write(buffer, 0, n);
  }

  /** Length in bytes of the digest the algorithm produces, 0 if unknown. */
  public static int getDigestLength(AlgorithmID digestAlgorithm) {
    try {
      return digestAlgorithm.getMessageDigestInstance().getDigestLength();
    } catch (Exception e) {
      return 0;
    }
  }

  /** Size in bits of the key (RSA modulus, DSA/DH prime, EC field, secret key bytes), -1 if unknown. */
  public static int getKeyLength(Key key) {
    if (key instanceof RSAKey) return ((RSAKey) key).getModulus().bitLength();
    if (key instanceof DSAKey) return ((DSAKey) key).getParams().getP().bitLength();
    if (key instanceof DHKey) return ((DHKey) key).getParams().getP().bitLength();
    if (key instanceof ECKey) return ((ECKey) key).getParams().getCurve().getField().getFieldSize();
    if (key instanceof SecretKey && key.getEncoded() != null) return key.getEncoded().length * 8;
    return -1;
  }

  public static Vector getVector(Object[] array) {
    return array == null ? new Vector() : new Vector(Arrays.asList(array));
  }

  public static Object[] toArray(Vector v) { return v.toArray(); }

  /** The elements in an array whose component type is the given class. */
  public static Object[] toArray(Vector v, Class componentType) {
    return v.toArray((Object[]) Array.newInstance(componentType, v.size()));
  }

  /** A copy of the array (same component type) with the new length. */
  public static Object resizeArray(Object[] array, int newSize) {
    Object[] res = (Object[]) Array.newInstance(array.getClass().getComponentType(), newSize);
    System.arraycopy(array, 0, res, 0, Math.min(array.length, newSize));
    return res;
  }

  /**
   * Orders the certificates into one chain, the end entity first (or the root first if rootFirst),
   * linking each certificate to the one whose subject is its issuer. Returns null if they do not
   * form exactly one chain.
   */
  public static X509Certificate[] arrangeCertificateChain(X509Certificate[] certs, boolean rootFirst) {
    X509Certificate leaf = null;
    for (X509Certificate c : certs) {
      boolean issuesOther = false;
      for (X509Certificate d : certs)
        if (d != c && !selfIssued(d) && d.getIssuerX500Principal().equals(c.getSubjectX500Principal())) issuesOther = true;
      if (!issuesOther) {
        if (leaf != null) return null;
        leaf = c;
      }
    }
    List<X509Certificate> chain = new ArrayList<X509Certificate>();
    for (X509Certificate c = leaf; c != null && !chain.contains(c);) {
      chain.add(c);
      X509Certificate next = null;
      if (!selfIssued(c))
        for (X509Certificate d : certs) if (d.getSubjectX500Principal().equals(c.getIssuerX500Principal())) next = d;
      c = next;
    }
    if (chain.size() != certs.length) return null;
    if (rootFirst) Collections.reverse(chain);
    return chain.toArray(new X509Certificate[0]);
  }

  /** The certificates as iaik X509Certificates (parsed again from their encodings where needed). */
  public static X509Certificate[] convertCertificateChain(Certificate[] certs) throws CertificateException {
    if (certs == null) return null;
    X509Certificate[] res = new X509Certificate[certs.length];
    for (int i = 0; i < certs.length; i++)
      res[i] = certs[i] instanceof X509Certificate ? (X509Certificate) certs[i] : new X509Certificate(certs[i].getEncoded());
    return res;
  }

  private static boolean selfIssued(X509Certificate c) {
    return c.getSubjectX500Principal().equals(c.getIssuerX500Principal());
  }
}
