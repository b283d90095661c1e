package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class representing the CMS EncapsulatedContentInfo object with streamed
 * content.
 */
public class EncapsulatedContentInfoStream
{


    /**
     * The block size for a potentially created ASN.1 object.
     */
    protected int blockSize_ = 2048;


    /**
     * The content type
     */
    protected ObjectID contentType_;


    /**
     * The real data that is present
     */
    protected InputStream contentData_;


    /**
     * Create an empty EncapsulatedContentInfo object.
     */
    protected EncapsulatedContentInfoStream() {
    }


    /**
     * Constructor assigning the content type. Creates an EncapsulatedContentInfoStream
     * object without content.
     */
    public EncapsulatedContentInfoStream(ObjectID contentType) {
        this();
        this.contentType_ = contentType;
        this.contentData_ = null;
    }


    /**
     * Create EncapsulatedContentInfo object form the InputStream
     * encoding.
     * @param in the InputStream encoding of the object to be parsed.
     */
    public EncapsulatedContentInfoStream(InputStream in) throws CMSParsingException, IOException {
        this();
        if (in instanceof DerInputStream) {
            decode((DerInputStream) in);
        }
        else {
            decode(new DerInputStream(in));
        }
    }


    /**
     * Creates a new EncapsulatedContentInfoStream out of the content and
     * the type of the content
     */
    public EncapsulatedContentInfoStream(InputStream content, ObjectID contentType) {
        this();
        this.contentType_ = contentType;
        this.contentData_ = content;
    }


    protected void decode(DerInputStream in)
            throws CMSParsingException, IOException {
        in = in.readSequence();

        contentType_ = in.readObjectID();
        if (in.nextTag() == -1) {
            // if there are no octetstrings after the OID
            contentData_ = null;
        }
        else {
            DerInputStream constructedContent = in.readContextSpecific();

            if (constructedContent.nextTag() != 4) {
                throw new CMSParsingException("Next tag no OCTET STRING!");
            }

            contentData_ = Utils.unwrapOctetStream(constructedContent);
        }
    }


    /**
     * Getter for the value of the encapsulated content as InputStream
     * @return value of the encapsulated content
     */
    public InputStream getContentInputStream() {
        return contentData_;
    }


    /**
     * Getter for property contentType.
     * @return Value of property contentType.
     */

    public ObjectID getContentType() {
        return contentType_;
    }


    /**
     * Method tells whether some content data has already been defined or not.
     * @return <CODE>true</CODE> if this object contains content data; <CODE>false</CODE> otherwise.
     */
    public boolean hasContent() {
        return (contentData_ != null);
    }


    /**
     * Sets the block size for a potentially created ASN.1 object.
     * @param blockSize the maximum number of content bytes to include in an octet string block.
     */
    public void setBlockSize(int blockSize) {
        blockSize_ = blockSize;
    }


    /**
     * Returns the ASN.1 encoding of this object.
     * @return the ASN.1 encoding of this object.
     * @throws CMSException if the internal encoding to ASN.1 format causes an
     *                      error.
     */
    public ASN1Object toASN1Object()
            throws CMSException {

        if (contentType_ == null) {
            throw new CMSException(
                    "Cannot create ASN.1 object of CMS EncapsulatedContentInfo. At least the"
                            + " content type must be set!");
        }
        ConstructedType result = new SEQUENCE(true);
        result.addComponent(contentType_);

        if (contentData_ != null) {
            OCTET_STRING octetString =
                    blockSize_ > 0 ? new OCTET_STRING(contentData_, blockSize_)
                            : new OCTET_STRING(contentData_);



            ASN1Object data = new CON_SPEC(0, octetString);
            data.setIndefiniteLength(true);

            result.addComponent(data);

        }

        return result;

    }


    /**
     * Returns a textual representation of this object.
     * @return the textual representation of this object.
     */
    public String toString() {
        return toString(false);
    }


    /**
     * The engine method for {@link #toString() toString}.
     * @param oneLine print in one line (without CR).
     * @return this object as String.
     */
    public String toString(boolean oneLine) {
        StringBuffer result = new StringBuffer();

        result.append("ContentType: " + contentType_.getName() + " \n");

        if (contentData_ != null) {
            result.append("Content data supplied from input stream.");
        } else {
            result.append("no content!");
        }
        return result.toString();
    }


    /**
     * Writes the ASN.1 encoding of this object to the specified output stream.
     * @param out the output stream to write the DER encoding of this object to.
     * @exception IOException  if writing to the output stream has caused an
     *                         error.
     * @exception CMSException if the internal encoding to ASN.1 format causes an
     *                         error.
     */
    public void writeTo(OutputStream out)
            throws CMSException, IOException {
        DerCoder.encodeTo(toASN1Object(), out);
    }

}
