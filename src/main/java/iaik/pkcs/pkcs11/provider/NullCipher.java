/*
 * Implements a pass-through cipher: every encrypt or decrypt call returns the input bytes
 * unchanged, and the init, mode and padding methods ignore their arguments, so the object holds no
 * state and needs no particular call order. Wrapping returns a key's own encoding, and unwrapping
 * turns those raw bytes back into a secret key. The token check always succeeds, since nothing is
 * sent to a PKCS#11 token.
 */
package iaik.pkcs.pkcs11.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class NullCipher
  extends CipherSpi
  implements PKCS11EngineClass
{

  private static final boolean DEBUG = false;
  
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws BadPaddingException, IllegalBlockSizeException
  {
    // A null input counts as empty here, so doFinal(null, 0, 0) yields a zero-length array.
    if (input == null) {
      input = new byte[0];
    } else if ((inputOffset + inputLen) > input.length) {
      // The range check reports overruns as NullPointerException; e.g. a 10-byte input with offset
      // 8 and length 4 ends at 12 > 10 and is rejected.
      throw new NullPointerException("Arguments must satisfy ((inputOffset + inputLength) <= input.length).");
    }
    // A fresh array is returned, so the caller never receives its own input buffer back.
    byte[] encrypted = new byte[inputLen];
    System.arraycopy(input, inputOffset, encrypted, 0, inputLen);
    return (encrypted);
  }

  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte output[], int outputOffset)
    throws ShortBufferException
  {
   // Unlike the array-returning variant, the range check below still runs after a null input
   // becomes empty, so any positive inputLen is rejected.
   if (input == null) {
      input = new byte[0];
    }
    if (output == null) {
      throw new NullPointerException("Argument \"output\" must not be null.");
    } else if ((inputOffset + inputLen) > input.length) {
      throw new NullPointerException("Arguments must satisfy ((inputOffset + inputLength) <= input.length).");
    } else if ((output.length - outputOffset) < inputLen) {
      throw new ShortBufferException(new StringBuffer("Output is ").append(inputLen).append("bytes long.").append("The given buffer has only place for " ).append(output.length - outputOffset).append("bytes.").toString());
    } else {
      System.arraycopy(input, inputOffset, output, outputOffset, inputLen);
      // The byte count written always equals inputLen, matching engineGetOutputSize.
      return (inputLen);
    }
  }


  protected int engineGetBlockSize()
  {
    // A block size of 1 means any input length is whole, so no padding or buffering between update
    // calls is needed.
    return (1);
  }

  protected byte[] engineGetIV()
  {
    return null;
  }

  protected int engineGetKeySize(Key key) 
  {
    // No key is ever used, so no key size can be given.
    return -1;
  }

  /**
   * Returns inputLen, as the output is the input unchanged.
   */
  protected int engineGetOutputSize(int inputLen)
  {
    return inputLen;
  }

  protected AlgorithmParameters engineGetParameters()
  {
    return null;
  }

  /**
   * All three init variants ignore their arguments, so a later init never changes the output.
   */
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
  {
  }

  protected void engineInit(int opmode, Key key, SecureRandom random)
  {
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
  {
  }

  
  protected void engineSetMode(String mode)
  {
  }

  
  protected void engineSetPadding(String padding)
  {
  }

  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
  {
    if (wrappedKey == null) {
      throw new NullPointerException("Argument \"wrappedKey\" must not be null.");
    }
    // This is the inverse of engineWrap: the wrapped bytes become the key material under the
    // algorithm name "RAW", and the requested algorithm and key type are ignored.
    return (new SecretKeySpec(wrappedKey, "RAW"));
  }

  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
  {
    // Unlike engineDoFinal, update rejects a null input instead of treating it as empty.
    if (input == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    } else if ((inputOffset + inputLen) > input.length) {
      throw new NullPointerException("Arguments must satisfy ((offset + length) <= data.length).");
    }
    byte[] encrypted = new byte[inputLen];
    System.arraycopy(input, inputOffset, encrypted, 0, inputLen);
    return (encrypted);
  }

  protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
    byte[] output, int outputOffset)
    throws ShortBufferException
  {
    if (input == null) {
      throw new NullPointerException("Argument \"input\" must not be null.");
    } else if (output == null) {
      throw new NullPointerException("Argument \"output\" must not be null.");
    } else if ((inputOffset + inputLen) > input.length) {
      throw new NullPointerException("Arguments must satisfy ((inputOffset + inputLength) <= input.length).");
    } else if ((output.length - outputOffset) < inputLen) {
      throw new ShortBufferException(new StringBuffer("Output is ").append(inputLen).append("bytes long.").append("The given buffer has only place for " ).append(output.length - outputOffset).append("bytes.").toString());
    } else {
      System.arraycopy(input, inputOffset, output, outputOffset, inputLen);
      return (inputLen);
    }
  }

  protected byte[] engineWrap(Key key) 
    throws InvalidKeyException, IllegalBlockSizeException
  {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    // The key's own encoding is the wrapped form, so engineUnwrap can rebuild key material from
    // it.
    return (key.getEncoded());
  }

  /**
   * Null Cipher is supported by every PKCS#11 token.
   * 
   * @param manager TokenManager to consider.
   * @return true because it is supported by every token.
   */
  public boolean isSupportedBy(TokenManager manager) {
    // No mechanism is needed, so the token is never queried.
    return (true);
  }

}
