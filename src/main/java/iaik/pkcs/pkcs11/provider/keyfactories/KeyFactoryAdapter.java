package iaik.pkcs.pkcs11.provider.keyfactories;

import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.Provider;

/**
 * This class is the PKCS#11 IAIK provider's implementation of the common KeyFactory interface.<br/>
 * Its functionality is entirely based on the KeyFactorySpi implemented by PKCS#11 IAIK provider's key factory engine classes.
 *
 */
public class KeyFactoryAdapter extends KeyFactory {

	/**
	 *
	 * Constructor of the class.
	 * Creates a KeyFactory object with the specified parameter values.
	 *
	 * @param keyFacSpi
	 *        The KeyFactorySpi delegate.
	 * @param provider
	 *        The underlying provider.
	 * @param algorithm
	 *        The algorithm.
	 */
	public KeyFactoryAdapter(KeyFactorySpi keyFacSpi, Provider provider, String algorithm) {
		// The SPI does all of the work; this class only exposes the protected KeyFactory
		// constructor, so a factory can be built around any SPI instance.
		super(keyFacSpi, provider, algorithm);
	}

}
