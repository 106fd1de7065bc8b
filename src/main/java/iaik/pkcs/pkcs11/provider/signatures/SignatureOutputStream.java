package iaik.pkcs.pkcs11.provider.signatures;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Signature;
import java.security.SignatureException;

/**
 * A stream that keeps track of the bytes that have been written and also allows to update a Signature
 * (e.g. a RawSignature) engine automatically.
 * 
 */
public class SignatureOutputStream extends FilterOutputStream {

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
   * Counts only bytes passed to the signature engine while the stream is on.
   */
  protected int bytesProcessed_;
  /**
   * Pass through close()?
   */
  protected boolean passThroughClose_;

  
  /**
   * @param data underlying OutputStream.
   * @param signatureEngine the signature engine for signature generation or verification.
   * @param passThroughClose indicates whether close() is passed through to the underlying stream.
   * @throws NullPointerException if <code>data</code> is <code>null</code>.
   */
  public SignatureOutputStream(OutputStream data, Signature signatureEngine,
      boolean passThroughClose) {
    // The null check runs after super(data), so the superclass briefly holds the null stream
    // before the exception is thrown.
    super(data);
    if (data == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }
    setSignature(signatureEngine);
    this.passThroughClose_ = passThroughClose;
  }

  /**
   * Sets the bytes processed so far to zero.
   * 
   * @return the bytes processed since the last call to <code>clearBytesProcessed</code>.
   */
  public int clearBytesProcessed() {
    int ret = bytesProcessed_;
    bytesProcessed_ = 0;
    return ret;
  }

  /**
   * Closes this stream. After closing this stream, the methods {@link #getBytesProcessed()} and
   * {@link #getSignature()} retain their values.
   * 
   * @throws IOException iff an error occurs.
   */
  public void close() throws IOException {
    // With passThroughClose false, the underlying stream stays open; neither branch flushes it.
    if (this.passThroughClose_) {
      out.close();
    }
    this.isClosed_ = true;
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
   * Returns the Signature engine associated with this output stream.
   * 
   * @return the Signature engine associated with this output stream.
   */
  public Signature getSignature() {
    return signatureEngine_;
  }
  
  /**
   * Gets the state of this data stream.
   * 
   * @return <code>true</code> if this stream is currently on, 
   * that means this stream updates the signature engine for all
   * successful writes; <code>false</code> otherwise.
   */
  public boolean isOn() {
    return on_;
  }

  /**
   * Is this stream currently closed?
   * @return currently closed?
   */
  public boolean isStreamClosed() {
    return this.isClosed_;
  }

  /**
   * Sets the state of this data stream.
   * 
   * @param newState if <code>true</code>, this stream is turned on,
   * hence it updates the signature engine for all
   * successful writes;
   * if <code>false</code> this stream gets turned off, 
   * hence it does not update the
   * signature engine for any writes.  
   * @return the old state of this stream.
   */
  public boolean setOn(boolean newState) {
    boolean ret = this.on_;
    this.on_ = newState;
    return ret;
  }

  /**
   * Associates this stream with a new signature engine.
   * @param newSignatureEngine the signature engine to associate with this stream.
   * @throws NullPointerException if <code>newSignatureEngine</code> is <code>null</code>.
   * @see java.security.Signature
   */
  public void setSignature(Signature newSignatureEngine) {
    if (newSignatureEngine == null) {
      throw new NullPointerException("Argument \"signatureEngine\" must not be null.");
    }

    this.signatureEngine_ = newSignatureEngine;
  }

  public String toString() {
    StringBuffer ret = new StringBuffer(32);
    ret.append(out.toString());
    ret.append('|');
    ret.append(this.signatureEngine_.toString());
    return ret.toString();
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.io.FilterOutputStream#write(int)
   */
  public void write(int oneByte) throws IOException {
    // The data is written first, so if the write throws, the engine is never updated and signs
    // only data that reached the underlying stream.
    out.write(oneByte);
    if (on_) {
      try {
        // Only the low 8 bits of oneByte are signed, which matches what OutputStream.write(int)
        // writes.
        signatureEngine_.update((byte) oneByte);
        this.bytesProcessed_++;
      } catch (SignatureException ex) {
        // When the engine fails, the byte has already been written to the underlying stream but is
        // neither signed nor counted.
        throw new IOException("Error updating signature engine: " + ex.toString());
      }
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.io.FilterOutputStream#write(byte[])
   */
  public void write(byte[] buffer) throws IOException
  {
    write(buffer, 0, buffer.length);
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.io.FilterOutputStream#write(byte[], int, int)
   */
  public void write(byte[] buffer, int offset, int length)
      throws IOException {
    // The full requested length is written and signed, so bounds checking is left to the
    // underlying stream's write call.
    out.write(buffer, offset, length);
    if (on_) {
      try {
        signatureEngine_.update(buffer, offset, length);
        // Counts the whole length because a write either completes entirely or throws.
        this.bytesProcessed_ += length;
      } catch (SignatureException ex) {
        throw new IOException("Error updating signature engine: " + ex.toString());
      }
    }
  }

  
}
