/*
 * Adds the grid geometry and the contour settings to the shared MICAPS header, and maps lon, lat,
 * column and row to the index of a cell in a flat layer. getDx and getDy round a coordinate to its
 * nearest column or row. getCoordIndex turns that column and row into the row-major index, so
 * callers go from coordinate to column and row to index. assignHead copies a whole header between
 * any two NetGridInfoImpl objects, so one grid's geometry can be laid over another before its
 * layers are filled.
 */
package com.hw.weather.nwp.data.micaps;

import com.hw.weather.nwp.data.micaps.Impl.NetGridInfoImpl;

/**
 * The grid header of MICAPS diamond 4 and 11 text. Cells run along a row of getLonNum() columns,
 * rows one after another; the end lon and lat follow from start, step and count.
 */
public abstract class NetGridInfo extends MicapsInfo implements NetGridInfoImpl
{
    private int ForecastHour;
    public int getForecastHour(){return this.ForecastHour;}
    public void setForecastHour(int value){this.ForecastHour = value;}

    private float Level;
    public float getLevel(){return this.Level;}
    public void setLevel(float value){this.Level = value;}

    private float LonStep;
    public float getLonStep(){return this.LonStep;}
    public void setLonStep(float value){this.LonStep = value;}

    private float LatStep;
    public float getLatStep(){return this.LatStep;}
    public void setLatStep(float value){this.LatStep = value;}

    private float StartLon;
    public float getStartLon(){return this.StartLon;}
    public void setStartLon(float value){this.StartLon = value;}

    private float StartLat;
    public float getStartLat(){return this.StartLat;}
    public void setStartLat(float value){this.StartLat = value;}

    /**
     * The end counts cells, not steps: with StartLon 70, LonStep 1 and LonNum 3 the end is 70 + 1
     * * 2 = 72. A negative step gives an end below the start, as with LatStep -0.5.
     */
    public float getEndLon(){return this.StartLon + this.LonStep * (this.LonNum - 1);}
    public float getEndLat(){return this.StartLat + this.LatStep * (this.LatNum - 1);}

    private int LonNum;
    public int getLonNum(){return this.LonNum;}
    public void setLonNum(int value){this.LonNum = value;}

    private int LatNum;
    public int getLatNum(){return this.LatNum;}
    public void setLatNum(int value){this.LatNum = value;}

    //等值线间隔、起始值、终止值、平滑系数、加粗线值（diamond 4）
    private float Interval;
    public float getInterval(){return this.Interval;}
    public void setInterval(float value){this.Interval = value;}

    private float StartValue;
    public float getStartValue(){return this.StartValue;}
    public void setStartValue(float value){this.StartValue = value;}

    private float EndValue;
    public float getEndValue(){return this.EndValue;}
    public void setEndValue(float value){this.EndValue = value;}

    private float Smooth;
    public float getSmooth(){return this.Smooth;}
    public void setSmooth(float value){this.Smooth = value;}

    private float Bold;
    public float getBold(){return this.Bold;}
    public void setBold(float value){this.Bold = value;}

    //缺测值
    private float NullVal = 9999;
    /**
     * The value stays 9999 until it is set. NetCDFHelper.ByteArrayDataToGrids replaces it with the
     * u variable's missing_value when there is one.
     */
    public float getNullVal(){return this.NullVal;}
    public void setNullVal(float value){this.NullVal = value;}

    /**
     * The cell count of one layer: 3 columns by 2 rows gives 6.
     */
    public int getGridNum(){return this.LonNum * this.LatNum;}

    /**
     * y * lonNum + x, or -1 outside the grid.
     */
    public int getCoordIndex(int x, int y){
        // Each axis is checked on its own. With LonNum 3 and LatNum 2, x = 3 is outside even
        // though 0 * 3 + 3 would still fit in a 6-cell array.
        if (x < 0 || y < 0 || x >= this.LonNum || y >= this.LatNum)
            return -1;
        // The index is row-major: with LonNum 3, column 1 of row 1 is 1 * 3 + 1 = 4.
        return y * this.LonNum + x;
    }
    /**
     * Rounds to the nearest column with no bounds check, so results outside 0..LonNum-1 are left
     * for getCoordIndex to reject. With StartLon 70 and LonStep 1, lon 71.6 gives round(1.6) = 2.
     * In getDy a negative step is handled by the division: StartLat 40 and LatStep -0.5 map lat
     * 39.5 to round(1.0) = 1.
     */
    public int getDx(float lon){return Math.round((lon - this.StartLon) / this.LonStep);}
    public int getDy(float lat){return Math.round((lat - this.StartLat) / this.LatStep);}
    // 0.05° 格点：从起点起算的最近列、行
    public int lonToGridLon005(float lon){return Math.round((lon - this.StartLon) / 0.05f);}
    /**
     * The divisor stays 0.05 whatever LatStep is, so this matches getDy only when LatStep is 0.05.
     * On a 1° grid starting at 30, lat 30.05 gives row 1 here but row 0 from getDy.
     */
    public int latToGridLat005(float lat){return Math.round((lat - this.StartLat) / 0.05f);}

    /**
     * Copies every header value of src, not its layers.
     */
    public void assignHead(NetGridInfoImpl src)
    {
        // The values go through the setters one by one, so dest also takes src's DataType and
        // NullVal. The Redis key kept by MicapsInfo is not copied, and any layers dest already
        // holds are left as they are.
        setDataType(src.getDataType());
        setDescription(src.getDescription());
        setYear(src.getYear());
        setMonth(src.getMonth());
        setDay(src.getDay());
        setHour(src.getHour());
        setElementCode(src.getElementCode());
        setUnits(src.getUnits());
        setForecastMode(src.getForecastMode());
        setForecastHour(src.getForecastHour());
        setLevel(src.getLevel());
        setLonStep(src.getLonStep());
        setLatStep(src.getLatStep());
        setStartLon(src.getStartLon());
        setStartLat(src.getStartLat());
        setLonNum(src.getLonNum());
        setLatNum(src.getLatNum());
        setInterval(src.getInterval());
        setStartValue(src.getStartValue());
        setEndValue(src.getEndValue());
        setSmooth(src.getSmooth());
        setBold(src.getBold());
        setNullVal(src.getNullVal());
    }
}
