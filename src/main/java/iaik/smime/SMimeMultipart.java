/*
 * Holds the body parts of a MIME multipart message and, while checking is on, refuses to add any
 * part that is not an SMimeBodyPart. The check flag is copied from SMimeParameters when each
 * instance is created, so changing the global setting later leaves existing instances unchanged;
 * checkForSMimeParts(boolean) overrides it for one instance.
 */
package iaik.smime;

import iaik.DebugCMS;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

public class SMimeMultipart extends MimeMultipart {

	private static boolean debugMode =
		DebugCMS.getDebugMode() && SMimeMultipart.debugMode;

	private boolean checkForSMimeParts = SMimeParameters.getCheckForSMimeParts();


	public SMimeMultipart(){
		super();
	}


	public SMimeMultipart(String subType){
		super(subType);
	}

	public SMimeMultipart(DataSource ds) throws MessagingException {
		super(ds);
	}

	public synchronized void addBodyPart(BodyPart part) throws MessagingException {
		// The part is rejected before the superclass adds it, so a refused part leaves the
		// multipart unchanged.
		if(checkForSMimeParts && !(part instanceof SMimeBodyPart)) {
			throw new MessagingException("Please use SMimeBodyPart instead of MimeBodyPart!");
		}
		super.addBodyPart(part);
	}

	public synchronized void addBodyPart(BodyPart part, int index)
	  throws MessagingException {

		// Same check as the single-argument overload, so inserting at an index cannot bypass it.
		if(checkForSMimeParts && !(part instanceof SMimeBodyPart)) {
			throw new MessagingException("Please use SMimeBodyPart instead of MimeBodyPart!");
		}
		super.addBodyPart(part, index);
	}


	public void checkForSMimeParts(boolean doCheck) {
		checkForSMimeParts = doCheck;
	}


	protected void updateHeaders() throws MessagingException {
		super.updateHeaders();
	}



}
