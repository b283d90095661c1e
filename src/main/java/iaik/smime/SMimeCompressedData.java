/*
 * Builds S/MIME compressed data on top of the CMS stream form, encapsulating plain data and giving
 * the encoding a default block size. toASN1Object wraps the parent's encoding in an
 * indefinite-length [0] tag within a SEQUENCE that starts with getContentType(), and writeTo
 * DER-encodes the no-argument toASN1Object after storing the block size.
 */
package iaik.smime;

class SMimeCompressedData extends iaik.cms.CompressedDataStream {

  SMimeCompressedData() {
    encapContentType_ = iaik.asn1.ObjectID.cms_data;
  }

  SMimeCompressedData(java.io.InputStream in) throws iaik.cms.CMSParsingException, java.io.IOException {
    super(in);
  }

  void setCompressionAlgorithm(iaik.asn1.structures.AlgorithmID compressionAlgorithm) {
    // Stores a clone, so later changes to the caller's object do not alter this one.
    compressionAlgorithm_ = (iaik.asn1.structures.AlgorithmID)compressionAlgorithm.clone();
  }


  public iaik.asn1.ASN1Object toASN1Object(int blockSize) throws iaik.cms.CMSException {
    blockSize_=blockSize;
    // A negative size falls back to 2048.
    if (blockSize_ < 0) {
      blockSize_ = 2048;
    }

    // wrap it within a CON_SPEC tag
    iaik.asn1.CON_SPEC compressedStream = new iaik.asn1.CON_SPEC(0, super.toASN1Object(blockSize_));
    // Indefinite length, so the [0] content can be written without knowing its total size.
    compressedStream.setIndefiniteLength(true);

    // create a sequence tag that contains both the content type identifier and the content
    iaik.asn1.ConstructedType compData = new iaik.asn1.SEQUENCE(true);
    compData.addComponent(getContentType());
    compData.addComponent(compressedStream);
    return compData;
  }

  public void writeTo(java.io.OutputStream out) throws java.io.IOException {
    writeTo(out, 2048);
  }

  public void writeTo(java.io.OutputStream out, int blockSize) throws java.io.IOException {
    blockSize_=blockSize;
    try {
      // The block size is only stored in blockSize_ here; any CMSException is rethrown as an
      // IOException carrying its text.
      iaik.asn1.DerCoder.encodeTo(toASN1Object(), out);
    } catch (iaik.cms.CMSException ex) {
      throw new java.io.IOException(ex.toString());
    }
  }

}
