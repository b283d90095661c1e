/*
 * Static helpers for the passphrase prompts; here only the trimming of padded fixed-length
 * strings.
 */
package iaik.apps.util.passphrase;

/**
 * Helpers for the passphrase prompts.
 */
public class Util
{

  /**
   * Removes the blank and NUL padding of fixed-length strings, such as token labels.
   *
   * @return the string without trailing padding, or null if s is null
   */
  public static String fixString(String s)
  {
    if (s == null)
      return null;
    int end = s.length();
    // Scans back from the end over blanks and NULs only, so "Token  \0" gives "Token" and leading
    // blanks stay; an all-padding string gives "".
    while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\0'))
      end--;
    return s.substring(0, end);
  }

}
