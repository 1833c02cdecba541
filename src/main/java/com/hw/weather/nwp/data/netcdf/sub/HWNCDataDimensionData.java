/*
 * Reads and writes one dimension record as a padded name followed by its length, in the same order
 * on both sides, using the text helpers of HWNCDataAttriData.
 */
package com.hw.weather.nwp.data.netcdf.sub;

import com.hw.commons.lang.io.StreamReader;
import com.hw.commons.lang.io.StreamWriter;

/**
 * A NetCDF classic dimension: its name and length.
 */
public class HWNCDataDimensionData {
    public String name;
    public int size;

    public void loadDataFromBinStream(StreamReader sr){
        this.name = HWNCDataAttriData.readText(sr);
        this.size = sr.readUInt();
    }

    public void writeDataToBinStream(StreamWriter sw){
        HWNCDataAttriData.writeText(sw, this.name);
        sw.writeUInt(this.size);
    }

    public String dataToDesc(){
        return "name:" + this.name + " size:" + this.size + " ";
    }
}
