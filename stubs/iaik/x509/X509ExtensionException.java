// Replaces the absent ASN.1/X.509 library for this project.
package iaik.x509;

/**
 * Signals a problem with a certificate extension.
 */
public class X509ExtensionException extends Exception {

  /** Creates an exception with the given message. */
  public X509ExtensionException(String message) {
    super(message);
  }
}
