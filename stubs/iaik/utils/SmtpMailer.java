/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import javax.mail.Address;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Builds a plain text mail from header fields and a body and hands it to javax.mail for
 * delivery over SMTP to the given host (other mail.smtp.* settings come from the system properties).
 */
public class SmtpMailer {
  private final String host;
  private String from;
  private final List<String> to = new ArrayList<String>(), cc = new ArrayList<String>(),
      bcc = new ArrayList<String>(), fields = new ArrayList<String>();
  private String text = "";

  public SmtpMailer(String host) { this.host = host; }

  private static String address(String name, String address) {
    return name == null || name.length() == 0 ? "<" + address + ">" : "\"" + name + "\" <" + address + ">";
  }

  public void setFrom(String name, String address) { from = address(name, address); }
  public void addTo(String name, String address) { to.add(address(name, address)); }
  public void addCc(String name, String address) { cc.add(address(name, address)); }
  public void addBcc(String name, String address) { bcc.add(address(name, address)); }
  public void addAdditionalField(String field) { fields.add(field); }
  public void setText(String text) { this.text = text; }

  private static void header(PrintWriter out, String name, List<String> values) {
    if (!values.isEmpty()) out.println(name + ": " + values.toString().replaceAll("^\\[|\\]$", ""));
  }

  /** Writes the message body. */
  protected void writeBody(PrintWriter out) {
    out.println();
    out.println(text);
  }

  /** Sends the mail; returns true once the SMTP server accepted it. */
  public boolean sendMail() throws SmtpException {
    try {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      PrintWriter out = new PrintWriter(buf, true);
      if (from != null) out.println("From: " + from);
      header(out, "To", to);
      header(out, "Cc", cc);
      for (String f : fields) out.println(f);
      writeBody(out);
      out.flush();
      Properties props = new Properties(System.getProperties());
      props.put("mail.smtp.host", host);
      MimeMessage msg = new MimeMessage(Session.getInstance(props), new ByteArrayInputStream(buf.toByteArray()));
      List<Address> rcpts = new ArrayList<Address>();
      for (List<String> l : java.util.Arrays.asList(to, cc, bcc))
        for (String a : l) rcpts.add(new InternetAddress(a));
      Transport.send(msg, rcpts.toArray(new Address[0]));
      return true;
    } catch (Exception ex) {
      throw new SmtpException("Error sending mail: " + ex.getMessage());
    }
  }

  public String toString() {
    return "SMTP host: " + host + "\nFrom: " + from + "\nTo: " + to + "\nCc: " + cc + "\nBcc: " + bcc
        + "\nAdditional fields: " + fields + "\n";
  }
}
