// Replaces the absent ASN.1/X.509 library for this project.
package iaik.asn1;

/**
 * Signals a failure to encode or decode ASN.1.
 */
public class CodingException extends Exception {

  /** Creates an exception with the given message. */
  public CodingException(String message) {
    super(message);
  }
}
