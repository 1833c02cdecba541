package com.hw.commons.lang.io;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/**
 * Stand-in for the maker's StreamBufferWriter (its commons library is not served): a buffered
 * StreamWriter with write overloads, giving the same bytes as StreamWriter.
 */
public class StreamBufferWriter extends StreamWriter {
    public StreamBufferWriter(OutputStream os) {
        super(new BufferedOutputStream(os));
    }

    public void write(byte b) {
        writeByte(b);
    }

    public void write(byte[] data) {
        writeByteArray(data);
    }

    public void write(int v) {
        writeUInt(v);
    }

    public void write(float[] data) {
        writeFloatArray(data);
    }

    /** Flushes the buffer; the caller's stream stays open. */
    public void close() {
        flush();
    }
}
