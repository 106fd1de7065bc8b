package iaik.pkcs.pkcs11.provider.signatures;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Signature;
import java.security.SignatureException;

/**
 * A stream that keeps track of the bytes that have been read and also allows to update a Signature (e.g. a RawSignature)
 * engine automatically.
 * 
 */
public class SignatureInputStream extends FilterInputStream {

  /**
   * True if this stream is currently on.
   */
  protected boolean on_ = true;
  protected Signature signatureEngine_;
  /**
   * True if this stream is already closed.
   */
  protected boolean isClosed_;
  /**
   * Set on the first -1 from the underlying stream or when it throws EOFException; nothing clears
   * it again.
   */
  protected boolean isAtEOF_;

  /**
   * Counts only bytes fed to the signature engine, so reads made while the stream is off are not
   * included; getBytesProcessed and clearBytesProcessed report it.
   */
  protected int bytesProcessed_;
  /**
   * Pass through close()?
   */
  protected boolean passThroughClose_;

  /**
   * @param data
   *          underlying InputStream.
   * @param signatureEngine
   *          the signature engine for signature generation or verification.
   * @param passThroughClose
   *          indicates whether close() is passed through to the underlying stream.
   * @throws NullPointerException
   *           if <code>data</code> is <code>null</code>.
   */
  public SignatureInputStream(InputStream data, Signature signatureEngine, boolean passThroughClose) {
    // The null check runs after super(data), so the superclass briefly holds the null stream
    // before the exception is thrown.
    super(data);
    if (data == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }
    // Goes through setSignature so a null engine is rejected the same way as a later replacement.
    setSignature(signatureEngine);
    this.passThroughClose_ = passThroughClose;
  }

  /**
   * Sets the bytes processed so far to zero.
   * 
   * @return the bytes processed since the last call to <code>clearBytesProcessed</code>.
   */
  public int clearBytesProcessed() {
    // Returns the old count and resets it to zero, so callers can measure the bytes signed between
    // two calls.
    int ret = bytesProcessed_;
    bytesProcessed_ = 0;
    return ret;
  }

  /**
   * Closes this stream. After closing this stream, the methods
   * {@link #getBytesProcessed()} and {@link #getSignature()} retain their values.
   * 
   * @throws IOException
   *           if an error occurs.
   */
  public void close() throws IOException {
    // With passThroughClose false, the underlying stream stays open and only this wrapper is
    // marked closed; later reads are not blocked by isClosed_.
    if (passThroughClose_) {
      in.close();
    }
    isClosed_ = true;
  }

  /**
   * Gets the number of bytes processed so far.
   * 
   * @return the number of bytes processed so far.
   */
  public int getBytesProcessed() {
    return bytesProcessed_;
  }

  /**
   * Returns the Signature engine associated with this input stream.
   * 
   * @return the Signature engine associated with this input stream.
   */
  public Signature getSignature() {
    return signatureEngine_;
  }

  /**
   * Gets the state of this data stream.
   * 
   * @return <code>true</code> if this stream is currently on, that means this stream updates the signature engine for
   *         all bytes read, not for the skipped bytes; <code>false</code> otherwise.
   */
  public boolean isOn() {
    return on_;
  }

  /**
   * Is this stream currently at the end of stream marker?
   * @return currently at the end of stream marker?
   */
  public boolean isStreamAtEOF() {
    return isAtEOF_;
  }

  /**
   * Is this stream currently closed?
   * @return currently closed?
   */
  public boolean isStreamClosed() {
    return isClosed_;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.io.FilterInputStream#read()
   */
  public int read() throws IOException {
    int ret;
    try {
      // An EOFException from the underlying stream marks EOF before it is rethrown, so
      // isStreamAtEOF stays accurate.
      ret = in.read();
    } catch (EOFException eofex) {
      isAtEOF_ = true;
      throw eofex;
    }
    if (ret <= -1) { // end of stream
      isAtEOF_ = true;
    } else {
      if (on_) {
        try {
          // The int result from 0 to 255 is narrowed to the same byte value the stream delivered.
          signatureEngine_.update((byte) ret);
          bytesProcessed_++;
        } catch (SignatureException ex) {
          // SignatureException is rewrapped because read may only throw IOException; the byte is
          // already consumed but not counted.
          throw new IOException("Error updating signature engine: " + ex.toString());
        }
      }
    }
    return ret;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.io.FilterInputStream#read(byte[])
   */
  public int read(byte[] buffer) throws IOException {
    return read(buffer, 0, buffer.length);
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.io.FilterInputStream#read(byte[], int, int)
   */
  public int read(byte[] buffer, int offset, int length) throws IOException {
    int ret;
    try {
      // The engine is updated only with the ret bytes actually read, not the requested length. For
      // example, asking for 100 bytes and getting 40 updates 40 bytes starting at offset.
      ret = in.read(buffer, offset, length);
    } catch (EOFException eofex) {
      isAtEOF_ = true;
      throw eofex;
    }

    // A read of length 0 returns 0 and updates the engine with no bytes, so the count is
    // unchanged.
    if (ret <= -1) {
      isAtEOF_ = true;
    } else {
      if (on_) {
        try {
          signatureEngine_.update(buffer, offset, ret);
          bytesProcessed_ += ret;
        } catch (SignatureException ex) {
          throw new IOException("Error updating signature engine: " + ex.toString());
        }
      }

    }
    return ret;
  }

  /**
   * Sets the state of this data stream.
   * 
   * @param newState
   *          if <code>true</code>, this stream is turned on, hence it updates the signature engine for all bytes
   *          read; if <code>false</code> this stream gets turned off, hence it does not
   *          update the signature engine for any reads.
   * @return the old state of this stream.
   */
  public boolean setOn(boolean newState) {
    boolean ret = on_;
    on_ = newState;
    return ret;
  }

  /**
   * Associates this stream with a new signature engine.
   * 
   * @param newSignatureEngine
   *          the signature engine to associate with this stream.
   * @throws NullPointerException
   *           if <code>newSignatureEngine</code> is <code>null</code>.
   * @see java.security.Signature
   */
  public void setSignature(Signature newSignatureEngine) {
    if (newSignatureEngine == null) {
      throw new NullPointerException("Argument \"signatureEngine\" must not be null.");
    }

    signatureEngine_ = newSignatureEngine;
  }

  /**
   * Shows the underlying stream and the engine separated by '|'.
   */
  public String toString() {
    StringBuffer ret = new StringBuffer(32);
    ret.append(in.toString());
    ret.append('|');
    ret.append(signatureEngine_.toString());
    return ret.toString();
  }

}
