package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.utils.InternalErrorException;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class representing the CMS EncapsulatedContentInfo object.
 */
public class EncapsulatedContentInfo
        extends EncapsulatedContentInfoStream
{


    /**
     * The real data that is present
     */
    private byte[] content;


    /**
     * Create an empty EncapsulatedContentInfo object.
     */
    protected EncapsulatedContentInfo() {
        blockSize_ = -1;
    }


    /**
     * Create EncapsulatedContentInfo object from the ASN1 encoding.
     * @param content the ASN.1 encoding of the object to be parsed.
     */
    public EncapsulatedContentInfo(ASN1Object content)
            throws CMSParsingException {
        this();
        ByteArrayInputStream in = new ByteArrayInputStream(DerCoder.encode(content));
        try {
            decode(new DerInputStream(in));
        } catch (IOException e) {
            //never happens, because ByteArrayInputStream
            throw new InternalErrorException("Error form ByteArrayInputStream!", e);
        }
    }


    /**
     * Constructor assigning the content type. Creates an EncapsulatedContentInfo
     * object without content.
     */
    public EncapsulatedContentInfo(ObjectID contentType) {
        this();
        this.contentType_ = contentType;
        this.content = null;
    }


    /**
     * Create EncapsulatedContentInfo object form the InputStream
     * encoding.
     * @param in the InputStream encoding of the object to be parsed.
     */
    public EncapsulatedContentInfo(InputStream in) throws CMSParsingException, IOException {
        this();
        if (in instanceof DerInputStream) {
            decode((DerInputStream) in);
        } else {
            decode(new DerInputStream(in));
        }
    }


    /**
     * Creates a new EncapsulatedContentInfo out of the content and
     * the type of the content
     */
    public EncapsulatedContentInfo(byte[] content, ObjectID contentType) {
        this();
        this.content = content;
        this.contentType_ = contentType;
    }


    void setContent(byte[] content) {
        this.content = content;
    }


    protected void decode(DerInputStream in)
            throws CMSParsingException, IOException {
        super.decode(in);
        if (contentData_ != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
            Utils.copyStream(contentData_, out, null);
            content = out.toByteArray();
        }
    }


    /**
     * Getter for the value of the encapsulated content
     *
     * @return value of the encapsulated content
     * @see #setContent
     */
    public byte[] getContent() {
        return content;
    }


    /**
     * Getter for the value of the encapsulated content as InputStream
     *
     * @return value of the encapsulated content
     * @see #setContent
     */
    public InputStream getContentInputStream() {
        if (content == null) {
            return null;
        } else {
            return new ByteArrayInputStream(content);
        }
    }


    /**
     * Getter for property contentType.
     *
     * @return Value of property contentType.
     */

    public ObjectID getContentType() {
        return contentType_;
    }


    /**
     * Method tells whether some content data has already been defined or not.
     *
     * @return <CODE>true</CODE> if this object contains content data; <CODE>false</CODE> otherwise.
     */
    public boolean hasContent() {
        return (content != null);
    }


    /**
     * Returns the ASN.1 encoding of this object.
     *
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
        ConstructedType result = new SEQUENCE(blockSize_>0);
        result.addComponent(contentType_);

        if (content != null) {
            OCTET_STRING octetString = blockSize_ > 0 ? new OCTET_STRING(content, blockSize_)
                    : new OCTET_STRING(content);
            ASN1Object data = new CON_SPEC(0, octetString);
            data.setIndefiniteLength(blockSize_ > 0);

            result.addComponent(data);

        }

        return result;

    }


    /**
     * Returns the ASN.1 encoding of this object as ByteArray
     *
     * @return the ASN.1 encoding of this object as byte array.
     * @throws CMSException if the internal encoding to ASN.1 format causes an
     *                      error.
     */
    public byte[] toByteArray()
            throws CMSException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DerCoder.encodeTo(toASN1Object(), out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new CMSException(e.getMessage());
        }
    }


    /**
     * Returns a textual representation of this object.
     *
     * @return the textual representation of this object.
     */
    public String toString() {
        return toString(false);
    }


    /**
     * The engine method for {@link #toString() toString}.
     *
     * @param oneLine print in one line (without CR).
     * @return this object as String.
     */
    public String toString(boolean oneLine) {
        StringBuffer result = new StringBuffer();

        result.append("ContentType: " + contentType_.getName() + " \n");

        if (content != null) {
            result.append(content.length + " bytes");
            if (oneLine) {
                result.append(": " + Util.toString(content, 0, 15));
                if (content.length > 15) {
                    result.append("...");
                }
            }
        } else {
            result.append("No content!");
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
