/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1;

/** ASN.1 NULL. */
public class NULL extends ASN1Object {
  public NULL() { super(ASN.NULL); }

  public Object getValue() { return null; }

  public void setValue(Object value) {}

  byte[] content() { return new byte[0]; }

  public String toString() { return "NULL"; }
}
