package iaik.pkcs.pkcs11.provider;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * TokenKeyStore is the key store implementation for the PKCS#11 provider.
 */

public class TokenKeyStore extends KeyStore {

  public static final String KEYSTORE_TYPE =  "PKCS11KeyStore"; 
  
  protected TokenKeyStoreSpi iaikPKCS11KeyStoreSPI_;

  /**
   * This constructor creates a KeyStore that delegates all key store 
   * relevant operations to the assigned SPI.
   * 
   * @param keyStoreSPI KeyStoreSPI to bind this KeyStore to.
   * @param provider Provider of this KeyStore.
   * @param type Type of the KeyStore.
   
   */
  public TokenKeyStore(TokenKeyStoreSpi keyStoreSPI, IAIKPkcs11 provider, String type)
  {
    super(keyStoreSPI, provider, type);
    // load(null, null) must run after super() so the KeyStore is marked loaded before any caller
    // can use it; KeyStore methods throw if it has not been loaded.
    initialize();
    // Kept as a typed reference because the provider-specific methods below are not part of the
    // KeyStore API.
    iaikPKCS11KeyStoreSPI_ = keyStoreSPI;
  }


  /**
   * This method returns the state of the readProtectedKeyOnDemand property
   * of the KeyStore.
   * 
   * @return true if this key store always opens read protected keys on demand
   * instead of returning an opened key right away.
   * 
   */
  public boolean getReadProtectedKeyOnDemand()
  {
    return (iaikPKCS11KeyStoreSPI_.getReadProtectedKeyOnDemand());
  }

  /**
   * This method returns the TokenManager which manages the tokens.
   * 
   * @return the TokenManager to which this provider is assigned
   */
  public TokenManager getTokenManager()
  {
    return (iaikPKCS11KeyStoreSPI_.getTokenManager());
  }

  /**
   * Method to initialize this KeyStore object. This
   * KeyStore has been successfully initialized after 
   * this method has been invoked.
   * This method must be called after creating a KeyStore.
   */
  protected void initialize()
  {
    try {
      // Null stream and password: the key store starts empty and reads its content from the token
      // through the SPI.
      load(null, null);
    } catch (IOException iOfEx) {
      // Checked load failures are rethrown as IAIKPkcs11Exception so the constructor declares no
      // checked exceptions.
      throw new IAIKPkcs11Exception(new StringBuffer("Unexpected error: ").append(iOfEx.getMessage()).toString());
    } catch (GeneralSecurityException gSEx) {
      throw new IAIKPkcs11Exception(new StringBuffer("Unexpected error: ").append(gSEx.getMessage()).toString());
    }
  }

  /**
   * This method logs out the user that has been previously logged on to the 
   * keys read or stored with the key store.
   */
  public void logout()
  {
     iaikPKCS11KeyStoreSPI_.logoutSession();
  }

  /**
   * If this property is set to true, this key store always opens read
   * protected keys on demand instead of returning an opened key right away.
   * 
   * @param readProtected If true this key store always opens read
   * protected keys on demand instead of returning an opened key right away.
   */
  public void setReadProtectedKeyOnDemand(boolean readProtected)
  {
    iaikPKCS11KeyStoreSPI_.setReadProtectedKeyOnDemand(readProtected);
  }
}
