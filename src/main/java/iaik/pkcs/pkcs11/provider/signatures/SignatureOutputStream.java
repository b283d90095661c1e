package iaik.pkcs.pkcs11.provider.signatures;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Signature;
import java.security.SignatureException;

/**
 * This class adds signing or verifying capabilities to the output stream. It
 * automatically calls update on the signature instance once data has been
 * written.
 */
public class SignatureOutputStream extends FilterOutputStream {

    /** The signature engine. */
    protected Signature signatureEngine_;

    /** Flag that indicates whether this stream is switched on or off. */
    protected boolean   on_               = true;

    /** Flag that indicates whether this stream is closed or not. */
    protected boolean   isClosed_;

    /** Flag that indicates whether close calls should be passed to stream. */
    protected boolean   passThroughClose_;

    /** Total number of bytes processed by this stream. */
    protected int       bytesProcessed_;

    /**
     * Creates a new <I>SignatureOutputStream</I> with the given output stream
     * and the given signature engine.
     * 
     * @param data
     *            The output stream.
     * @param signatureEngine
     *            The signature engine to use.
     * @param passThroughClose
     *            If <I>true</I>, close calls to this stream will be passed
     *            through to the underlying stream.
     * @exception NullPointerException
     *                If the specified output stream or the signature engine is
     *                <I>null</I>.
     * @see #isOn()
     */
    public SignatureOutputStream(OutputStream data,
                    Signature signatureEngine, boolean passThroughClose) {
        // super must come first; the explicit check is needed because FilterOutputStream accepts a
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
     * Writes an <i>int</i> value to this output stream. The 24 high-order bits
     * of b are ignored and only the 8 low-order bits of b are passed to an
     * update() method on this <I>SignatureOutputStream</I>'s <I>signature</I>
     * object.
     * @param b The int value to write.
     * @throws IOException If an I/O error occurs
     */
    public void write(int b) throws IOException {
        // The byte is written before the engine update; if the write throws, nothing is signed,
        // and if the update fails, the byte has already been written.
        out.write(b);
        if (on_) {
            try {
                // The cast keeps the same low 8 bits that the underlying write keeps.
                signatureEngine_.update((byte) b);
                ++bytesProcessed_;
            } catch (SignatureException ex) {
                throw new IOException("Error updating signature engine: "
                                + ex.toString());
            }
        }
    }

    /**
     * Writes <I>len</I> bytes from the specified <I>buf</I> array starting at
     * offset <I>off</I> to this output stream.
     * @param buf The data.
     * @param off The start offset in the data.
     * @param len The number of bytes to write.
     * @throws IOException If an I/O error occurs
     */
    public void write(byte[] buf, int off, int len) throws IOException {
        // The block is forwarded in one call; the inherited version would loop through write(int)
        // byte by byte.
        out.write(buf, off, len);
        if (on_) {
            try {
                signatureEngine_.update(buf, off, len);
                // The counter adds len exactly as passed, and it is an int that wraps after
                // Integer.MAX_VALUE bytes.
                bytesProcessed_ += len;
            } catch (SignatureException ex) {
                throw new IOException("Error updating signature engine: "
                                + ex.toString());
            }
        }
    }

    /**
     * Writes <I>buf.length</I> bytes from the specified <I>buf</I> array to
     * this output stream.
     * @param buf The data.
     * @throws IOException If an I/O error occurs
     */
    public void write(byte[] buf) throws IOException {
        // A null buf throws NullPointerException here.
        write(buf, 0, buf.length);
    }

    /**
     * Checks whether this stream passes data written through to the signature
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
     * Set to true when this stream should pass data written through to the
     * signature engine update method.
     * 
     * @param on
     *            <I>true</I> to switch on or <I>false</I> to switch off this
     *            stream.
     * @return The previous setting of this flag.
     * @see #isOn()
     */
    public boolean setOn(boolean on) {
        // The previous value is returned so a caller can restore it after writing unsigned data.
        boolean result = on_;
        on_ = on;
        return result;
    }

    /**
     * Returns the number of bytes written to this stream and passed to the
     * signature engine.
     * 
     * @return The number of bytes processed.
     */
    public int getBytesProcessed() {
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
     * @throws IOException If an I/O error occurs.
     */
    public void close() throws IOException {
        // Without pass-through, the underlying stream is neither flushed nor closed, and later
        // writes still reach it.
        if (passThroughClose_) {
            out.close();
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
     * the string representation of the output stream and the string
     * representation of the signature engine.
     * 
     * @return The string representation.
     */
    public String toString() {
        // 32 is only the initial buffer capacity.
        return new StringBuffer(32).append(out.toString()).append('|').append(
                        signatureEngine_.toString()).toString();
    }

}
