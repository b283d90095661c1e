/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.asn1;

/** ASN.1 UTF8String (content octets in UTF-8). */
public class UTF8String extends ASN1String {
  public UTF8String(String value) { super(ASN.UTF8String, "UTF-8", value); }

  UTF8String(byte[] content) { super(ASN.UTF8String, "UTF-8", content); }

  public static byte[] getUTF8EncodingFromCharArray(char[] chars) {
    return new String(chars).getBytes(java.nio.charset.StandardCharsets.UTF_8);
  }

  public static String getStringFromUTF8Encoding(byte[] utf8) {
    return new String(utf8, java.nio.charset.StandardCharsets.UTF_8);
  }
}
