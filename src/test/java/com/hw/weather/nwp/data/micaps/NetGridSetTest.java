/*
 * Tests NetGridSet on a 3 by 2 grid through its public behaviour. It covers reading and writing
 * cells by flat index, by column and row, by lon and lat and by 0.05° offsets across several
 * layers. It also covers the text the grid writes, parsing diamond 4 and 11 text through
 * DiamondHelper and writing it back, and header copying and D14 symbols. The layout relied on is
 * row-major, with row 0 at the start latitude, so cell (x, y) has index y * 3 + x.
 */
package com.hw.weather.nwp.data.micaps;

import com.hw.commons.lang.io.StrBufferWriter;
import com.hw.weather.nwp.data.micaps.sub.D14Symbol;
import com.hw.weather.nwp.utils.DiamondHelper;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import static org.junit.Assert.*;

public class NetGridSetTest {

    /** 3 columns from lon 70 by 1, 2 rows from lat 30 by 1. */
    static NetGridSet grid() {
        NetGridSet g = new NetGridSet();
        g.setStartLon(70);
        g.setLonStep(1);
        g.setLonNum(3);
        g.setStartLat(30);
        g.setLatStep(1);
        g.setLatNum(2);
        return g;
    }

    @Test
    public void gridValuesOverLayers() {
        NetGridSet g = grid();
        // Three layers in two shapes. The double[][] form is indexed [column][row]:
        // {{10,13},{11,14},{12,15}} puts 10, 11, 12 in row 0 and 13, 14, 15 in row 1.
        g.AddGridData(new float[]{0, 1, 2, 3, 4, 5});
        g.AddGridData(new double[][]{{10, 13}, {11, 14}, {12, 15}});
        g.AddGridData(new double[][]{{20, 23}, {21, 24}, {22, 25}});
        // getGridValue(5) reads flat index 5 of layer 0. (1, 1) is column 1 of row 1, index 4, so
        // it gives 4.
        assertEquals(5, g.getGridValue(5), 0);
        assertEquals(4, g.getGridValue(1, 1), 0);
        assertEquals(14, g.getGridValue(1, 1, 1), 0);
        assertEquals(25, g.getGridValue(72f, 31f, 2), 0);
        // 71.6 rounds to column 2 and 30.2 to row 0, so index 2 of layer 0 gives 2.
        assertEquals(2, g.getGridValue(71.6f, 30.2f), 0);
        // By 0.05 offsets, 30.05 is row 1, so layer 1 gives 13 even though LatStep is 1. In the
        // same way, 70.05 is column 1, so the write that follows lands at (1, 0) of layer 0.
        assertEquals(13, g.getGridValue005(70f, 30.05f, 1), 0);
        g.setGridValue005(70.05f, 30f, 7, 0);
        assertEquals(7, g.getGridValue(1, 0), 0);

        // outside the grid, or past the layers: the null value, and no write
        assertTrue(g.isNull(g.getGridValue(3, 0, 0)));
        assertTrue(g.isNull(g.getGridValue(80f, 30f, 0)));
        assertTrue(g.isNull(g.getGridValue(0, 0, 3)));
        // The four-argument form returns its default, -1, for row 5 instead of the null value.
        assertEquals(-1f, g.getGridValue(0, 5, 0, -1f), 0);
        // Writes outside the grid, or to layer 3 of three, are dropped: the layer count stays 3
        // and cell (0, 0) still reads 0.
        g.setGridValue(3, 0, 99f, 0);
        g.setGridValue(0, 0, 99f, 3);
        assertEquals(3, g.getDataDimNum());
        assertEquals(0, g.getGridValue(0, 0), 0);
        // (0, 1) is column 0 of row 1, index 3.
        assertEquals(3, g.getGridValue(0, 1), 0);
        // 0 is a real value, not the null value.
        assertFalse(g.isNull(0));

        // After setNullValToGrid(0, 1), cell (0, 0) of layer 1 reads as null.
        g.setNullValToGrid(0, 1);
        assertTrue(g.isNull(g.getGridValue(0, 0, 1)));
        // Setting layer 4 while there are three layers grows the list to five. The gap, layer 3,
        // reads 0, not the null value.
        g.setGridData(new float[]{9, 9, 9, 9, 9, 9}, 4);
        assertEquals(5, g.getDataDimNum());
        assertEquals(0, g.getGridValue(0, 0, 3), 0);
        assertEquals(9, g.getGridValue(2, 1, 4), 0);
        // Removing layer 0 shifts the rest down, so the former layer 1 answers at layer 0: (1, 0)
        // gives 11.
        g.RemoveGridData(0);
        assertEquals(11, g.getGridValue(1, 0, 0), 0);
        // A layer added without data is sized to getGridNum(), 6 cells.
        g.AddGridData();
        assertEquals(6, g.getGridData(4).length);
        g.clearGridData();
        assertEquals(0, g.getDataDimNum());
        // After clearGridData, every read gives the null value, even index 0.
        assertTrue(g.isNull(g.getGridValue(0)));
    }

