/*
 * Chooses a reader by the first bytes. NetCDF goes to NetCDFHelper, while diamond text is parsed
 * here field by field: the first line, then the header numbers, then the grid values through
 * loadNetGridSetDataFromStream. Empty layers are added before the values are read, one for type 4
 * and two for type 11.
 */
package com.hw.weather.nwp.utils;

import com.hw.commons.lang.io.StreamReader;
import com.hw.weather.nwp.data.micaps.Impl.DiamondInOutImpl;
import com.hw.weather.nwp.data.micaps.NetGridSet;
import com.hw.weather.nwp.helper.NetCDFHelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;

/**
 * Turns stored bytes into a MICAPS product.
 */
public class DiamondHelper {

    /**
     * null gives null; NetCDF bytes ("CDF") give their first grid; MICAPS diamond 4 or 11 text
     * (GB2312) gives a NetGridSet; anything else gives null. Truncated or bad MICAPS text throws.
     */
    public static DiamondInOutImpl diamonCreateByteArray(byte[] data) throws IOException {
        if (data == null)
            return null;
        // Because of data.length > 3, the three bytes "CDF" alone fall through to the text path,
        // fail the diamond check and give null.
        if (data.length > 3 && data[0] == 'C' && data[1] == 'D' && data[2] == 'F') {
            List<NetGridSet> grids = NetCDFHelper.ByteArrayDataToGrids(data);
            return grids.isEmpty() ? null : grids.get(0);
        }
        // 第一行：diamond 4|11 描述；GB2312 的双字节都不含 '\n'
        int eol = 0;
        // With no newline, eol stops at data.length and the whole input counts as the first line.
        while (eol < data.length && data[eol] != '\n')
            eol++;
        // trim drops the \r before the \n, and splitting into at most 3 parts keeps the
        // description's inner spaces: "diamond 4 24年01月02日08时 气温" gives ["diamond", "4",
        // "24年01月02日08时 气温"].
        String[] first = new String(data, 0, eol, "GB2312").trim().split("\\s+", 3);
        if (first.length < 2 || !first[0].equalsIgnoreCase("diamond") || !(first[1].equals("4") || first[1].equals("11")))
            return null;
        NetGridSet grid = new NetGridSet();
        grid.setDataType(Integer.parseInt(first[1]));
        grid.setDescription(first.length > 2 ? first[2] : "");
        // min keeps the start in range when there is no newline, which leaves the reader empty.
        StreamReader sr = new StreamReader(Arrays.copyOfRange(data, Math.min(eol + 1, data.length), data.length));
        try {
            grid.setYear((int) sr.readOneTonkenToFloat());
            grid.setMonth((int) sr.readOneTonkenToFloat());
            grid.setDay((int) sr.readOneTonkenToFloat());
            grid.setHour((int) sr.readOneTonkenToFloat());
            grid.setForecastHour((int) sr.readOneTonkenToFloat());
            grid.setLevel(sr.readOneTonkenToFloat());
            grid.setLonStep(sr.readOneTonkenToFloat());
            grid.setLatStep(sr.readOneTonkenToFloat());
            grid.setStartLon(sr.readOneTonkenToFloat());
            sr.readOneTonkenToFloat(); // end lon: follows from start, step and count
            grid.setStartLat(sr.readOneTonkenToFloat());
            sr.readOneTonkenToFloat(); // end lat
            grid.setLonNum((int) sr.readOneTonkenToFloat());
            grid.setLatNum((int) sr.readOneTonkenToFloat());
            // The layers exist before loadNetGridSetDataFromStream runs. After parsing, type 4 has
            // one layer and type 11 has two.
            grid.AddGridData();
            if (grid.getDataType() == 11) {
                grid.AddGridData();
            } else {
                // Only type 4 carries the five contour values; for type 11 they stay 0.
                grid.setInterval(sr.readOneTonkenToFloat());
                grid.setStartValue(sr.readOneTonkenToFloat());
                grid.setEndValue(sr.readOneTonkenToFloat());
                grid.setSmooth(sr.readOneTonkenToFloat());
                grid.setBold(sr.readOneTonkenToFloat());
            }
            grid.loadNetGridSetDataFromStream(sr);
        } catch (UncheckedIOException | NumberFormatException e) {
            throw new IOException("bad MICAPS diamond " + first[1] + " text", e);
        }
        return grid;
    }
}
