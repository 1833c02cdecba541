package com.hw.weather.nwp.data.micaps.sub;

import java.util.ArrayList;
import java.util.List;

/**
 * A D14 symbol mounted on a grid. The symbol string holds items split by ';', each "code,lon,lat";
 * null or blank gives an empty list.
 */
public class D14Symbol
{
    public String code;
    public float lon;
    public float lat;

    public static List<D14Symbol> CreateSymbolLstFromSymbolStr(String symbolStr){
        List<D14Symbol> symbols = new ArrayList<D14Symbol>();
        if (symbolStr == null || symbolStr.trim().isEmpty())
            return symbols;
        for (String item : symbolStr.split(";")) {
            String[] parts = item.split(",");
            D14Symbol symbol = new D14Symbol();
            symbol.code = parts[0].trim();
            symbol.lon = Float.parseFloat(parts[1].trim());
            symbol.lat = Float.parseFloat(parts[2].trim());
            symbols.add(symbol);
        }
        return symbols;
    }
}
