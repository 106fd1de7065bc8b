// Stand-in for the absent PKCS#11 wrapper API of this project, over the JDK's PKCS#11 binding.
package iaik.pkcs.pkcs11;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.BooleanAttribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.CAST128SecretKey;
import iaik.pkcs.pkcs11.objects.CAST3SecretKey;
import iaik.pkcs.pkcs11.objects.CASTSecretKey;
import iaik.pkcs.pkcs11.objects.Certificate;
import iaik.pkcs.pkcs11.objects.CharArrayAttribute;
import iaik.pkcs.pkcs11.objects.DES2SecretKey;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.objects.DESSecretKey;
import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.DSAPrivateKey;
import iaik.pkcs.pkcs11.objects.DSAPublicKey;
import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.objects.GenericSecretKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.IDEASecretKey;
import iaik.pkcs.pkcs11.objects.KEAPrivateKey;
import iaik.pkcs.pkcs11.objects.KEAPublicKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.LongAttribute;
import iaik.pkcs.pkcs11.objects.Object;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.RC2SecretKey;
import iaik.pkcs.pkcs11.objects.RC4SecretKey;
import iaik.pkcs.pkcs11.objects.RC5SecretKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.objects.X509AttributeCertificate;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11;

/**
 * A session with a token; each method calls the C_ function of the same meaning.
 */
public class Session {

  /**
   * Room for output beyond the input length: more than a block, or an RSA modulus up to 8192 bits.
   */
  protected static final int OUTPUT_ROOM = 1024;

  /**
   * CKR_ATTRIBUTE_SENSITIVE, which the JDK does not name.
   */
  protected static final long CKR_ATTRIBUTE_SENSITIVE = 0x11L;

  /**
   * The token.
   */
  protected Token token_;

  /**
   * The JDK's binding of the module.
   */
  protected PKCS11 pkcs11_;

  /**
   * The session handle.
   */
  protected long handle_;

  /**
   * Creates the session of the handle.
   */
  Session(Token token, long handle) {
    token_ = token;
    pkcs11_ = token.slot_.module_.pkcs11_;
    handle_ = handle;
  }

  /**
   * Returns the token of this session.
   */
  public Token getToken() {
    return token_;
  }

