// Replaces the absent ASN.1/X.509 library for this project.
package iaik.utils;

import iaik.x509.X509Certificate;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Vector;

/**
 * Certificate chain helpers.
 */
public class Util {

  /** Converts each certificate to an iaik.x509.X509Certificate; null gives null. */
  public static X509Certificate[] convertCertificateChain(Certificate[] chain) throws CertificateException {
    if (chain == null) {
      return null;
    }
    X509Certificate[] converted = new X509Certificate[chain.length];
    for (int i = 0; i < chain.length; i++) {
      converted[i] = (chain[i] instanceof X509Certificate) ? (X509Certificate) chain[i]
          : new X509Certificate(chain[i].getEncoded());
    }
    return converted;
  }

  /** Orders the chain leaf first, each certificate followed by its issuer; flag is not used. */
  public static X509Certificate[] arrangeCertificateChain(X509Certificate[] chain, boolean flag) {
    Vector arranged = new Vector();
    // the leaf is the issuer of no other certificate in the chain
    for (int i = 0; i < chain.length && arranged.isEmpty(); i++) {
      boolean leaf = true;
      for (int j = 0; j < chain.length; j++) {
        leaf &= issuerOf(chain, chain[j]) != chain[i];
      }
      if (leaf) {
        arranged.add(chain[i]);
      }
    }
    for (X509Certificate issuer; !arranged.isEmpty() && arranged.size() < chain.length
        && (issuer = issuerOf(chain, (X509Certificate) arranged.lastElement())) != null;) {
      arranged.add(issuer);
    }
    return (X509Certificate[]) arranged.toArray(new X509Certificate[arranged.size()]);
  }

  /** Returns the other certificate of the chain that issued the given one, or null. */
  private static X509Certificate issuerOf(X509Certificate[] chain, X509Certificate cert) {
    for (int i = 0; i < chain.length; i++) {
      if (chain[i] != cert && chain[i].getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
        return chain[i];
      }
    }
    return null;
  }
}
