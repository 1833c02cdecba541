package com.hw.weather.nwp.data.micaps.Impl;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A MICAPS product that can be written as its text and as binary.
 */
public interface DiamondInOutImpl
{
    String dataToStrContents();
    void writeDataToBinStream(OutputStream os) throws IOException;
}
