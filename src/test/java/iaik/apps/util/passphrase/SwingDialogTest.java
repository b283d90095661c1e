/*
 * Drives the Swing passphrase dialogs in a real window. Each test starts a background task that
 * finds the dialog once it is showing, fills its password fields, reads its texts and presses OK,
 * while the test thread blocks in the prompt call. Tests are skipped on a headless JVM. A third
 * test runs each dialog class's main in a separate JVM through this class's own main, which
 * answers the dialog and the message box that follows.
 */
package iaik.apps.util.passphrase;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Before;
import org.junit.Test;

/** The Swing prompts shown in a real window (needs a display, e.g. Xvfb) and answered. */
public class SwingDialogTest {

  @Before
  public void needsDisplay() {
    // assumeFalse marks the test as skipped, not failed, when no display is available.
    assumeFalse("no display", GraphicsEnvironment.isHeadless());
  }

  /** Waits for the next shown dialog, types the values into its password fields and presses OK; returns its texts. */
  static String answer(String... values) throws Exception {
    // Polls up to 400 times with 50 ms sleeps, about 20 seconds, before giving up.
    for (int i = 0; i < 400; i++) {
      for (Window w : Window.getWindows()) {
        // A dialog that owns a showing window is passed over, so while an error box is open over a
        // dialog, the box is answered first.
        if (w instanceof JDialog && w.isShowing() && !ownsShowing(w)) {
          StringBuilder texts = new StringBuilder();
          AbstractButton[] ok = new AbstractButton[1];
          // Component reads and writes run on the event dispatch thread. invokeAndWait blocks
          // until they finish, so texts and ok are filled when it returns.
          SwingUtilities.invokeAndWait(() -> {
            List<Component> all = new ArrayList<>();
            collect((Container) w, all);
            int v = 0;
            for (Component c : all) {
              // Values go into visible password fields in the order collect finds them; extra
              // values are ignored and missing ones leave fields untouched.
              if (c instanceof JPasswordField && c.isShowing() && v < values.length) {
                ((JPasswordField) c).setText(values[v++]);
              } else if (c instanceof JLabel) {
                texts.append(((JLabel) c).getText()).append('\n');
              } else if (c instanceof JTextComponent) {
                texts.append(((JTextComponent) c).getText()).append('\n');
              } else if (c instanceof AbstractButton && "OK".equals(((AbstractButton) c).getText())) {
                ok[0] = (AbstractButton) c;
              }
            }
          });
          // pressed later: a rejected answer opens a modal error box from the click
          SwingUtilities.invokeLater(ok[0]::doClick);
          // Returns only once the event queue has reached this empty task, after the queued click
          // has been dispatched, so the next lookup sees the dialog's state after the click.
          SwingUtilities.invokeAndWait(() -> { });
          return texts.toString();
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no dialog shown");
  }

  /**
   * True when any window owned by w is showing, which means w is covered by a child dialog such as
   * an error box.
   */
  static boolean ownsShowing(Window w) {
    for (Window owned : w.getOwnedWindows()) {
      if (owned.isShowing()) return true;
    }
    return false;
  }

  /**
   * Depth first, each parent before its children; this fixes the order in which password fields
   * are filled.
   */
  static void collect(Container c, List<Component> all) {
    for (Component child : c.getComponents()) {
      all.add(child);
      if (child instanceof Container) collect((Container) child, all);
    }
  }

  @Test
  public void passphraseDialogIsAnswered() throws Exception {
    PassphraseDialog dialog = new PassphraseDialog("Login", "Enter the PIN of ");
    dialog.setProtectedResourceInfo("test token");
    // The answering task runs on its own thread because promptPassphrase blocks until the dialog
    // is closed.
    Future<String> shown = Executors.newSingleThreadExecutor().submit(() -> answer("1234"));
    assertArrayEquals("1234".toCharArray(), dialog.promptPassphrase());
    assertTrue(shown.get().contains("Enter the PIN of test token"));
  }

  @Test
  public void newPassphraseDialogRejectsDifferentConfirmation() throws Exception {
    NewPassphraseDialog dialog = new NewPassphraseDialog("Change PIN");
    dialog.setOldPassphraseRequired(true);
    Future<String> error = Executors.newSingleThreadExecutor().submit(() -> {
      // Three fields are filled: old passphrase, new one and confirmation. The mismatched
      // confirmation brings up an error box, which answer() with no values closes while its text
      // is captured. The third call then answers the dialog with a matching confirmation.
      answer("0000", "1111", "2222");
      String text = answer();
      answer("0000", "1111", "1111");
      return text;
    });
    char[][] answer = dialog.promptNewPassphrase();
    assertTrue(error.get().contains("differ"));
    assertArrayEquals("0000".toCharArray(), answer[0]);
    assertArrayEquals("1111".toCharArray(), answer[1]);
  }

  @Test
  public void mainsRun() throws Exception {
    for (String dialog : new String[] { "PassphraseDialog", "NewPassphraseDialog" }) {
      // Uses the current JVM's java binary and class path, with the child's errors merged into its
      // output stream.
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
          SwingDialogTest.class.getName(), "iaik.apps.util.passphrase." + dialog).redirectErrorStream(true).start();
      String out = new String(p.getInputStream().readAllBytes());
      // The output is the assertion message, so a failing run shows what the child printed.
      assertEquals(out, 0, p.waitFor());
      assertTrue(out, out.contains("shown: secret"));
    }
  }

  /** Runs the given dialog's main and answers it, then the message box that shows the passphrase. */
  public static void main(String[] args) throws Exception {
    new Thread(() -> {
      try {
        // Three values cover the largest dialog; a dialog with fewer fields uses only the first
        // ones. The second answer reads the message box that displays the entered passphrase.
        answer("secret", "secret", "secret");
        System.out.println("shown: " + answer().trim());
      } catch (Exception e) {
        e.printStackTrace();
        // Exit status 2 makes mainsRun fail on its exit-status check.
        System.exit(2);
      }
    }).start();
    // Runs the named class's main on this thread, with the answering thread already polling for
    // its dialog.
    Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
  }
}
