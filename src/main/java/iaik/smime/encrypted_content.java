package iaik.smime;

import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.cms.CompressedDataStream;
import iaik.smime.ess.ReceiptContent;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;

/**
 * Data content handler for application/pkcs7-mime content.
 * 
 */
public class encrypted_content implements DataContentHandler {
	static Class stringClass;

	private ActivationDataFlavor flavor;

	/**
	 * Constructs a new content handler for application/pkcs7-mime content.
	 */
	public encrypted_content() {
		// create ActivationDataFlavor
		Class clazz;
		// The String class is loaded once and cached in the static field for all later instances.
		if (stringClass != null) {
			clazz = stringClass;
		} else {
			clazz = loadClass("java.lang.String");
			stringClass = clazz;
		}
		this.flavor = new ActivationDataFlavor(clazz, "application/pkcs7-mime",
				"application/pkcs7-mime");
	}

	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Returns an Object that represents the content.
	 * 
	 * @param ds
	 *            the datasource
	 * @return object
	 * @throws IOException
	 */
	public Object getContent(DataSource ds) throws IOException {
		Object object = null;
		String contentType = ds.getContentType();

		if (contentType != null) {
			// get content type from MIME content type header
			contentType = contentType.toLowerCase();
			// Substring matching on the lowercased header, so the smime-type can appear anywhere
			// in the value. certs-only is handled as signed content.
			if ((contentType.indexOf("application/pkcs7-mime") != -1)
					|| (contentType.indexOf("application/x-pkcs7-mime") != -1)) {
				if (contentType.indexOf("signed-data") != -1) {
					object = new SignedContent(ds);
				} else if (contentType.indexOf("enveloped-data") != -1) {
					object = new EncryptedContent(ds);
				} else if (contentType.indexOf("certs-only") != -1) {
					object = new SignedContent(ds);
				} else if (contentType.indexOf("signed-receipt") != -1) {
					object = new ReceiptContent(ds);
				} else if (contentType.indexOf("compressed-data") != -1) {
					object = new CompressedContent(ds);
				}
			}
		}

		// Without a header or a recognised smime-type, the CMS content type OID is read from the
		// data. Receipts are recognised only through the header. Unknown types throw IOException.
		if (object == null) {
			// content type is unknown
			// read content type from asn1 structure
			DerInputStream in = new DerInputStream(ds.getInputStream());
			ObjectID oid = in.readSequence().readObjectID();
			if (oid.equals(ObjectID.cms_signedData)) {
				object = new SignedContent(ds);
			} else if (oid.equals(ObjectID.cms_envelopedData)) {
				object = new EncryptedContent(ds);
			} else if (oid.equals(CompressedDataStream.contentType)) {
				object = new CompressedContent(ds);
			} else {
				throw new IOException("Unsupported CMS type!");
			}
		}

		return object;
	}

	/**
	 * Returns the content if the requested flavor is supported.
	 * 
	 * @param df
	 *            The requested DataFlavor
	 * @param ds
	 *            The data source
	 * @return the content, or null if the flavor is not supported
	 */
	public Object getTransferData(DataFlavor df, DataSource ds)
			throws IOException {
		// A flavor other than application/pkcs7-mime gives null, not an exception.
		if (this.flavor.equals(df)) {
			return getContent(ds);
		}
		return null;
	}

	/**
	 * Returns an array of DataFlavors
	 */
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { this.flavor };
	}

	/**
	 * Writes the object to the stream os.
	 * 
	 * @param obj
	 *            the object
	 * @param mimeType
	 *            the mime type
	 * @param os
	 *            the stream
	 * @throws IOException
	 */
	public void writeTo(Object obj, String mimeType, OutputStream os)
			throws IOException {
		try {
			if (obj instanceof EncryptedContent) {
				((EncryptedContent) obj).writeTo(os);
			} else if (obj instanceof SignedContent) {
				((SignedContent) obj).writeTo(os);
			} else if (obj instanceof ReceiptContent) {
				((ReceiptContent) obj).writeTo(os);
			} else if (obj instanceof CompressedContent) {
				((CompressedContent) obj).writeTo(os);
			} else {
				throw new MessagingException(
						"Cannot write this object. It has to be an instance "
								+ "of iaik.smime.EncryptedContent or "
								+ "iaik.smime.SignedContent or "
								+ "iaik.smime.ess.ReceiptContent!");
			}
		} catch (MessagingException ex) {
			// An unsupported object, or a write failure reported as MessagingException, reaches
			// the caller as IOException carrying the original message text.
			throw new IOException(ex.toString());
		}
	}

}