  /**
   * Closes the session.
   */
  public void closeSession() throws TokenException {
    try {
      pkcs11_.C_CloseSession(handle_);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Returns the current session information; throws if the session is no longer valid.
   */
  public SessionInfo getSessionInfo() throws TokenException {
    try {
      return new SessionInfo(pkcs11_.C_GetSessionInfo(handle_));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Logs in the user (userType true) or the security officer; a null PIN uses the PIN pad.
   */
  public void login(boolean userType, char[] pin) throws TokenException {
    try {
      pkcs11_.C_Login(handle_, userType ? CKU_USER : CKU_SO, pin);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Logs out.
   */
  public void logout() throws TokenException {
    try {
      pkcs11_.C_Logout(handle_);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Changes the PIN of the logged-in user; null PINs use the PIN pad.
   */
  public void setPIN(char[] oldPin, char[] newPin) throws TokenException {
    NativeCalls.setPIN(token_.slot_.module_.path_, handle_, oldPin, newPin);
  }

  /**
   * Creates an object from the template and returns it as read from the token.
   */
  public Object createObject(Object template) throws TokenException {
    try {
      return getObject(pkcs11_.C_CreateObject(handle_, toAttributes(template)));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Copies the object, the template's attributes overriding, and returns the copy.
   */
  public Object copyObject(Object source, Object template) throws TokenException {
    try {
      return getObject(pkcs11_.C_CopyObject(handle_, source.getObjectHandle(), toAttributes(template)));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Writes the template's attributes to the object on the token.
   */
  public void setAttributeValues(Object object, Object template) throws TokenException {
    try {
      pkcs11_.C_SetAttributeValue(handle_, object.getObjectHandle(), toAttributes(template));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Destroys the object on the token.
   */
  public void destroyObject(Object object) throws TokenException {
    try {
      pkcs11_.C_DestroyObject(handle_, object.getObjectHandle());
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Starts a search for objects matching the template.
   */
  public void findObjectsInit(Object template) throws TokenException {
    try {
      pkcs11_.C_FindObjectsInit(handle_, toAttributes(template));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Returns up to maxObjectCount further objects found; none when the search is done.
   */
  public Object[] findObjects(int maxObjectCount) throws TokenException {
    try {
      long[] handles = pkcs11_.C_FindObjects(handle_, maxObjectCount);
      Object[] objects = new Object[handles.length];
      for (int i = 0; i < handles.length; i++) {
        objects[i] = getObject(handles[i]);
      }
      return objects;
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Ends the search.
   */
  public void findObjectsFinal() throws TokenException {
    try {
      pkcs11_.C_FindObjectsFinal(handle_);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Starts encryption with the key.
   */
  public void encryptInit(Mechanism mechanism, Key key) throws TokenException {
    try {
      pkcs11_.C_EncryptInit(handle_, mechanism.toCkMechanism(), key.getObjectHandle());
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Encrypts data in one part.
   */
  public byte[] encrypt(byte[] data) throws TokenException {
    // In this stub the output may be at most the input length plus OUTPUT_ROOM, and a longer
    // result fails; the same holds for the other update and final calls. IAIK's wrapper asks the
    // module for the needed length first.
    byte[] out = new byte[data.length + OUTPUT_ROOM];
    try {
      return Arrays.copyOf(out, pkcs11_.C_Encrypt(handle_, 0, data, 0, data.length, 0, out, 0, out.length));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Encrypts a part; returns the output so far, possibly empty.
   */
  public byte[] encryptUpdate(byte[] part) throws TokenException {
    byte[] out = new byte[part.length + OUTPUT_ROOM];
    try {
      return Arrays.copyOf(out, pkcs11_.C_EncryptUpdate(handle_, 0, part, 0, part.length, 0, out, 0, out.length));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Ends encryption; returns the last output.
   */
  public byte[] encryptFinal() throws TokenException {
    byte[] out = new byte[OUTPUT_ROOM];
    try {
      return Arrays.copyOf(out, pkcs11_.C_EncryptFinal(handle_, 0, out, 0, out.length));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Starts decryption with the key.
   */
  public void decryptInit(Mechanism mechanism, Key key) throws TokenException {
    try {
      pkcs11_.C_DecryptInit(handle_, mechanism.toCkMechanism(), key.getObjectHandle());
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Decrypts data in one part.
   */
  public byte[] decrypt(byte[] data) throws TokenException {
    byte[] out = new byte[data.length + OUTPUT_ROOM];
    try {
      return Arrays.copyOf(out, pkcs11_.C_Decrypt(handle_, 0, data, 0, data.length, 0, out, 0, out.length));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Decrypts a part; returns the output so far, possibly empty.
   */
  public byte[] decryptUpdate(byte[] part) throws TokenException {
    byte[] out = new byte[part.length + OUTPUT_ROOM];
    try {
      return Arrays.copyOf(out, pkcs11_.C_DecryptUpdate(handle_, 0, part, 0, part.length, 0, out, 0, out.length));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Ends decryption; returns the last output.
   */
  public byte[] decryptFinal() throws TokenException {
    byte[] out = new byte[OUTPUT_ROOM];
    try {
      return Arrays.copyOf(out, pkcs11_.C_DecryptFinal(handle_, 0, out, 0, out.length));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Starts a digest.
   */
  public void digestInit(Mechanism mechanism) throws TokenException {
    try {
      pkcs11_.C_DigestInit(handle_, mechanism.toCkMechanism());
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Digests a part.
   */
  public void digestUpdate(byte[] part) throws TokenException {
    try {
      pkcs11_.C_DigestUpdate(handle_, 0, part, 0, part.length);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Ends the digest and returns it.
   */
  public byte[] digestFinal() throws TokenException {
    byte[] out = new byte[OUTPUT_ROOM];
    try {
      return Arrays.copyOf(out, pkcs11_.C_DigestFinal(handle_, out, 0, out.length));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Starts a signature or MAC with the key.
   */
  public void signInit(Mechanism mechanism, Key key) throws TokenException {
    try {
      pkcs11_.C_SignInit(handle_, mechanism.toCkMechanism(), key.getObjectHandle());
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Signs data in one part.
   */
  public byte[] sign(byte[] data) throws TokenException {
    try {
      return pkcs11_.C_Sign(handle_, data);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Signs a part.
   */
  public void signUpdate(byte[] part) throws TokenException {
    try {
      pkcs11_.C_SignUpdate(handle_, 0, part, 0, part.length);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Ends the signature and returns it.
   */
  public byte[] signFinal() throws TokenException {
    try {
      return pkcs11_.C_SignFinal(handle_, 0);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Starts a verification with the key.
   */
  public void verifyInit(Mechanism mechanism, Key key) throws TokenException {
    try {
      pkcs11_.C_VerifyInit(handle_, mechanism.toCkMechanism(), key.getObjectHandle());
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Verifies a signature on data in one part; throws if it is not valid.
   */
  public void verify(byte[] data, byte[] signature) throws TokenException {
    try {
      pkcs11_.C_Verify(handle_, data, signature);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Verifies a part.
   */
  public void verifyUpdate(byte[] part) throws TokenException {
    try {
      pkcs11_.C_VerifyUpdate(handle_, 0, part, 0, part.length);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Ends the verification; throws if the signature is not valid.
   */
  public void verifyFinal(byte[] signature) throws TokenException {
    try {
      pkcs11_.C_VerifyFinal(handle_, signature);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Generates a secret key from the template.
   */
  public Key generateKey(Mechanism mechanism, Object template) throws TokenException {
    try {
      return (Key) getObject(pkcs11_.C_GenerateKey(handle_, mechanism.toCkMechanism(), toAttributes(template)));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Generates a key pair from the two templates.
   */
  public KeyPair generateKeyPair(Mechanism mechanism, Object publicKeyTemplate, Object privateKeyTemplate)
      throws TokenException {
    try {
      long[] handles = pkcs11_.C_GenerateKeyPair(handle_, mechanism.toCkMechanism(), toAttributes(publicKeyTemplate),
        toAttributes(privateKeyTemplate));
      return new KeyPair((PublicKey) getObject(handles[0]), (PrivateKey) getObject(handles[1]));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Wraps the key with the wrapping key.
   */
  public byte[] wrapKey(Mechanism mechanism, Key wrappingKey, Key key) throws TokenException {
    try {
      return pkcs11_.C_WrapKey(handle_, mechanism.toCkMechanism(), wrappingKey.getObjectHandle(), key.getObjectHandle());
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Unwraps a key with the unwrapping key; the template may be null.
   */
  public Key unwrapKey(Mechanism mechanism, Key unwrappingKey, byte[] wrappedKey, Object template)
      throws TokenException {
    try {
      return (Key) getObject(pkcs11_.C_UnwrapKey(handle_, mechanism.toCkMechanism(), unwrappingKey.getObjectHandle(),
        wrappedKey, toAttributes(template)));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Derives a key from the base key.
   */
  public Key deriveKey(Mechanism mechanism, Key baseKey, Object template) throws TokenException {
    try {
      return (Key) getObject(pkcs11_.C_DeriveKey(handle_, mechanism.toCkMechanism(), baseKey.getObjectHandle(),
        toAttributes(template)));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Returns the given number of random bytes.
   */
  public byte[] generateRandom(int numberOfBytes) throws TokenException {
    byte[] random = new byte[numberOfBytes];
    try {
      pkcs11_.C_GenerateRandom(handle_, random);
      return random;
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Mixes the seed into the token's random generator.
   */
  public void seedRandom(byte[] seed) throws TokenException {
    try {
      pkcs11_.C_SeedRandom(handle_, seed);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Returns the present attributes of the template in the JDK's form; null for a null template.
   */
  protected static CK_ATTRIBUTE[] toAttributes(Object template) {
    if (template == null) {
      return null;
    }
    Vector attributes = new Vector();
    Hashtable table = template.getAttributeTable();
    for (Enumeration types = table.keys(); types.hasMoreElements(); ) {
      Long type = (Long) types.nextElement();
      Attribute attribute = (Attribute) table.get(type);
      if (attribute.isPresent()) {
        attributes.add(new CK_ATTRIBUTE(type.longValue(), (attribute instanceof BooleanAttribute)
          ? (java.lang.Object) ((BooleanAttribute) attribute).getBooleanValue() : (attribute instanceof LongAttribute)
          ? (java.lang.Object) ((LongAttribute) attribute).getLongValue() : (attribute instanceof CharArrayAttribute)
          ? (java.lang.Object) ((CharArrayAttribute) attribute).getCharArrayValue()
          : ((ByteArrayAttribute) attribute).getByteArrayValue()));
      }
    }
    return (CK_ATTRIBUTE[]) attributes.toArray(new CK_ATTRIBUTE[attributes.size()]);
  }

  /**
   * Reads one attribute value of an object in the JDK's form.
   */
  protected java.lang.Object getAttributeValue(long objectHandle, long type)
      throws sun.security.pkcs11.wrapper.PKCS11Exception {
    CK_ATTRIBUTE[] attributes = {new CK_ATTRIBUTE(type)};
    pkcs11_.C_GetAttributeValue(handle_, objectHandle, attributes);
    return attributes[0].pValue;
  }

  /**
   * Builds the most specific object class for the object on the token and reads each attribute of
   * its table one by one: a sensitive one is marked so, one the object lacks is not present.
   */
  protected Object getObject(long objectHandle) throws TokenException {
    try {
      long objectClass = ((Long) getAttributeValue(objectHandle, CKA_CLASS)).longValue();
      Object object;
      if (objectClass == CKO_PUBLIC_KEY) {
        long type = ((Long) getAttributeValue(objectHandle, CKA_KEY_TYPE)).longValue();
        object = (type == CKK_RSA) ? new RSAPublicKey() : (type == CKK_DSA) ? new DSAPublicKey()
          : (type == CKK_DH) ? new DHPublicKey() : (type == CKK_EC) ? new ECDSAPublicKey()
          : (type == CKK_KEA) ? new KEAPublicKey() : new PublicKey();
      } else if (objectClass == CKO_PRIVATE_KEY) {
        long type = ((Long) getAttributeValue(objectHandle, CKA_KEY_TYPE)).longValue();
        object = (type == CKK_RSA) ? new RSAPrivateKey() : (type == CKK_DSA) ? new DSAPrivateKey()
          : (type == CKK_DH) ? new DHPrivateKey() : (type == CKK_EC) ? new ECDSAPrivateKey()
          : (type == CKK_KEA) ? new KEAPrivateKey() : new PrivateKey();
      } else if (objectClass == CKO_SECRET_KEY) {
        long type = ((Long) getAttributeValue(objectHandle, CKA_KEY_TYPE)).longValue();
        object = (type == CKK_AES) ? new AESSecretKey() : (type == CKK_CAST) ? new CASTSecretKey()
          : (type == CKK_CAST3) ? new CAST3SecretKey() : (type == CKK_CAST128) ? new CAST128SecretKey()
          : (type == CKK_DES) ? new DESSecretKey() : (type == CKK_DES2) ? new DES2SecretKey()
          : (type == CKK_DES3) ? new DES3SecretKey() : (type == CKK_IDEA) ? new IDEASecretKey()
          : (type == CKK_GENERIC_SECRET) ? new GenericSecretKey() : (type == CKK_RC2) ? new RC2SecretKey()
          : (type == CKK_RC4) ? new RC4SecretKey() : (type == CKK_RC5) ? new RC5SecretKey() : new SecretKey();
      } else if (objectClass == CKO_CERTIFICATE) {
        long type = ((Long) getAttributeValue(objectHandle, CKA_CERTIFICATE_TYPE)).longValue();
        object = (type == CKC_X_509) ? new X509PublicKeyCertificate()
          : (type == CKC_X_509_ATTR_CERT) ? new X509AttributeCertificate() : new Certificate();
      } else {
        object = new GenericTemplate();
      }
      object.setObjectHandle(objectHandle);
      Hashtable table = object.getAttributeTable();
      for (Enumeration types = table.keys(); types.hasMoreElements(); ) {
        Long type = (Long) types.nextElement();
        Attribute attribute = (Attribute) table.get(type);
        try {
          setValue(attribute, getAttributeValue(objectHandle, type.longValue()));
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
          if (ex.getErrorCode() != CKR_ATTRIBUTE_SENSITIVE
              && ex.getErrorCode() != sun.security.pkcs11.wrapper.PKCS11Exception.CKR_ATTRIBUTE_TYPE_INVALID) {
            throw ex;
          }
          attribute.setSensitive(ex.getErrorCode() == CKR_ATTRIBUTE_SENSITIVE);
          attribute.setPresent(false);
        }
      }
      return object;
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception ex) {
      throw new PKCS11Exception(ex.getErrorCode());
    }
  }

  /**
   * Sets a value read by the JDK, converted to the attribute's type, and so marks it present.
   */
  protected static void setValue(Attribute attribute, java.lang.Object value) {
    // The JDK gives byte[] for the attribute types it does not know, and char[] for a few.
    if ((value instanceof byte[]) && !(attribute instanceof ByteArrayAttribute)) {
      byte[] bytes = (byte[]) value;
      value = (attribute instanceof BooleanAttribute) ? (java.lang.Object) Boolean.valueOf(bytes[0] != 0)
        : (attribute instanceof LongAttribute) ? (java.lang.Object) ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).getLong()
        : new String(bytes, StandardCharsets.ISO_8859_1).toCharArray();
    }
    if (attribute instanceof BooleanAttribute) {
      ((BooleanAttribute) attribute).setBooleanValue((Boolean) value);
    } else if (attribute instanceof LongAttribute) {
      ((LongAttribute) attribute).setLongValue((Long) value);
    } else if (attribute instanceof CharArrayAttribute) {
      ((CharArrayAttribute) attribute).setCharArrayValue((char[]) value);
    } else {
      ((ByteArrayAttribute) attribute).setByteArrayValue((value instanceof char[])
        ? new String((char[]) value).getBytes(StandardCharsets.ISO_8859_1) : (byte[]) value);
    }
  }
}
