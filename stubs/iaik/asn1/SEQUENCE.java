/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1;

/** ASN.1 SEQUENCE. */
public class SEQUENCE extends ConstructedType {
  public SEQUENCE() { super(ASN.SEQUENCE); }

  /** @param indefiniteLength encode with the indefinite length form */
  public SEQUENCE(boolean indefiniteLength) {
    this();
    this.indefiniteLength = indefiniteLength;
  }
}
