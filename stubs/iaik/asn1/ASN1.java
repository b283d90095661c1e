/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Holder of one ASN.1 object, made from the object or from its encoding. */
public class ASN1 {
  private final ASN1Object obj;

  public ASN1(ASN1Object obj) throws CodingException { this.obj = obj; }

  public ASN1(byte[] encoding) throws CodingException { this.obj = DerCoder.decode(encoding); }

  public ASN1(InputStream is) throws IOException, CodingException { this.obj = DerCoder.decode(is); }

  public ASN1Object toASN1Object() { return obj; }

  public byte[] toByteArray() { return DerCoder.encode(obj); }

  public void writeTo(OutputStream os) throws IOException { DerCoder.encodeTo(obj, os); }

  public ASN1Object getComponentAt(int index) throws CodingException { return obj.getComponentAt(index); }

  public String toString() { return String.valueOf(obj); }
}
