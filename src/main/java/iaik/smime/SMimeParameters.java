package iaik.smime;

import iaik.DebugCMS;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.activation.DataHandler;

/**
 * This class represents some parameters needed and used by the <B>S/MIME</B> package.
 *
 */
public class SMimeParameters {

	private static int tempFileCounter = 0;
	private static String tempSmimeDirectory = null;
	private static final String subdirectoryName = "iaiksmime";


	/**
	 * The default maximum number of bytes in a buffer. 
	 */
	private static final int DEFAULT_MAX_BUF_SIZE = 65536;

	private static String tempDirectory = null;

	private static boolean debugMode =
		DebugCMS.getDebugMode() && SMimeParameters.debugMode;

	private static boolean newContentTypes = true;
	/**
	 * Package-visible and rewritten by useNewContentTypes. Matching and output in this package
	 * read these current values.
	 */
	static String pkcs7MimeType = "pkcs7-mime";
	static String pkcs7SignatureType = "application/pkcs7-signature";
	static String pkcs10Type = "pkcs10";

	private static Canonicalizer canonicalizer = new DefaultCanonicalizer();

	private static boolean checkForSMimeParts = true;

	private static int maxBufSize = DEFAULT_MAX_BUF_SIZE;

	
	SMimeParameters() {
	}



	/**
	 * Returns a CryptoContent if the content of the data handler can be treated
	 * as a CryptoContent.
	 * @return the CryptoContent or null, if DataHandler did not contain a
	 * CryptoContent object.
	 */
	static CryptoContent getCryptoContent(DataHandler dh) {
		CryptoContent cc = null;
		Object content = null;

		if(dh != null) {
			String ct = dh.getContentType().toLowerCase();
			// The match is a substring match on the lowercased type. "application/x-pkcs7-mime"
			// also contains "pkcs7-mime", so the old name is accepted while the new names are set.
			if(ct.indexOf(pkcs7MimeType) == -1 
			   && ct.indexOf("multipart/signed") == -1) {
				// in case the content type does not contain one of the types
				// we will not return a CryptoContent
				return null;
			}
			try {
				// Any Throwable from getContent leads to null. A returned stream is closed in
				// finally, because only CryptoContent objects are handed back.
				content = dh.getContent();
				if(content instanceof CryptoContent) {
					cc = (CryptoContent)content;
				}
			} catch(Throwable ex) {
				cc = null;
			} finally {
				// in case this DataHandler contained a stream, make sure it is closed at
				// the end of the usage
				if(content != null && content instanceof InputStream) {
					try {
						((InputStream)content).close();
					} catch(IOException ioex) {
						// ignore it
					}
				}
			}	
		}
		return cc;
	}

 
	/**
	 * Will create a new temporary file name.
	 * This method assures, that only temporary files with current time stamp and
	 * sequence number will be created, to prevent accidently overwriting
	 * existing files.
	 * The temporary directory is created if it does not exist yet.
	 * @return the new temporary file, or null if no temporary directory is set
	 * @exception IOException if the temporary directory cannot be created
	 */
	static synchronized File createTempFile() throws IOException {
		File temp = null;
		// Returns null when no temporary directory is set. mkdir creates only the "iaiksmime"
		// subdirectory, so its parent must already exist.
		if(tempSmimeDirectory != null) {
			File directory = new File(tempSmimeDirectory);
			if(!directory.exists()) {
				if(!directory.mkdir()) {
					throw new IOException("Cannot create temp directory "+tempDirectory);
				}
			}
			// Example: with counter 1, the name is "msg" + millis + "1" + ".dat". The method is
			// synchronized, which keeps the counter unique across threads.
			temp = new File(directory, 
						"msg"+
						System.currentTimeMillis()+
						Integer.toString(++tempFileCounter)+
						".dat");
	
		} 
		return temp;
	}


