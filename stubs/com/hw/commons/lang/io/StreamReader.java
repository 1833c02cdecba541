/*
 * Reads numbers, UTF-8 text and whitespace-separated float tokens from a byte array or a file.
 * isClan chooses big-endian, and the default is little-endian. Running out of data throws
 * UncheckedIOException.
 */
package com.hw.commons.lang.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's StreamReader (its commons library is not served): reads numbers, text
 * and whitespace-separated tokens from bytes or a file. isClan true reads numbers big-endian,
 * false little-endian. A read past the end throws UncheckedIOException.
 */
public class StreamReader {
    public boolean isClan = false;
    private final DataInputStream in;

    public StreamReader(byte[] data) {
        in = new DataInputStream(new ByteArrayInputStream(data));
    }

    public StreamReader(String filePath) {
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(filePath)));
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream _stream() {
        return in;
    }

    public void closeStream() {
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private ByteBuffer read(int n) {
        byte[] b = new byte[n];
        try {
            in.readFully(b);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return ByteBuffer.wrap(b).order(isClan ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    }

    public byte readByte() {
        return read(1).get();
    }

    public String readByteStr(int n) {
        return new String(read(n).array(), StandardCharsets.UTF_8);
    }

    public int readUInt() {
        return read(4).getInt();
    }

    public float[] readFloatArray(int n) {
        float[] data = new float[n];
        read(4 * n).asFloatBuffer().get(data);
        return data;
    }

    public float readOneTonkenToFloat() {
        StringBuilder token = new StringBuilder();
        try {
            int c;
            while ((c = in.read()) >= 0 && (token.length() == 0 || c > ' ')) {
                if (c > ' ')
                    token.append((char) c);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (token.length() == 0)
            throw new UncheckedIOException(new EOFException("no token left"));
        return Float.parseFloat(token.toString());
    }
}
