package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.Constants;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.io.InputStream;
import java.security.Key;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Base of all provider keys backed by a PKCS#11 key object. The object and token manager are fixed
 * at construction and are never null. A session is optional and is reference-counted through the
 * token manager.
 */
public abstract class IAIKPKCS11Key implements Key {

  private static final boolean DEBUG = false;
	
  public static final String RSA = "RSA";
  public static final String DSA = "DSA";
  public static final String DH = "DH";
  public static final String ECDSA = "ECDSA";
  public static final String KEA = "KEA";
  public static final String GENERIC_SECRET = "GENERIC_SECRET";
  public static final String RC2 = "RC2";
  public static final String RC4 = "RC4";
  public static final String DES = "DES";
  public static final String DES2 = "DES2";
  public static final String DESede = "DESede";
  public static final String CAST = "CAST";
  public static final String CAST3 = "CAST3";
  public static final String CAST5 = "CAST5";
  public static final String CAST128 = "CAST128";
  public static final String RC5 = "RC5";
  public static final String IDEA = "IDEA";
  public static final String SKIPJACK = "SKIPJACK";
  public static final String BATON = "BATON";
  public static final String JUNIPER = "JUNIPER";
  public static final String CDMF = "CDMF";
  public static final String AES = "AES";
  public static final String VENDOR_DEFINED = "VENDOR_DEFINED";

  protected static final String KEY_TYPE_NAME_PROPERTIES = "iaik/pkcs/pkcs11/provider/keys/IAIKPKCS11Key.properties";
  protected static Map keyTypeNames_ = new HashMap(32);
  protected static Map keyTypeCodes_;
	
  static {
	
    // add the names of the PKCS#11 key types to our provider
    keyTypeNames_.put(new Long(0L), RSA);
    keyTypeNames_.put(new Long(1L), DSA);
    keyTypeNames_.put(new Long(2L), DH);
    keyTypeNames_.put(new Long(3L), ECDSA);
    keyTypeNames_.put(new Long(5L), KEA);
    keyTypeNames_.put(new Long(16L), GENERIC_SECRET);
    keyTypeNames_.put(new Long(17L), RC2);
    keyTypeNames_.put(new Long(18L), RC4);
    keyTypeNames_.put(new Long(19L), DES);
    keyTypeNames_.put(new Long(20L), DES2);
    keyTypeNames_.put(new Long(21L), DESede);
    keyTypeNames_.put(new Long(22L), CAST);
    keyTypeNames_.put(new Long(23L), CAST3);
    keyTypeNames_.put(new Long(24L), CAST5);
    keyTypeNames_.put(new Long(24L), CAST128);
    keyTypeNames_.put(new Long(25L), RC5);
    keyTypeNames_.put(new Long(26L), IDEA);
    keyTypeNames_.put(new Long(27L), SKIPJACK);
    keyTypeNames_.put(new Long(28L), BATON);
    keyTypeNames_.put(new Long(29L), JUNIPER);
    keyTypeNames_.put(new Long(30L), CDMF);
    keyTypeNames_.put(new Long(31L), AES);
    keyTypeNames_.put(new Long(2147483648L), VENDOR_DEFINED);
	
		
    // If we have a properties file of key type codes/names
    // we will change the names of the PKCS#11 key types mapped
    // in the provider to the names from the properties file.
    Properties p = new Properties();
    // We read the file.
    try {
			
      // The built-in names are already entered, so file entries for the same code replace them. A
      // missing resource makes load fail; that exception is swallowed below, and the built-in
      // names stay in effect.
      InputStream in = IAIKPKCS11Key.class
          .getClassLoader().getResourceAsStream(KEY_TYPE_NAME_PROPERTIES);
      try {
        p.load(in);
      } finally {
        if (in != null) {
          in.close();
        }
      }
			
      // We set the key type names from the file entries.
      for (Iterator it = p.keySet().iterator(); it.hasNext();) {
        String hvalue = (String) it.next();
        String longName = p.getProperty(hvalue);
        try {
          // Entry keys are hex codes with an optional "0x" prefix, so "0x10" and "10" both map to
          // 16. A malformed entry is reported and skipped, and the rest still load.
          if (hvalue.startsWith("0x")) {
            hvalue = hvalue.substring(2);
          }
          Long value = Long.valueOf(hvalue, 16);
          keyTypeNames_.put(value, longName);
        } catch (Exception nfe) {
          IAIKPkcs11.errorStream_
              .println("Error in properties file " + KEY_TYPE_NAME_PROPERTIES + " in entry "
                  + hvalue + ". Trying to continue.");
        }
      }
    } catch (Exception ioe) {
      // no need to handle it
    }

    // we build up the mapping for the other direction
    keyTypeCodes_ = new HashMap(32);
    // Built after the file is applied so both directions agree. When several codes share a name,
    // the one iterated last wins, and HashMap order is unspecified.
    Iterator keyCodeIterator = keyTypeNames_.keySet().iterator();
    while (keyCodeIterator.hasNext()) {
      Long keyCode = (Long) keyCodeIterator.next();
      String keyType = (String) keyTypeNames_.get(keyCode);
      keyTypeCodes_.put(keyType, keyCode);
    }
  }
	
