package iaik.smime;

import javax.activation.ActivationDataFlavor;

/**
 * Content handler for PKCS10 certificate requests.
 */
public class pkcs10_content implements javax.activation.DataContentHandler {

  static Class stringClass;

  /**
   * A missing class surfaces as NoClassDefFoundError rather than a checked exception.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
	//set the data flavor supported by the content handler
	//the default pkcs10 data flavor
	private ActivationDataFlavor dataFlavor;

  public pkcs10_content() {
    // The class is looked up once and cached in a static field. The flavor pairs String with
    // application/pkcs10.
    java.lang.Class cls = stringClass!= null ? stringClass : (stringClass = classForName("java.lang.String"));
    dataFlavor = new javax.activation.ActivationDataFlavor (cls, "application/pkcs10","PKCS10 CertificateRequest");
  }

	public Object getContent (javax.activation.DataSource dataSource) 
		throws java.io.IOException 
  {
		// A null source is rejected here before any PKCS10Content is built.
		if (dataSource == null) {
			throw new java.io.IOException("Cannot get content form null dataSource!");
		}
		return new iaik.smime.PKCS10Content(dataSource);
	}

	/**
	*	This method just don't throw UnsuportedFlavorException, just return null
	*	if the flavor is not supported.
	* @exception IOException if the object is no longer available to be
	* returned
	*/
	public Object getTransferData(
		java.awt.datatransfer.DataFlavor df, 
		javax.activation.DataSource ds) throws java.io.IOException {

		if (dataFlavor.equals(df))  return getContent(ds);
		else return null;
	}

	/**
	* return the DataFlavors for this <code>DataContentHandler</code>. 
	* @return The DataFlavors.
	*/
	public java.awt.datatransfer.DataFlavor[] getTransferDataFlavors() { 
		java.awt.datatransfer.DataFlavor[] dfs 
			= new java.awt.datatransfer.DataFlavor[1];
		dfs[0] = dataFlavor;
		return dfs;
	}
	/**
	 * mimeType is ignored; the output is the object's own encoding.
	 */
	public void writeTo (Object obj, String mimeType,  java.io.OutputStream os) 
		throws  java.io.IOException {

		try
		{
			if (obj instanceof iaik.smime.PKCS10Content) {

				iaik.smime.PKCS10Content cmsData = (iaik.smime.PKCS10Content) obj;
				cmsData.writeTo(os);				
				return;
			}
			else {

				// Thrown as MessagingException so that the single catch below turns it, like any
				// MessagingException from writing, into an IOException.
				throw new javax.mail.MessagingException ("This data content handler only can process instances of PKCS10Content!");
			}
		}
		catch (javax.mail.MessagingException ex) {
			throw new java.io.IOException (ex.toString());
		}
		
  }

}
