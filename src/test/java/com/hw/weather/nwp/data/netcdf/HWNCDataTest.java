/*
 * Builds a small wind grid with HWNCData and checks that writing it and reading it back keeps it
 * intact. The grid has two latitudes, three longitudes and the u10 and v10 fields. windData is the
 * shared fixture and U and V are the expected field values. The tests write the grid to a file and
 * to bytes, reload it through HWNCData and through NetCDFReader, and check the structure
 * NetCDFReader prints. Every test writes only into its own TemporaryFolder.
 */
package com.hw.weather.nwp.data.netcdf;

import com.hw.weather.nwp.data.netcdf.sub.HWNCDataAttriData;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.*;

public class HWNCDataTest {
    /**
     * Each test gets a fresh folder that is removed afterwards, so both tests can create "wind.nc"
     * without clashing.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Six values fill the 2 × 3 (lat, lon) grid.
     */
    static final float[] U = {1, 2, 3, 4, 5, 6};
    /**
     * The last value equals the missing_value attribute set in windData, so the round trip must
     * keep 9999 as plain data.
     */
    static final float[] V = {-1, -2, -3, -4, -5, 9999};

    /** A wind file: lat 30, 30.5; lon 70, 71, 72; u10 and v10 over (lat, lon). */
    static HWNCData windData() {
        HWNCData nc = new HWNCData();
        nc.initData();
        nc.addAttriData(Collections.singletonMap("DataType", "11"));
        nc.addAttriData("ElementCode", "uv10");
        // The value is expected back as "1.5,2.0", so "2" returns reformatted as a number.
        nc.addAttriData("scale", "1.5,2", 5);
        // A start of 30 and a step of 0.5 over 2 points give latitudes 30 and 30.5, which the
        // netCDF-Java test checks.
        nc.addDimData("lat", 2, 30, 0.5f, new int[]{0}, Collections.singletonMap("units", "degrees_north"));
        // Longitude gets explicit values and no attributes; the reader later reports its default
        // missing value for it.
        nc.addDimData("lon", new float[]{70, 71, 72}, new int[]{1}, Collections.<String, String>emptyMap());
        for (String name : new String[]{"u10", "v10"}) {
            ArrayList<HWNCDataAttriData> atts = new ArrayList<HWNCDataAttriData>();
            atts.add(new HWNCDataAttriData("units", "m/s"));
            atts.add(new HWNCDataAttriData("missing_value", "9999", 5));
            // Dimension ids {0, 1} put lat before lon, which the printed text checks as
            // "dimensions=lat lon".
            nc.addVarData(name, 6, new int[]{0, 1}, atts, name.equals("u10") ? U : V);
        }
        return nc;
    }

