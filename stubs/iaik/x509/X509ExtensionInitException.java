// Replaces the absent ASN.1/X.509 library for this project.
package iaik.x509;

/**
 * Signals that a certificate extension could not be parsed.
 */
public class X509ExtensionInitException extends X509ExtensionException {

  /** Creates an exception with the given message. */
  public X509ExtensionInitException(String message) {
    super(message);
  }
}