    @Test
    public void textOutWithLayerCap() {
        NetGridSet g = grid();
        g.AddGridData(new float[]{0, 1.25f, 2, 3, 4, 5});
        g.AddGridData(new float[]{6, 7, 8, 9, 10, 11});
        StringBuilder sb = new StringBuilder();
        g.netGridSetDataToStringBuilder(sb);
        // In the default text each value takes 7 characters, right-aligned with one decimal and
        // followed by a space, so 1.25 shows as 1.3. Each row ends in \r\n and each layer in an
        // empty line. netGridSetDataToTxtStream must give the same text.
        assertEquals("    0.0     1.3     2.0 \r\n    3.0     4.0     5.0 \r\n\r\n"
                + "    6.0     7.0     8.0 \r\n    9.0    10.0    11.0 \r\n\r\n", sb.toString());
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        StrBufferWriter sw = new StrBufferWriter(os);
        g.netGridSetDataToTxtStream(sw);
        sw.flush();
        assertEquals(sb.toString(), os.toString());

        StringBuilder one = new StringBuilder();
        g.newNetGridSetDataToStringBuilder(one, 1, 2);
        // With arguments 1 and 2, only the first layer is written, with two decimals in
        // 8-character fields.
        assertEquals("    0.00     1.25     2.00 \r\n    3.00     4.00     5.00 \r\n\r\n", one.toString());
    }

    /**
     * After the first line come year, month, day, hour, forecast hour, level, the two steps, start
     * and end lon and lat, the counts 3 and 2, and the five contour values, then 6 cells. LatStep
     * -0.5 makes the rows run from lat 40 down to 39.5.
     */
    static final String D4 = "diamond 4 24年01月02日08时 气温\r\n"
            + "24 1 2 8 24 850 0.5 -0.5 70.0 71.0 40.0 39.5 3 2 4.0 -20.0 20.0 1.0 0.0\r\n"
            + "  1.0   2.0   3.0\r\n  4.0   5.0 9999.0\r\n";
    /**
     * Type 11 has no contour values. Its 8 values are 4 for u, then 4 for v, on a 2 by 2 grid.
     */
    static final String D11 = "diamond 11 风场\r\n2024 1 2 8 0 500 1 1 100 101 20 21 2 2\r\n"
            + "1 2 3 4\r\n-1 -2 -3 -4\r\n";

