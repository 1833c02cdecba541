package com.hw.weather.nwp.data.micaps;

/**
 * What MICAPS products share: the diamond data type (4: a scalar grid; 11: a vector grid, whose two
 * layers are u and v), description, time, element code, units and forecast mode, and the Redis key
 * the object was read from or is to be written to.
 */
public abstract class MicapsInfo
{
    private int DataType = 4;
    public int getDataType(){return this.DataType;}
    public void setDataType(int value){this.DataType = value;}

    private String Description = "";
    public String getDescription(){return this.Description;}
    public void setDescription(String value){this.Description = value;}

    private int Year;
    public int getYear(){return this.Year;}
    public void setYear(int value){this.Year = value;}

    private int Month;
    public int getMonth(){return this.Month;}
    public void setMonth(int value){this.Month = value;}

    private int Day;
    public int getDay(){return this.Day;}
    public void setDay(int value){this.Day = value;}

    private int Hour;
    public int getHour(){return this.Hour;}
    public void setHour(int value){this.Hour = value;}

    private String ElementCode;
    public String getElementCode(){return this.ElementCode;}
    public void setElementCode(String value){this.ElementCode = value;}

    private String Units = "";
    public String getUnits(){return this.Units;}
    public void setUnits(String value){this.Units = value;}

    private String ForecastMode = "";
    public String getForecastMode(){return this.ForecastMode;}
    public void setForecastMode(String value){this.ForecastMode = value;}

    private String curKey;
    public void _upKey(String key){this.curKey = key;}
    public String _getCurKey(){return this.curKey;}
}