  protected TokenManager tokenManager_;
  protected iaik.pkcs.pkcs11.objects.Key keyObject_;
  protected String alias_;
  protected Session session_;

  protected IAIKPKCS11Key(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.Key keyObject) {
    if (tokenManager == null) {
      throw new NullPointerException("Argument \"tokenManager\" must not be null");
    }

    if (keyObject == null) {
      throw new NullPointerException("Argument \"keyObject\" must not be null");
    }

    this.tokenManager_ = tokenManager;
    this.keyObject_ = keyObject;
  }

  /**
   * Dispatches on the PKCS#11 object type. Any key object that is not private, public or secret is
   * rejected with IAIKPkcs11Exception.
   */
  public static IAIKPKCS11Key create(TokenManager tokenManager,
      iaik.pkcs.pkcs11.objects.Key keyObject) {
    IAIKPKCS11Key result;
    if (keyObject instanceof PrivateKey) {
      result = IAIKPKCS11PrivateKey.create(tokenManager, (PrivateKey) keyObject);
    } else if (keyObject instanceof PublicKey) {
      result = IAIKPKCS11PublicKey.create(tokenManager, (PublicKey) keyObject);
    } else if (keyObject instanceof SecretKey) {
      result = IAIKPKCS11SecretKey.create(tokenManager, (SecretKey) keyObject);
    } else {
      throw new IAIKPkcs11Exception("Unrecognized PKCS#11 object type: "
          + keyObject.getClass().getName());
    }
    return result;
  }

  /**
   * Releases this key's reference to its session. The session is disposed only when no other
   * holder remains.
   */
  protected void finalize() throws Throwable {
    if (session_ != null) {
      if (tokenManager_.decreaseReferenceCount(session_) == 0) {
        tokenManager_.disposeSession(session_);
      }
    }

    super.finalize();
  }

  /**
   * Get the algorithm name of this key, looked up from the PKCS#11 key type of the key object.
   * 
   * @return The algorithm name of this key.
   */
  public String getAlgorithm() {
    Long keyTypeCode = keyObject_.getKeyType().getLongValue();
    // the key type code is looked up as a long, as vendor-defined codes do not fit an int
    return getAlgorithmName(keyTypeCode.longValue());
  }

  public static Long getAlgorithmCode(String algorithmName) {
    return (Long) keyTypeCodes_.get(algorithmName);
  }

  public static String getAlgorithmName(long algorithmCode) {
    return (String) keyTypeNames_.get(new Long(algorithmCode));
  }

  /**
   * The alias is the key's label, cached after the first non-null read. With no label the result
   * is null, and the label is read again on the next call.
   */
  public String getAlias() {
    if (alias_ == null) {
      // We build this alias from the label of the key.
      char[] labelChars = keyObject_.getLabel().getCharArrayValue();
      alias_ = (labelChars != null) ? new String(labelChars) : null;
    }
    return alias_;
  }

  /**
   * Null means no encoding is available for this key. The private and public subclasses override
   * this.
   */
  public byte[] getEncoded() {
    return null;
  }

  public String getFormat() {
    return null;
  }

  public byte[] getKeyID() {
    ByteArrayAttribute idAttribute = keyObject_.getId();
    return idAttribute.getByteArrayValue();
  }

  public iaik.pkcs.pkcs11.objects.Key getKeyObject() {
    return this.keyObject_;
  }

  public Session getSession() {
    return this.session_;
  }

  public TokenManager getTokenManager() {
    return tokenManager_;
  }

  /**
   * A null session is ignored and leaves any current session in place. Every accepted session adds
   * one reference, which a later setSession or finalize gives back.
   */
  public void setSession(Session session) {
    if (session == null) {
      return; /* do nothing */
    }

    tokenManager_.increaseReferenceCount(session);
    // the reference on a session set before is given back, as finalize gives back only the last
    if (session_ != null && tokenManager_.decreaseReferenceCount(session_) == 0) {
      tokenManager_.disposeSession(session_);
    }
    this.session_ = session;
  }

  public String toString() {
    StringBuffer s = new StringBuffer();
    // We first dump the key object.
    s.append("PKCS#11 key object: ").append(Constants.LINE_SEPARATOR);
    s.append(keyObject_.toString()).append(Constants.LINE_SEPARATOR);
    // We print the token information.

    s.append("on token: ").append(Constants.LINE_SEPARATOR);
    // We dump the token info.
    try {
      // A token failure is written into the text instead of thrown, so toString never fails with
      // TokenException.
      s.append(tokenManager_.getToken().getTokenInfo().toString());
    } catch (TokenException tex) {
      s.append("Error getting token info: " + tex.toString());
    }
    return s.toString();
  }

}