    @Test
    public void micapsTextInAndOut() throws IOException {
        NetGridSet d4 = (NetGridSet) DiamondHelper.diamonCreateByteArray(D4.getBytes("GB2312"));
        assertEquals(4, d4.getDataType());
        assertEquals("24年01月02日08时 气温", d4.getDescription());
        assertEquals(850, d4.getLevel(), 0);
        assertEquals(-0.5f, d4.getLatStep(), 0);
        assertEquals(4, d4.getInterval(), 0);
        assertEquals(1, d4.getDataDimNum());
        // 70.5 is column 1 and 40 is row 0, so the value is 2.
        assertEquals(2, d4.getGridValue(70.5f, 40f), 0);
        // (71, 39.5) is column 2 of row 1, the 9999.0 cell, which reads as null because the
        // default null value is 9999.
        assertTrue(d4.isNull(d4.getGridValue(71f, 39.5f)));

        NetGridSet back = (NetGridSet) DiamondHelper.diamonCreateByteArray(d4.dataToStrContents().getBytes("GB2312"));
        assertEquals(d4.dataToStrContents(), back.dataToStrContents());
        // Written back, level, steps and coordinates show as floats (850.0), while the date, the
        // forecast hour and the counts stay integers.
        assertTrue(back.dataToStrContents().startsWith("diamond 4 24年01月02日08时 气温\r\n24 1 2 8 24 850.0 0.5 -0.5 70.0 71.0 40.0 39.5 3 2 4.0 -20.0 20.0 1.0 0.0\r\n"));

        NetGridSet d11 = (NetGridSet) DiamondHelper.diamonCreateByteArray(D11.getBytes("GB2312"));
        assertEquals(2, d11.getDataDimNum());
        // (101, 21) is column 1 of row 1 in layer 1: -4.
        assertEquals(-4, d11.getGridValue(101f, 21f, 1), 0);
        String text = d11.dataToStrContents();
        assertTrue(text.startsWith("diamond 11 风场\r\n2024 1 2 8 0 500.0 1.0 1.0 100.0 101.0 20.0 21.0 2 2\r\n"));
        assertEquals(text, DiamondHelper.diamonCreateByteArray(text.getBytes("GB2312")).dataToStrContents());

        assertNull(DiamondHelper.diamonCreateByteArray(null));
        // A first line that is not "diamond 4" or "diamond 11" gives null, not an exception.
        assertNull(DiamondHelper.diamonCreateByteArray("plain text\r\n1 2 3".getBytes()));
        assertNull(DiamondHelper.diamonCreateByteArray("diamond 3 stations\r\n".getBytes()));
        try {
            // Dropping the last 12 characters cuts off some grid values, which must raise an
            // IOException.
            DiamondHelper.diamonCreateByteArray(D4.substring(0, D4.length() - 12).getBytes("GB2312"));
            fail("truncated text must throw");
        } catch (IOException expected) {
        }
    }

    @Test
    public void headerCopyAndSymbols() {
        NetGridSet src = grid();
        src.setDataType(11);
        src.setDescription("desc");
        src.setYear(2024);
        src.setElementCode("uv10");
        src.setLevel(500);
        src.setNullVal(-999);
        src.setBold(5);
        src.AddGridData();
        NetGridSet dest = new NetGridSet();
        // The header is copied, including NullVal -999 and Bold 5, but the layer added to src is
        // not.
        dest.assignHead(src);
        assertEquals(11, dest.getDataType());
        assertEquals("desc", dest.getDescription());
        assertEquals(2024, dest.getYear());
        assertEquals("uv10", dest.getElementCode());
        assertEquals(500, dest.getLevel(), 0);
        assertEquals(-999, dest.getNullVal(), 0);
        assertEquals(5, dest.getBold(), 0);
        // EndLon = 70 + 1 * (3 - 1) = 72.
        assertEquals(72, dest.getEndLon(), 0);
        assertEquals(6, dest.getGridNum());
        assertEquals(0, dest.getDataDimNum());
        NetGridSet other = new NetGridSet();
        // assignHeadTo copies in the other direction, from src into its argument.
        src.assignHeadTo(other);
        assertEquals(3, other.getLonNum());

        // Splitting on ';' gives two symbols, A and B; the second has lat 31.5.
        src.setSymbol("A,70.5,30;B,71,31.5");
        List<D14Symbol> symbols = src.getD14Symbols();
        assertEquals(2, symbols.size());
        assertEquals("B", symbols.get(1).code);
        assertEquals(31.5f, symbols.get(1).lat, 0);
        // A null symbol string gives an empty list.
        src.setSymbol(null);
        assertTrue(src.getD14Symbols().isEmpty());
    }
}
