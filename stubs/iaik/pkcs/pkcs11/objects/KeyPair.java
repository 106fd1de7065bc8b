// Replaces the absent PKCS#11 wrapper API for this project: a generated key pair.
package iaik.pkcs.pkcs11.objects;

/**
 * A public key object and its private key object.
 */
public class KeyPair {

  /** The public key. */
  protected PublicKey publicKey_;
  /** The private key. */
  protected PrivateKey privateKey_;

  /** Creates a key pair of the two key objects. */
  public KeyPair(PublicKey publicKey, PrivateKey privateKey) {
    publicKey_ = publicKey;
    privateKey_ = privateKey;
  }

  /** Returns the public key. */
  public PublicKey getPublicKey() {
    return publicKey_;
  }

  /** Returns the private key. */
  public PrivateKey getPrivateKey() {
    return privateKey_;
  }

}
