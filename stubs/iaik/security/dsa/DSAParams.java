// Replaces the absent ASN.1/X.509 library for this project.
package iaik.security.dsa;

import java.math.BigInteger;

import java.security.spec.DSAParameterSpec;

/**
 * DSA domain parameters p, q and g.
 */
public class DSAParams extends DSAParameterSpec {

  /** Creates parameters from p, q and g. */
  public DSAParams(BigInteger p, BigInteger q, BigInteger g) {
    super(p, q, g);
  }
}
