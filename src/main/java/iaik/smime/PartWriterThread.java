/*
 * Writes a mail part to an output stream on a separate thread, keeping any failure in a field for
 * getException rather than throwing it, then flushing and closing the stream.
 */
package iaik.smime;

import iaik.DebugCMS;

import java.io.OutputStream;

import javax.mail.Part;

/**
 * A simple internal helper thread used to write Messages to an OutputStream.
 */
class PartWriterThread extends Thread {
  
  private static boolean debug = DebugCMS.getDebugMode() && PartWriterThread.debug;
  
  Part part;
  OutputStream output;
  Exception exception;

  public PartWriterThread(Part part, OutputStream output) {
    super("MessagePipe");
    this.part = part;
    this.output = output;
  }

  public Exception getException() {
    return exception;
  }

  public void run() {
    try {
      part.writeTo(output);
    }
    catch (Exception e) {
      exception = e;
      if (PartWriterThread.debug) {
        System.out.println("Writer exception: " + exception);
      }
    }
    finally {
      try {
        // Errors from flush or close are discarded so they never replace an exception recorded
        // from writeTo.
        output.flush();
        output.close();
      }
      catch (Exception e) {
        // ignore
      }
    }
  }

}
