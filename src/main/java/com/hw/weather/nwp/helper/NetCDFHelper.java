/*
 * Converts NetGridSet grids to HWNCData and reads NetCDF bytes back into grids. On write, head
 * builds the ordered header map, create adds it as global attributes together with the coordinate
 * dimensions, and addGrid adds one variable for each layer, or one for a stack of levels. On read,
 * the header is rebuilt from NetCDFReader's group attributes, and each variable's flat values are
 * sliced into one layer for each level. Starts and counts come back from the lat and lon
 * variables, since the header holds only the steps.
 */
package com.hw.weather.nwp.helper;

import com.hw.commons.lang.utils.Convert;
import com.hw.weather.nwp.data.micaps.MicapsInfo;
import com.hw.weather.nwp.data.micaps.NetGridSet;
import com.hw.weather.nwp.data.netcdf.HWNCData;
import com.hw.weather.nwp.data.netcdf.NCReaderData;
import com.hw.weather.nwp.data.netcdf.NetCDFReader;
import com.hw.weather.nwp.data.netcdf.sub.HWNCDataAttriData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * MICAPS grids to NetCDF (HWNCData) and back. The header travels as global text attributes, the
 * lat and lon (and level) coordinates as variables, and each layer as a float variable named by the
 * element code (for data type 11, "uv" in it replaced by "u" and by "v") with units and a float
 * missing_value.
 */
public class NetCDFHelper {

    /**
     * The names are paired with the values in head by position, so both lists must keep the same
     * order. NullVal, starts and counts are left out: they travel as the missing_value attribute
     * and the coordinate variables.
     */
    private static final String[] HEAD = {"DataType", "ElementCode", "Description", "Units", "ForecastMode",
            "Year", "Month", "Day", "Hour", "ForecastHour", "Level", "LonStep", "LatStep",
            "Interval", "StartValue", "EndValue", "Smooth", "Bold"};

    private static Map<String, String> head(NetGridSet g) {
        Object[] values = {g.getDataType(), g.getElementCode(), g.getDescription(), g.getUnits(), g.getForecastMode(),
                g.getYear(), g.getMonth(), g.getDay(), g.getHour(), g.getForecastHour(), g.getLevel(), g.getLonStep(), g.getLatStep(),
                g.getInterval(), g.getStartValue(), g.getEndValue(), g.getSmooth(), g.getBold()};
        Map<String, String> head = new LinkedHashMap<String, String>();
        for (int i = 0; i < HEAD.length; i++) {
            // String.valueOf gives Java's text for each value: a float Level 850 becomes "850.0"
            // and an int DataType 11 becomes "11". num parses them back.
            head.put(HEAD[i], String.valueOf(values[i]));
        }
        return head;
    }

    // 全局属性，维 level（levels 非空时）、lat、lon 及其坐标变量
    private static HWNCData create(NetGridSet g, Map<String, String> head, float[] levels) {
        HWNCData hwncData = new HWNCData();
        hwncData.initData();
        hwncData.addAttriData(head);
        // dim numbers the dimensions in the order they are added: level 0, lat 1, lon 2 when there
        // are levels, otherwise lat 0 and lon 1. The dims arrays given to addGrid, {0, 1} or {0,
        // 1, 2}, depend on this order.
        int dim = 0;
        if (levels != null)
            hwncData.addDimData("level", levels, new int[]{dim++}, Collections.<String, String>emptyMap());
        hwncData.addDimData("lat", g.getLatNum(), g.getStartLat(), g.getLatStep(), new int[]{dim++},
                Collections.singletonMap("units", "degrees_north"));
        hwncData.addDimData("lon", g.getLonNum(), g.getStartLon(), g.getLonStep(), new int[]{dim},
                Collections.singletonMap("units", "degrees_east"));
        return hwncData;
    }

    private static void addGrid(HWNCData hwncData, String name, int[] dims, float[] data, String units, float nullVal) {
        ArrayList<HWNCDataAttriData> atts = new ArrayList<HWNCDataAttriData>();
        atts.add(new HWNCDataAttriData("units", units));
        // missing_value is stored as type 5, a float. ByteArrayDataToGrids reads it back through
        // getMissing_value into the grid's null value.
        atts.add(new HWNCDataAttriData("missing_value", String.valueOf(nullVal), 5));
        // The size passed is the float count, data.length.
        hwncData.addVarData(name, data.length, dims, atts, data);
    }

    public static HWNCData MicapsToNetCDF2(NetGridSet g) {
        HWNCData hwncData = create(g, head(g), null);
        String code = g.getElementCode();
        // The u and v names come from replacing every "uv" in the code: "uv10" gives "u10" and
        // "v10". A code without "uv" gives two variables with the same name. Layers 0 and 1 must
        // both exist.
        if (g.getDataType() == 11) {
            addGrid(hwncData, code.replaceAll("uv", "u"), new int[]{0, 1}, g.getGridData(0), g.getUnits(), g.getNullVal());
            addGrid(hwncData, code.replaceAll("uv", "v"), new int[]{0, 1}, g.getGridData(1), g.getUnits(), g.getNullVal());
        } else {
            addGrid(hwncData, code, new int[]{0, 1}, g.getGridData(0), g.getUnits(), g.getNullVal());
        }
        return hwncData;
    }

    /**
     * The cast is unchecked, so a MicapsInfo that is not a NetGridSet throws ClassCastException.
     */
    public static HWNCData MicapsToNetCDF3(MicapsInfo diam) {
        return MicapsToNetCDF2((NetGridSet) diam);
    }

