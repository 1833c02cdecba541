/*
 * Reads and writes one variable record: padded name, the dimension-id count and ids, the
 * attribute-list tag and count with each attribute, then nc_type, vsize and begin. On write, begin
 * comes in as a parameter rather than from the stored offset, so the caller that lays out the data
 * decides where the values start. getDataSize lets that caller size a record first, by writing it
 * into a separate stream.
 */
package com.hw.weather.nwp.data.netcdf.sub;

import com.hw.commons.lang.io.StreamReader;
import com.hw.commons.lang.io.StreamWriter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A NetCDF classic variable: name, dimension ids, attribute list (tag 12 and the count, or 0 and 0
 * when it has none), nc_type, vsize (size, in bytes) and begin (offset, where its values start).
 */
public class HWNCDataVarData {
    public String name;
    public int type;
    public int size;
    public int[] dimensionsIds;
    public int attList;
    public ArrayList<HWNCDataAttriData> attriDataArray;
    public int offset;

    public void loadDataFromBinStream(StreamReader sr){
        this.name = HWNCDataAttriData.readText(sr);
        this.dimensionsIds = new int[sr.readUInt()];
        for (int i = 0; i < this.dimensionsIds.length; i++) {
            this.dimensionsIds[i] = sr.readUInt();
        }
        // The tag is kept as read and written back unchanged. The count after it only sizes the
        // list on load; on write, the list's current size is written.
        this.attList = sr.readUInt();
        int attributeSize = sr.readUInt();
        this.attriDataArray = new ArrayList<HWNCDataAttriData>();
        for (int i = 0; i < attributeSize; i++) {
            HWNCDataAttriData attriData = new HWNCDataAttriData();
            attriData.loadDataFromBinStream(sr);
            this.attriDataArray.add(attriData);
        }
        this.type = sr.readUInt();
        this.size = sr.readUInt();
        this.offset = sr.readUInt();
    }

    /**
     * The byte count of the record that writeDataToBinStream writes, counted by writing it aside.
     */
    public int getDataSize(StreamWriter sw){
        // Writes the record with begin 0 into a new writer that copies only sw's isClan flag, then
        // returns that writer's bufferSize. Nothing is written to sw itself.
        StreamWriter counter = new StreamWriter(new ByteArrayOutputStream());
        counter.isClan = sw.isClan;
        writeDataToBinStream(counter, 0);
        return counter.bufferSize;
    }

    public void writeDataToBinStream(StreamWriter sw, int begin){
        HWNCDataAttriData.writeText(sw, this.name);
        sw.writeUInt(this.dimensionsIds.length);
        for (int id : this.dimensionsIds) {
            sw.writeUInt(id);
        }
        sw.writeUInt(this.attList);
        sw.writeUInt(this.attriDataArray.size());
        for (HWNCDataAttriData attriData : this.attriDataArray) {
            attriData.writeDataToBinStream(sw);
        }
        sw.writeUInt(this.type);
        sw.writeUInt(this.size);
        // The begin argument goes out, not this.offset, so a record that is loaded and written
        // again points to wherever the caller now places the data.
        sw.writeUInt(begin);
    }

    /**
     * The description shows the stored offset, the value that was read, not a begin passed to a
     * later write.
     */
    public String dataToDesc(){
        StringBuilder desc = new StringBuilder();
        desc.append("name:").append(this.name).append(" type:").append(this.type)
                .append(" size:").append(this.size).append(" offset:").append(this.offset)
                .append(" dims:").append(Arrays.toString(this.dimensionsIds)).append(" atts:{");
        for (HWNCDataAttriData attriData : this.attriDataArray) {
            desc.append(attriData.dataToDesc());
        }
        return desc.append("} ").toString();
    }
}
