package com.hw.commons.lang.utils;

import java.nio.charset.Charset;

/** Stand-in for the maker's Convert (its commons library is not served). */
public class Convert {
    public static String toString(byte[] data, String charsetName) {
        return new String(data, Charset.forName(charsetName));
    }

    public static float toFloat(String s) {
        return Float.parseFloat(s.trim());
    }
}
