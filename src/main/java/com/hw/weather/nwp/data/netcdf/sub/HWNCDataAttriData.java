/*
 * Reads and writes one attribute record through StreamReader and StreamWriter: a padded name, the
 * nc_type, then either a float count followed by the floats (type 5) or a padded text. The
 * dimension and variable records of this package reuse readText and writeText for their names.
 * Float values pass through the comma-separated value string, so a write parses whatever a read or
 * a caller left there.
 */
package com.hw.weather.nwp.data.netcdf.sub;

import com.hw.commons.lang.io.StreamReader;
import com.hw.commons.lang.io.StreamWriter;

import java.nio.charset.StandardCharsets;

/**
 * A NetCDF classic attribute: name, nc_type, element count and values padded to 4. Text (2) keeps
 * its bytes; float (5) keeps its numbers in value as comma-separated text.
 */
public class HWNCDataAttriData {
    public String name;
    public String value;
    public int dataType = 2;

    public HWNCDataAttriData(){
    }
    public HWNCDataAttriData(String name, String value){
        this(name, value, 2);
    }
    public HWNCDataAttriData(String name, String value, int dataType){
        this.name = name;
        this.value = value;
        this.dataType = dataType;
    }

    // 名称与文本：字节数、字节、补零到4的倍数
    static String readText(StreamReader sr){
        int n = sr.readUInt();
        String text = sr.readByteStr(n);
        // Skips the padding up to the next multiple of 4: n = 5 skips 3 bytes, while n = 8 skips
        // (4 - 0) % 4 = 0.
        sr.readByteStr((4 - n % 4) % 4);
        return text;
    }
    static void writeText(StreamWriter sw, String text){
        // The count and the padding come from the UTF-8 byte length, not the char count.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        sw.writeUInt(bytes.length);
        sw.writeByteArray(bytes);
        sw.writeByteArray(new byte[(4 - bytes.length % 4) % 4]);
    }

    public void loadDataFromBinStream(StreamReader sr){
        this.name = readText(sr);
        this.dataType = sr.readUInt();
        if (this.dataType == 5) {
            StringBuilder values = new StringBuilder();
            // The count read first is the number of floats, not bytes.
            for (float f : sr.readFloatArray(sr.readUInt())) {
                // Each float is kept as Float.toString text, e.g. 9999.0, and writeDataToBinStream
                // parses it back.
                values.append(values.length() > 0 ? "," : "").append(f);
            }
            this.value = values.toString();
        } else {
            // Every dataType other than 5 takes the text path, both here and on write.
            this.value = readText(sr);
        }
    }

    public void writeDataToBinStream(StreamWriter sw){
        writeText(sw, this.name);
        sw.writeUInt(this.dataType);
        if (this.dataType == 5) {
            // value must hold at least one number: an empty string splits to [""], and
            // Float.parseFloat then throws NumberFormatException.
            String[] parts = this.value.split(",");
            float[] values = new float[parts.length];
            for (int i = 0; i < parts.length; i++) {
                values[i] = Float.parseFloat(parts[i].trim());
            }
            sw.writeUInt(values.length);
            sw.writeFloatArray(values);
        } else {
            writeText(sw, this.value);
        }
    }

    public String dataToDesc(){
        return "name:" + this.name + " type:" + this.dataType + " value:" + this.value + " ";
    }
}
