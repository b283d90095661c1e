package iaik.pkcs.pkcs11.provider.signatures;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Signature;
import java.security.SignatureException;

/**
 * This class adds signing or verifying capabilities to the input stream. It
 * automatically calls update on the signature instance once data has been read.
 */
public class SignatureInputStream extends FilterInputStream {

    /** The signature engine. */
    protected Signature signatureEngine_;

    /** Flag that indicates whether this stream is switched on or off. */
    protected boolean   on_               = true;

    /** Flag that indicates whether the underlying stream is at its end or not. */
    protected boolean   isAtEOF_;

    /** Flag that indicates whether this stream is closed or not. */
    protected boolean   isClosed_;

    /** Flag that indicates whether close calls should be passed to stream. */
    protected boolean   passThroughClose_;

    /** Total number of bytes processed by this stream. */
    protected int       bytesProcessed_;

    /**
     * Creates a new <I>SignatureInputStream</I> with the given input stream and
     * the given signature engine.
     * 
     * @param data
     *            The input stream.
     * @param signatureEngine
     *            The signature engine to use.
     * @param passThroughClose
     *            If <I>true</I>, close calls to this stream will be passed
     *            through to the underlying stream.
     * @exception NullPointerException
     *                If the specified input stream or the signature engine is
     *                <I>null</I>.
     * @see #isOn()
     */
    public SignatureInputStream(InputStream data,
                    Signature signatureEngine, boolean passThroughClose) {
        // super must come first; the explicit check is needed because FilterInputStream accepts a
        // null stream.
        super(data);
        if (data == null) {
            throw new NullPointerException(
                            "Argument \"data\" must not be null.");
        }
        setSignature(signatureEngine);
        this.passThroughClose_ = passThroughClose;
    }

    /**
     * Returns the signature engine used by this stream.
     * 
     * @return The signature engine.
     * @see #setSignature(Signature)
     */
    public Signature getSignature() {
        return signatureEngine_;
    }

    /**
     * Set the signature engine to use.
     * 
     * @param signature
     *            The new signature engine.
     * @exception NullPointerException
     *                When the specified signature engine is <I>null</I>.
     * @see #getSignature()
     */
    public void setSignature(Signature signature) {
        if (signature == null) {
            throw new NullPointerException(
                            "Argument \"signatureEngine\" must not be null.");
        }
        signatureEngine_ = signature;
    }

    /**
     * Only the read methods feed the engine; the inherited skip goes straight to the underlying
     * stream, and bytes re-read after reset are fed again.
     */
    public int read() throws IOException {
        int b;

        try {
            b = in.read();
        } catch (EOFException ex) {
            // set the eof flag and rethrow
            isAtEOF_ = true;
            throw ex;
        }

        // The end-of-stream result of -1 is never passed to the engine.
        if (b <= -1) {
            isAtEOF_ = true;
        } else {
            // While switched off, bytes are still returned but are neither signed nor counted.
            if (on_) {
                try {
                    // Here b is in the range 0 to 255, so the cast keeps the exact byte.
                    signatureEngine_.update((byte) b);
                    ++bytesProcessed_;
                } catch (SignatureException ex) {
                    throw new IOException("Error updating signature engine: "
                                    + ex.toString());
                }
            }
        }

        return b;
    }

    public int read(byte[] b, int offset, int length) throws IOException {
        int bytesRead;

        try {
            bytesRead = in.read(b, offset, length);
        } catch (EOFException ex) {
            // set the eof flag and rethrow
            isAtEOF_ = true;
            throw ex;
        }

        if (bytesRead <= -1) {
            isAtEOF_ = true;
        } else {
            if (on_) {
                try {
                    // Only the bytesRead bytes actually filled are passed to the engine, and that
                    // can be fewer than length or zero.
                    signatureEngine_.update(b, offset, bytesRead);
                    bytesProcessed_ += bytesRead;
                } catch (SignatureException ex) {
                    throw new IOException("Error updating signature engine: "
                                    + ex.toString());
                }
            }
        }

        return bytesRead;
    }

    public int read(byte[] b) throws IOException {
        // A null array throws NullPointerException here.
        return read(b, 0, b.length);
    }

    /**
     * Checks whether this stream passes data read through to the signature
     * engine update method.
     * 
     * @return <I>true</I> when this stream is switched on or <I>false</I> when
     *         switched off.
     * @see #setOn(boolean)
     */
    public boolean isOn() {
        return on_;
    }

    /**
     * Set to true when this stream should pass data read through to the
     * signature engine update method.
     * 
     * @param on
     *            <I>true</I> to switch on or <I>false</I> to switch off this
     *            stream.
     * @return The previous setting of this flag.
     * @see #isOn()
     */
    public boolean setOn(boolean on) {
        // The previous value is returned so a caller can restore it after a section that should
        // not be signed.
        boolean result = on_;
        on_ = on;
        return result;
    }

    /**
     * Checks whether the underlying stream is at its end.
     * 
     * @return <I>true</I> when the underlying stream is at its end or
     *         <I>false</I> otherwise.
     */
    public boolean isStreamAtEOF() {
        return isAtEOF_;
    }

    /**
     * Returns the number of bytes read from this stream and passed to the
     * signature engine.
     * 
     * @return The number of bytes processed.
     */
    public int getBytesProcessed() {
        // The counter is an int, so it wraps negative after Integer.MAX_VALUE bytes.
        return bytesProcessed_;
    }

    /**
     * Clears the total number of bytes processed.
     * 
     * @return The number of bytes processed before clearing.
     */
    public int clearBytesProcessed() {
        int bT = bytesProcessed_;
        bytesProcessed_ = 0;
        return bT;
    }

    /**
     * Closes this stream. The close is only passed to the underlying stream if
     * the pass through flag passed to the constructor was set.
     */
    public void close() throws IOException {
        // The read methods do not check isClosed_, so reading continues to work when the close was
        // not passed through.
        if (passThroughClose_) {
            in.close();
        }
        isClosed_ = true;
    }

    /**
     * Checks whether this stream has been closed.
     * 
     * @return True if the close method has been called on this stream.
     */
    public boolean isStreamClosed() {
        return isClosed_;
    }

    /**
     * Returns the string representation of this stream, i.e. this concatenating
     * the string representation of the input stream and the string
     * representation of the signature engine.
     * 
     * @return The string representation.
     */
    public String toString() {
        // 32 is only the initial buffer capacity.
        return new StringBuffer(32).append(in.toString()).append('|').append(
                        signatureEngine_.toString()).toString();
    }

}
