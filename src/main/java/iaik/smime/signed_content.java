package iaik.smime;

import javax.activation.ActivationDataFlavor;

/**
 * 
  * This content handler supports cms smime signed data.
 * If the input data are a cms smime signed message, this data content handler
 * produces a SignedContent object.
 */

public class signed_content implements javax.activation.DataContentHandler {

  static Class stringClass;

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

	//set the data flavor supported by the content handler
	//the default multipart/signed data flavor
	private ActivationDataFlavor dataFlavor;

  public signed_content() {
    // Looked up once and cached. The flavor pairs String with multipart/signed.
    java.lang.Class cls = stringClass!= null ? stringClass : (stringClass = classForName("java.lang.String"));
    dataFlavor = new javax.activation.ActivationDataFlavor (cls, "multipart/signed","multipart/signed");
  }

	public Object getContent (javax.activation.DataSource dataSource) 
		throws java.io.IOException 
  {

    try {
      // An IOException from SignedContent reaches the caller unchanged.
      return new SignedContent(dataSource);
    }
    catch (java.io.IOException ex) {
      throw ex;
    }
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
	 * mimeType is ignored. The types are tested in this order, so an object matching several is
	 * written by the first matching branch.
	 */
	public void writeTo (Object obj, String mimeType,  java.io.OutputStream os) 
		throws  java.io.IOException {


		// this is the jmail JMailSMimeSigned case

		if (obj instanceof JMailSMimeSigned) {

			try
			{ 
				JMailSMimeSigned signedData = (JMailSMimeSigned) obj;
				signedData.writeTo(os);				
			}
			catch (java.lang.Exception ex) {
				// Every failure becomes an IOException carrying the original text, since only
				// IOException may leave writeTo.
				throw new java.io.IOException (ex.toString());
			}
		}
		// this is the SignedContent case

		else if (obj instanceof SignedContent) {

			try {
				SignedContent signedData = (SignedContent) obj;
				signedData.writeTo(os);
			}
			catch (javax.mail.MessagingException ex) {
				throw new java.io.IOException (ex.toString());
			}
		}
    else if (obj instanceof iaik.cms.SignedData) {

      try {
        iaik.cms.SignedData signedData = (iaik.cms.SignedData) obj;
        // A SignedData is wrapped in a ContentInfo before DER encoding, so the output also carries
        // the content type.
        iaik.asn1.DerCoder.encodeTo(new iaik.cms.ContentInfo(signedData).toASN1Object(), os);
      }
      catch (java.lang.Exception ex) {
        throw new java.io.IOException (ex.toString());
      }

		}
		else {

			// Any other object, including null, is rejected.
			throw new java.io.IOException ("Cannot write this object. It has to be an instance of iaik.smime.JMailSMimeSigned or iaik.smime.SignedContent!");
		}
		
  }
  
}
