package com.hw.weather.nwp.data.micaps.Impl;

/**
 * The header of a MICAPS grid, as NetGridInfo.assignHead reads it from another grid.
 */
public interface NetGridInfoImpl
{
    int getDataType();
    String getDescription();
    int getYear();
    int getMonth();
    int getDay();
    int getHour();
    String getElementCode();
    String getUnits();
    String getForecastMode();
    int getForecastHour();
    float getLevel();
    float getLonStep();
    float getLatStep();
    float getStartLon();
    float getStartLat();
    int getLonNum();
    int getLatNum();
    float getInterval();
    float getStartValue();
    float getEndValue();
    float getSmooth();
    float getBold();
    float getNullVal();
}
