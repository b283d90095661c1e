package iaik.cms;

import iaik.asn1.ASN1Object;

/**
 * General interface of a CMS content that is kept in memory and can be
 * decoded from its ASN.1 representation.
 */
public interface Content extends ContentStream {

  /**
   * Decodes the content from an ASN1Object.
   *
   * @param obj the ASN1Object holding the content
   * @exception CMSParsingException if the content cannot be parsed
   */
  public void decode(ASN1Object obj) throws CMSParsingException;

}
