/*
 * Checks the console passphrase prompts by replacing standard input with prepared text and
 * capturing standard output, then restoring both after every test. One test reads a single
 * passphrase and checks the prompt text. The other feeds a mismatched confirmation to show that
 * the new-passphrase prompt asks again.
 */
package iaik.apps.util.passphrase;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

/** The console prompts read their answers from standard input. */
public class ConsoleDialogTest {

  /**
   * Captured when JUnit creates the test instance, before typed swaps the streams, so restore can
   * put the originals back.
   */
  private final InputStream in = System.in;
  private final PrintStream out = System.out;
  /**
   * Never cleared between typed calls, so everything printed during one test accumulates here.
   */
  private final ByteArrayOutputStream shown = new ByteArrayOutputStream();

  private void typed(String input) {
    System.setIn(new ByteArrayInputStream(input.getBytes()));
    System.setOut(new PrintStream(shown, true));
  }

  @After
  public void restore() {
    System.setIn(in);
    System.setOut(out);
  }

  @Test
  public void passphraseIsReadFromStandardInput() {
    typed("my secret\n");
    PassphraseConsoleDialog dialog = new PassphraseConsoleDialog();
    dialog.setMessage("PIN for token: ");
    dialog.setProtectedResourceInfo("card 1");
    assertArrayEquals("my secret".toCharArray(), dialog.promptPassphrase());
    assertTrue(shown.toString().startsWith("PIN for token: card 1"));

    // Empty input gives end of stream on the first read, for which promptPassphrase is expected to
    // return null.
    typed("");
    assertNull(new PassphraseConsoleDialog().promptPassphrase());
  }

  @Test
  public void newPassphraseIsAskedAgainUntilConfirmed() {
    // The lines are the old passphrase, a new one, a mismatched confirmation, then the new one and
    // a matching confirmation. The confirmation prompt should therefore appear exactly twice.
    typed("old\nnew one\nnew 0ne\nnew one\nnew one\n");
    NewPassphraseConsoleDialog dialog = new NewPassphraseConsoleDialog();
    dialog.setOldPassphraseRequired(true);
    char[][] answer = dialog.promptNewPassphrase();
    assertArrayEquals("old".toCharArray(), answer[0]);
    assertArrayEquals("new one".toCharArray(), answer[1]);
    String text = shown.toString();
    assertTrue(text, text.contains("Old passphrase:") && text.contains("differ"));
    // split with limit -1 keeps trailing empty strings, so the piece count minus one counts every
    // occurrence, including one at the very end.
    assertEquals(2, text.split("Confirmation:", -1).length - 1);
  }
}
