package com.hw.commons.lang.io;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * Stand-in for the maker's StrBufferWriter (its commons library is not served): writes GB2312
 * text to a stream, and float arrays as formatted columns.
 */
public class StrBufferWriter {
    private final Writer w;

    public StrBufferWriter(OutputStream os) {
        w = new BufferedWriter(new OutputStreamWriter(os, Charset.forName("GB2312")));
    }

    public void write(String s) {
        try {
            w.write(s);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Each value as "%{width}.{decimals}f" and a space, with a CRLF after every perLine values. */
    public void writeArray(float[] data, int width, int decimals, int perLine) {
        for (int i = 0; i < data.length; i++) {
            write(String.format("%" + width + "." + decimals + "f ", data[i]));
            if ((i + 1) % perLine == 0)
                write("\r\n");
        }
    }

    public void flush() {
        try {
            w.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
