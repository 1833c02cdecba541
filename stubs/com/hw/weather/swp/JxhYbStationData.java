package com.hw.weather.swp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Stand-in for the maker's station-forecast data (its library is not served). TJxhYbStation reads
 * this plain layout, numbers big-endian: the station count (int); then for each station its id
 * (int), lon and lat (float), its value count (int) and the values (float).
 */
public class JxhYbStationData {
    public static class TJxhYbStation {
        public int[] ids;
        public float[] lons;
        public float[] lats;
        public float[][] values;

        /** Throws IOException (EOFException) on truncated data. */
        public void readFromStream(byte[] data) throws IOException {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int n = in.readInt();
            ids = new int[n];
            lons = new float[n];
            lats = new float[n];
            values = new float[n][];
            for (int i = 0; i < n; i++) {
                ids[i] = in.readInt();
                lons[i] = in.readFloat();
                lats[i] = in.readFloat();
                values[i] = new float[in.readInt()];
                for (int j = 0; j < values[i].length; j++)
                    values[i][j] = in.readFloat();
            }
        }
    }
}
