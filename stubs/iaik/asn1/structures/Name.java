// Replaces the absent ASN.1/X.509 library for this project.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;
import iaik.utils.RFC2253NameParserException;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * An X.500 distinguished name, backed by the JDK's X500Principal.
 */
public class Name implements Principal {

  /** The backing name. */
  protected X500Principal principal_;

  /** Wraps the given name. */
  public Name(X500Principal principal) {
    principal_ = principal;
  }

  /** Returns the first value of the given attribute type, or null if there is none. */
  public String getRDN(ObjectID type) {
    RDN[] rdns = X500Name.getInstance(principal_.getEncoded()).getRDNs(new ASN1ObjectIdentifier(type.toString()));
    return (rdns.length == 0) ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
  }

  /** Returns the DER encoding. */
  public byte[] getEncoded() {
    return principal_.getEncoded();
  }

  /** Returns the RFC 2253 string form. */
  public String getRFC2253String() throws RFC2253NameParserException {
    return principal_.getName(X500Principal.RFC2253);
  }

  /** Returns the RFC 2253 string form. */
  public String getName() {
    return principal_.getName();
  }
}