    /**
     * One variable over (level, lat, lon) holding layer 0 of each grid in list order; dataLevels
     * holds one comma-separated level a grid. The header is the first grid's.
     */
    public static HWNCData MicapsToNetCDF_Ocean(List<NetGridSet> grids, String elementCode, String units,
                                                String forecastMode, String dataLevels) {
        // grids must not be empty, since get(0) throws on an empty list. The first grid's cell
        // count n is used for every copy, so all grids must share its geometry.
        NetGridSet first = grids.get(0);
        Map<String, String> head = head(first);
        // The type is forced to 4 whatever the first grid holds, because only layer 0 of each grid
        // is stacked.
        head.put("DataType", "4");
        head.put("ElementCode", elementCode);
        head.put("Units", units);
        head.put("ForecastMode", forecastMode);
        // One level for each grid: "1000,850" with two grids gives the levels {1000, 850}.
        String[] parts = dataLevels.split(",");
        float[] levels = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            levels[i] = Convert.toFloat(parts[i]);
        }
        HWNCData hwncData = create(first, head, levels);
        int n = first.getGridNum();
        float[] data = new float[grids.size() * n];
        for (int i = 0; i < grids.size(); i++) {
            // Grid i fills the block that starts at i * n, so level i of the (level, lat, lon)
            // variable is grid i. With 6-cell grids, the second grid lands at indices 6..11.
            System.arraycopy(grids.get(i).getGridData(0), 0, data, i * n, n);
        }
        addGrid(hwncData, elementCode, new int[]{0, 1, 2}, data, units, first.getNullVal());
        return hwncData;
    }

    private static float num(NetCDFReader reader, String name) {
        String value = reader.readGroupAttr(name);
        // An empty attribute value gives 0 without being parsed.
        return value.isEmpty() ? 0 : Convert.toFloat(value);
    }

    private static float[] values(NCReaderData data) {
        // The variable must be stored as float: copyTo1DJavaArray returns an array of the
        // variable's own element type, and the cast fails for any other type.
        return (float[]) data.getArrayData().copyTo1DJavaArray();
    }

    /**
     * A grid for each level (one when there is no level dimension); data type 11 has u and v as its
     * two layers. Bytes that are no such NetCDF give an empty list.
     */
    public static List<NetGridSet> ByteArrayDataToGrids(byte[] data) {
        List<NetGridSet> grids = new ArrayList<NetGridSet>();
        NetCDFReader reader = new NetCDFReader();
        if (data == null || !reader.loadInMemory(data))
            return grids;
        // The type decides whether a v variable is looked up. Only an absent u ends the read
        // early, with the empty list.
        boolean uv = "11".equals(reader.getType());
        String code = reader.readGroupAttr("ElementCode");
        NCReaderData u = reader.findNcGridData(uv ? code.replaceAll("uv", "u") : code);
        NCReaderData v = uv ? reader.findNcGridData(code.replaceAll("uv", "v")) : null;
        NCReaderData level = reader.findNcGridData("level");
        if (u == null)
            return grids;
        float[] lat = values(reader.findNcGridData("lat"));
        float[] lon = values(reader.findNcGridData("lon"));
        // Without a level variable there is one grid, whose Level comes from the header attribute.
        // With one, each level value makes a grid and replaces the header Level.
        float[] levels = level == null ? new float[]{num(reader, "Level")} : values(level);
        // n is one layer's cell count, so level i of u and v is the slice from i * n to (i + 1) *
        // n. With 3 lat and 4 lon values, level 1 is cells 12..23.
        int n = lat.length * lon.length;
        for (int i = 0; i < levels.length; i++) {
            NetGridSet g = new NetGridSet();
            g.setDataType(uv ? 11 : 4);
            g.setElementCode(code);
            g.setDescription(reader.readGroupAttr("Description"));
            g.setUnits(reader.readGroupAttr("Units"));
            g.setForecastMode(reader.readGroupAttr("ForecastMode"));
            g.setYear((int) num(reader, "Year"));
            g.setMonth((int) num(reader, "Month"));
            g.setDay((int) num(reader, "Day"));
            g.setHour((int) num(reader, "Hour"));
            g.setForecastHour((int) num(reader, "ForecastHour"));
            g.setLevel(levels[i]);
            g.setLonStep(num(reader, "LonStep"));
            g.setLatStep(num(reader, "LatStep"));
            // Start and counts come from the coordinate values, so the grid's extent follows the
            // lat and lon variables, while the steps come from the header.
            g.setStartLon(lon[0]);
            g.setStartLat(lat[0]);
            g.setLonNum(lon.length);
            g.setLatNum(lat.length);
            g.setInterval(num(reader, "Interval"));
            g.setStartValue(num(reader, "StartValue"));
            g.setEndValue(num(reader, "EndValue"));
            g.setSmooth(num(reader, "Smooth"));
            g.setBold(num(reader, "Bold"));
            // Only u's missing_value is read, and it applies to both layers. Without it, the
            // default null value stays.
            if (u.getMissing_value() != null)
                g.setNullVal(u.getMissing_value());
            // values(u) is copied afresh for each level. copyOfRange pads with zeros if the flat
            // array is shorter than (i + 1) * n.
            g.AddGridData(Arrays.copyOfRange(values(u), i * n, (i + 1) * n));
            if (v != null)
                g.AddGridData(Arrays.copyOfRange(values(v), i * n, (i + 1) * n));
            grids.add(g);
        }
        return grids;
    }
}