	static boolean isTempDirectorySet() {
		return (tempDirectory != null);
	}

	    
	/**
	 * Deletes the temporary directory which is used for temporary files. All
	 * files in this directory are deleted first.
	 * 
	 * @return true if the operation succeeded.
	 */
	public static boolean deleteTempDirectory() 
	{
		boolean noError = false;

		// let unreferenced objects holding temporary files be collected first
		System.gc();

		if(SMimeParameters.tempSmimeDirectory != null) {
			File tempDir = new File(SMimeParameters.tempSmimeDirectory);
			if(tempDir.exists()) {

				String absPath = tempDir.getAbsolutePath().trim();
				if(!absPath.endsWith(File.separator)) absPath = absPath + File.separator;

				// Only direct entries are deleted. A failed file deletion is ignored, but it then
				// makes the directory deletion fail.
				String [] fileNames = tempDir.list();
		
				if(fileNames != null) {
					for(int i = 0; i < fileNames.length; i++) {
						File file = new File(absPath+fileNames[i]);
						if(file.exists()) {
							try {
								file.delete();
							} catch(Throwable ex) {
							}
						}
					}
				}
				try {
					noError = tempDir.delete();
				} catch(Throwable ex) {
				} 
			} 
		}
		// Returns false when no directory is set, when it does not exist, or when it could not be
		// removed.
		return noError;
	}


    /**
     * Gets the currently used canonicalizer.
     */
    public synchronized static Canonicalizer getCanonicalizer() {
        return canonicalizer;
    }
    
    
	/**
	 * Returns true, if algorithm checks for S/MIME relevant objects.
	 */
	public synchronized static boolean getCheckForSMimeParts() {
		return checkForSMimeParts;
	}
    
    
	/**
	 * Returns the maxBufSize. The default value is 65536.
	 * 
	 * @return the maxBufSize.
	 */
	public synchronized static int getMaxBufSize() {
		return maxBufSize;
	}



	/**
	 * Return true, if we will use/accept the new content type definitions on
	 * incoming messages and generate our output with new content type settings.
	 * Otherwise we will use/accept the old content type information (e.g.
	 * 'x-pkcs7' instead of 'pkcs7').
	 */
	public synchronized static boolean getNewContentTypes(){
		return newContentTypes;
	}


  	/**
	 * Get the path of the currently used temporary directory.
	 */
	public synchronized static String getTempDirectory() {
		return tempDirectory;
	}


  
  
  	/**
	 * Sets the canonicalizer to use. The default is to use DefaultCanonicalizer.
	 */
	public synchronized static void setCanonicalizer(Canonicalizer parameters) {
		SMimeParameters.canonicalizer = parameters;
	}


	/**
	 * Sets a flag telling if the iaik_smime algorithm is allowed to check for
	 * S/MIME-relevant objects or not.
	 * If enabled, SMimeMultiparts created afterwards will throw an exception
	 * when body parts other than SMimeBodyParts are added.
	 *
	 * The default is true.
	 */
	public synchronized static void setCheckForSMimeParts(boolean doCheck) {
		checkForSMimeParts = doCheck;
	}


	/**
	 * Sets a path to the temporary directory where the library can store
	 * temporary files. The library will create a subdirectory there for
	 * the temporary files.
	 * <B>Null</B> disables the temporary file usage.
	 *
	 * @param dir the temporary directory or <b>null</b>, if you do
	 *   not want to use any temporary files.
	 * @param size the maximum number of bytes which will be handled by
	 *   this algorithm in a single buffer. Values <= 0 set the maximum buffer
	 *   size to 64K.
	 */
	public synchronized static void setTempDirectory(
	  String dir,
	  int size) {
	
		tempDirectory = dir;

		if(tempDirectory != null) {
			// Example: "/tmp" becomes "/tmp/iaiksmime" with the platform separator.
			tempSmimeDirectory = dir
			 + System.getProperty("file.separator")
			 + subdirectoryName;
		} else {
			tempSmimeDirectory  = null;
		}

		// 64 * 1024 = 65536, the same value as DEFAULT_MAX_BUF_SIZE.
		if(size <= 0) {
			maxBufSize = 64 * 1024;
		} else {
			maxBufSize = size;
		}
	}
  

    
    
	/**
	 * Set a flag telling this library if it should use the new or old content type
	 * names.
	 *
	 * @param useNewNames if true, we will use/accept new names. If false, we
	 * will use specify/accept the old type names.
	 */
	public synchronized static void useNewContentTypes(boolean useNewNames){
		newContentTypes = useNewNames;

		// All three names are switched together, so incoming and outgoing types always use the
		// same naming.
		if(newContentTypes) {
			pkcs7MimeType = "pkcs7-mime";
			pkcs7SignatureType = "application/pkcs7-signature";
			pkcs10Type = "pkcs10";
		} else {
			pkcs7MimeType = "x-pkcs7-mime";
			pkcs7SignatureType = "application/x-pkcs7-signature";
			pkcs10Type = "x-pkcs10";
		}
	}


}
