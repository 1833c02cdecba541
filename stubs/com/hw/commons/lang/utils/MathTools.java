package com.hw.commons.lang.utils;

/** Stand-in for the maker's MathTools (its commons library is not served). */
public class MathTools {
    public static boolean zero(float f) {
        return Math.abs(f) < 1e-6f;
    }
}
