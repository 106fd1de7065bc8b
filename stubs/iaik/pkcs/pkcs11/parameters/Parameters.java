// Stand-in for the absent PKCS#11 wrapper API of this project, over the JDK's PKCS#11 binding.
package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.TokenException;

/**
 * Parameters of a mechanism.
 */
public interface Parameters {

  /**
   * Returns the parameter object the JDK's binding takes for CK_MECHANISM.pParameter.
   * @exception TokenException if the JDK's binding cannot pass these parameters.
   */
  java.lang.Object toJdkParameter() throws TokenException;
}
