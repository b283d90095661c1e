/* Replacement, written from this project's callers, for the IAIK-JCE API, which no registry serves. */
package iaik.utils;

public class RFC2253NameParserException extends Exception {
}
