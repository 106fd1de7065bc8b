// Replaces the absent ASN.1/X.509 library for this project.
package iaik.utils;

/**
 * Signals a failure to turn a name into its RFC 2253 string form.
 */
public class RFC2253NameParserException extends Exception {
}