    /** Whether this process still holds the file open, from /proc/self/fd. */
    static boolean isOpen(File file) throws Exception {
        // Each /proc/self/fd entry is a symlink to something the process has open, so this only
        // works on Linux. The loop returns true on the first entry whose target equals the file's
        // absolute path.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds)
                if (Files.isSymbolicLink(fd) && file.toPath().toAbsolutePath().equals(Files.readSymbolicLink(fd)))
                    return true;
        }
        return false;
    }

    @Test
    public void buildWriteAndReadBack() throws Exception {
        HWNCData nc = windData();
        File file = tmp.newFile("wind.nc");
        nc.dataToFile(file.getPath());
        byte[] bytes = nc.toBytes();
        // The file, toBytes and dataToBytes must all be byte-identical.
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        assertArrayEquals(bytes, nc.dataToBytes());

        HWNCData fromFile = new HWNCData();
        fromFile.setDataFilePath(file.getPath());
        fromFile.LoadData();
        // Loading from a path must leave no handle on the file.
        assertFalse(isOpen(file));
        HWNCData fromBytes = new HWNCData();
        fromBytes.setDataByteData(bytes);
        fromBytes.LoadData();
        // The same checks run for both load paths.
        for (HWNCData back : new HWNCData[]{fromFile, fromBytes}) {
            // The test expects the classic NetCDF header, with magic "CDF" and version 1.
            assertEquals("CDF", back.dataType);
            assertEquals(1, back.version);
            assertEquals("lon", back.dimDataArray.get(1).name);
            assertEquals(3, back.dimDataArray.get(1).size);
            assertEquals("1.5,2.0", back.getAttValueByName("scale"));
            assertEquals("m/s", back.getVarDataByName("v10").attriDataArray.get(0).value);
            // Size is in bytes: 6 floats × 4 bytes = 24.
            assertEquals(24, back.getVarDataByName("u10").size);
            assertArrayEquals(new int[]{0, 1}, back.getVarDataByName("v10").dimensionsIds);
            // Only u10 and v10 land in gridDataLst, in the order they were added; the lat and lon
            // coordinates do not.
            assertEquals(2, back.gridDataLst.size());
            assertArrayEquals(U, back.gridDataLst.get(0), 0);
            assertArrayEquals(V, back.gridDataLst.get(1), 0);
        }
        assertTrue(fromBytes.dataToDesc().contains("name:lat size:2"));
        assertTrue(fromBytes.dataToDesc().contains("name:scale type:5 value:1.5,2.0"));
        assertTrue(fromBytes.dataToDesc().contains("name:v10 type:5 size:24"));

        // Index 0 is DataType and index 1 is ElementCode, the order the attributes were added in
        // windData.
        nc.attriDataArray.get(0).value = "4";
        nc.attriDataArray.get(1).value = "t2m";
        HWNCData scalar = new HWNCData();
        scalar.setDataByteData(nc.toBytes());
        scalar.LoadData();
        // With DataType changed from "11" to "4", the reloaded object is expected to hold exactly
        // one grid entry, and that entry is null.
        assertEquals(Collections.singletonList((float[]) null), scalar.gridDataLst);
    }

    @Test
    public void netcdfJavaReadsWhatHWNCDataWrites() throws Exception {
        HWNCData nc = windData();
        File file = tmp.newFile("wind.nc");
        nc.dataToFile(file.getPath());

        NetCDFReader memory = new NetCDFReader();
        // getType returns the global DataType attribute, "11".
        assertTrue(memory.loadInMemory(nc.toBytes()));
        assertEquals("11", memory.getType());
        assertEquals("uv10", memory.readGroupAttr("ElementCode"));
        NCReaderData v = memory.findNcGridData("v10");
        assertEquals("m/s", v.getUnits());
        assertEquals(9999f, v.getMissing_value(), 0);
        assertEquals("lat", v.getDimensions().get(0).getShortName());
        assertArrayEquals(V, (float[]) v.getArrayData().copyTo1DJavaArray(), 0);
        // The lat coordinate values come back as the generated 30 and 30.5.
        assertArrayEquals(new float[]{30, 30.5f}, (float[]) memory.findNcGridData("lat").getArrayData().copyTo1DJavaArray(), 0);

        NetCDFReader fromFile = new NetCDFReader();
        assertTrue(fromFile.loadFile(file.getPath()));
        assertArrayEquals(U, (float[]) fromFile.findNcGridData("u10").getArrayData().copyTo1DJavaArray(), 0);
        NetCDFReader one = new NetCDFReader();
        // GetNcGridData loads just the named variable, so lat is absent afterwards.
        assertTrue(one.GetNcGridData(file.getPath(), "u10"));
        assertNull(one.findNcGridData("lat"));
        assertEquals(9999f, one.findNcGridData("u10").getMissing_value(), 0);
        NetCDFReader list = new NetCDFReader();
        // lon has no missing_value attribute, so the reader reports its default of 9.999e+20.
        assertTrue(list.GetNcGridDataList(file.getPath(), Arrays.asList("v10", "lon")));
        assertEquals(9999f, list.findNcGridData("v10").getMissing_value(), 0);
        assertEquals(9.999e+20f, list.findNcGridData("lon").getMissing_value(), 0);

        // fill markers stored as double and short, as other writers often do
        File other = tmp.newFile("other.nc");
        // This file is written by netCDF-Java itself, with markers stored as a double (-999.0) and
        // a short (-1). The reader must convert both to float.
        NetcdfFileWriter w = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, other.getPath());
        w.addDimension(null, "x", 2);
        Variable a = w.addVariable(null, "a", DataType.FLOAT, "x");
        w.addVariableAttribute(a, new Attribute("missing_value", -999.0));
        Variable b = w.addVariable(null, "b", DataType.SHORT, "x");
        w.addVariableAttribute(b, new Attribute("_Fill_value", (short) -1));
        w.create();
        w.write(a, Array.factory(new float[]{1, 2}));
        w.close();
        NetCDFReader[] readers = {new NetCDFReader(), new NetCDFReader(), new NetCDFReader(), new NetCDFReader()};
        assertTrue(readers[0].loadFile(other.getPath()));
        assertTrue(readers[1].loadInMemory(Files.readAllBytes(other.toPath())));
        assertTrue(readers[2].GetNcGridData(other.getPath(), "a"));
        assertTrue(readers[3].GetNcGridDataList(other.getPath(), Arrays.asList("a", "b")));
        // All four load paths must turn the double -999.0 into the float -999.
        for (NetCDFReader r : readers)
            assertEquals(-999f, r.findNcGridData("a").getMissing_value(), 0);
        assertEquals(-1f, readers[3].findNcGridData("b").getMissing_value(), 0);

        // The path is never created, so each loader must return false instead of throwing.
        String missing = new File(tmp.getRoot(), "none.nc").getPath();
        assertFalse(new NetCDFReader().loadFile(missing));
        assertFalse(new NetCDFReader().GetNcGridData(missing, "u10"));
        assertFalse(new NetCDFReader().GetNcGridDataList(missing, Arrays.asList("u10")));
    }

    @Test
    public void readDimensionsAndVariablesPrintTheStructure() throws Exception {
        File file = tmp.newFile("wind.nc");
        windData().dataToFile(file.getPath());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // Output is captured as UTF-8 because the printed text contains a full-width colon.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            NetCDFReader reader = new NetCDFReader();
            NetcdfFile ncfile = NetcdfFile.open(file.getPath());
            reader.readDimensions(ncfile);
            // readDimensions takes an already open NetcdfFile, so the caller closes it;
            // readVariables opens the file from a path itself.
            ncfile.close();
            reader.readVariables(file.getPath());
        } finally {
            System.setOut(old);
        }
        String text = out.toString("UTF-8");
        assertTrue(text, text.contains(",length=3,fullName=lon"));
        // The four variables are lat, lon, u10 and v10.
        assertTrue(text, text.contains("Variable：4"));
        assertTrue(text, text.contains(",fullName=u10,dataType=float,dimensions=lat lon,units=m/s"));
    }
}
