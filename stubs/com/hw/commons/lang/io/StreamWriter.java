package com.hw.commons.lang.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the maker's StreamWriter (its commons library is not served): writes bytes, ints
 * and floats to a stream, big-endian when isClan is true, and counts the bytes in bufferSize.
 */
public class StreamWriter {
    public boolean isClan = false;
    public int bufferSize = 0;
    private final OutputStream os;

    public StreamWriter(OutputStream os) {
        this.os = os;
    }

    private ByteBuffer buffer(int n) {
        return ByteBuffer.allocate(n).order(isClan ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    }

    public void writeByteArray(byte[] data) {
        try {
            os.write(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        bufferSize += data.length;
    }

    public void writeByte(byte b) {
        writeByteArray(new byte[]{b});
    }

    public void writeUInt(int v) {
        writeByteArray(buffer(4).putInt(v).array());
    }

    public void writeFloatArray(float[] data) {
        ByteBuffer bb = buffer(4 * data.length);
        bb.asFloatBuffer().put(data);
        writeByteArray(bb.array());
    }

    public void flush() {
        try {
            os.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
