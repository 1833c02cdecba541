/*
 * Models a NetCDF classic-format file in memory: magic, version, record count, tagged lists of
 * dimensions, global attributes and variables, then raw float data. To build one, call initData,
 * add dimensions with addDimData (each also creates a coordinate variable and its values), add
 * attributes and data variables, then serialize with toBytes or dataToFile. To read one, set a
 * file path or byte array and call LoadData. LoadData parses the header, then reopens the source
 * once per needed variable to pull its floats at the stored offset. Coordinate values live in
 * dimGridDataLst and field values in gridDataLst, and the writer emits them in that order.
 */
package com.hw.weather.nwp.data.netcdf;

import com.hw.commons.lang.io.StreamBufferWriter;
import com.hw.commons.lang.io.StreamReader;
import com.hw.commons.lang.io.StreamWriter;
import com.hw.weather.nwp.data.netcdf.sub.HWNCDataAttriData;
import com.hw.weather.nwp.data.netcdf.sub.HWNCDataDimensionData;
import com.hw.weather.nwp.data.netcdf.sub.HWNCDataVarData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HWNCData {

    public HWNCData(){
    }
    //数据头
    public String dataType;
    public byte version; //文件版本号
    public int dimensionLen; //numrecs
    public int dimList; //维开始标识符为0x0A

    public ArrayList<HWNCDataDimensionData> dimDataArray; //维具体数据
    public int attList; //属性数组开始标识符为0x0C
    public ArrayList<HWNCDataAttriData> attriDataArray; //属性具体数据
    public int varList; //变量数组开始标识符为0x0B
    public ArrayList<HWNCDataVarData> varDataArray; //变量具体数据

    /**
     * One array per data variable, in the order added. After loading it holds u then v for data
     * type 11, otherwise the single element variable.
     */
    public List<float[]> gridDataLst; //网格化点位数值
    /**
     * After loading, index 0 holds lat and index 1 holds lon. An entry is null when that variable
     * could not be read.
     */
    private List<float[]> dimGridDataLst; //维坐标数值

    public void setDataFilePath(String filePath){
        this._filePath=filePath;
    }
    /**
     * When set, the byte array takes priority over the file path in reData.
     */
    public void setDataByteData(byte[] byteData){
        this._sourceByteData=byteData;
    }
    /**
     * Must run before any add method, because those methods append to the lists created here. Type
     * 5, used for variables below, is the NetCDF float type.
     */
    public void initData(){

        this.dataType = "CDF";
        this.version = 1;
        this.dimensionLen = 0;
        this.dimList = 10;
        this.dimGridDataLst=new ArrayList<float[]>();
        this.dimDataArray=new ArrayList<HWNCDataDimensionData>();
        this.varList = 11;
        this.varDataArray=new ArrayList<HWNCDataVarData>();
        this.attList = 12;
        this.attriDataArray=new ArrayList<HWNCDataAttriData>();
        this.gridDataLst =new ArrayList<float[]>();

    }

    /**
     * Coordinates are evenly spaced with value i = start + inc*i; start 70, inc 0.5, size 3 gives
     * 70, 70.5, 71. A variable with the dimension's name is also added, with one attribute per map
     * entry in the map's iteration order.
     */
    public void addDimData(String dN,int size, float start,float inc, int[] varDimIds,Map<String,String> attriMap){

        HWNCDataDimensionData dimData=new HWNCDataDimensionData();
        dimData.name=dN;
        dimData.size=size;
        this.dimDataArray.add(dimData);

        float[] gdata=new float[size];
        for(int i=0;i<gdata.length;i++)
        {
            gdata[i]=start+inc*i;
        }
        this.dimGridDataLst.add(gdata);

        ArrayList<HWNCDataAttriData> datas=new ArrayList<HWNCDataAttriData>();
        for(String k:attriMap.keySet()){
            datas.add(new HWNCDataAttriData(k, attriMap.get(k)));
        }
        this.addVarData(dN,size, varDimIds,datas);

    }
    /**
     * Same as the spaced form, but the coordinates come from the caller and the dimension size is
     * the array length.
     */
    public void addDimData(String dN, float[] gdata,  int[] varDimIds,Map<String,String> attriMap){

        HWNCDataDimensionData dimData=new HWNCDataDimensionData();
        dimData.name=dN;
        dimData.size=gdata.length;
        this.dimDataArray.add(dimData);

        this.dimGridDataLst.add(gdata);

        ArrayList<HWNCDataAttriData> datas=new ArrayList<HWNCDataAttriData>();
        for(String k:attriMap.keySet()){
            datas.add(new HWNCDataAttriData(k, attriMap.get(k)));
        }
        this.addVarData(dN,dimData.size, varDimIds,datas);

    }
    public void addAttriData(Map<String,String> attriMap){
        for(String k:attriMap.keySet()){
            this.addAttriData(k,attriMap.get(k));
        }
    }
    public void addAttriData(String propertyName,String propertyValue){
        this.attriDataArray.add(new HWNCDataAttriData(propertyName,propertyValue));
    }
    public void addAttriData(String propertyName,String propertyValue,int dataType){
        this.attriDataArray.add(new HWNCDataAttriData(propertyName,propertyValue,dataType));
    }

    /**
     * Size is stored in bytes, four per float, so 100 points give 400. No values are stored here;
     * coordinate variables keep their data in dimGridDataLst.
     */
    public void addVarData(String vn,int size,  int[] dIds,ArrayList<HWNCDataAttriData> attriDatas){
        HWNCDataVarData varData=new HWNCDataVarData();
        varData.name=vn;
        varData.type=5;//float
        varData.size=size*4;
        varData.dimensionsIds=dIds;
        if(attriDatas.size()>0)
            varData.attList=12;
        varData.attriDataArray=attriDatas;
        this.varDataArray.add(varData);
    }
    /**
     * size should equal gdata.length, since offsets use size*4 while the writer emits the whole
     * array. The writer lays out all dimension data before any grid data, while offsets follow
     * varDataArray order. So every addDimData call must come before these calls for the offsets to
     * match the bytes.
     */
    public void addVarData(String vn,int size,  int[] dIds,ArrayList<HWNCDataAttriData> attriDatas,float[] gdata){
        HWNCDataVarData varData=new HWNCDataVarData();
        varData.name=vn;
        varData.type=5;//float
        varData.size=size*4;
        varData.dimensionsIds=dIds;
        if(attriDatas.size()>0)
            varData.attList=12;
        varData.attriDataArray=attriDatas;
        this.varDataArray.add(varData);

        this.gridDataLst.add(gdata);
    }

    /// region 数据 反序列化
    public void LoadData(){
        // readGridData replaces the reader again for each variable. The finally block therefore
        // closes the reader opened last, and reData closes the earlier ones.
        this.reData();
        try {
            loadDataFromBinStream();
        } finally {
            sr.closeStream();
        }


    }
    private byte[] _sourceByteData=null;
    private String _filePath;
    private StreamReader sr;
    /**
     * Closes any previous reader, then opens a new one positioned at the start of the source.
     */
    private void reData(){
        if(sr!=null)
            sr.closeStream();
        if(_sourceByteData!=null)
            sr = new StreamReader(_sourceByteData);
        else
        sr = new StreamReader(this._filePath);
        sr.isClan = true;
    }
    /**
     * Reads the header in the same order the writers produce it, each list being a tag followed by
     * an element count. sr must already be open, which LoadData arranges.
     */
    public void loadDataFromBinStream() {
        //get magic
        this.dataType  = sr.readByteStr(3);
        //get version
        this.version =sr.readByte();
        //get numrecs
        this.dimensionLen =sr.readUInt();
        //get dim_list
        this.dimList=sr.readUInt();

        int dimensionSize=sr.readUInt();

        this.dimDataArray=new ArrayList<HWNCDataDimensionData>();
        for(int i=0;i<dimensionSize;i++) {
            HWNCDataDimensionData dimData=new HWNCDataDimensionData();
            dimData.loadDataFromBinStream(sr);
            this.dimDataArray.add(dimData);
        }
        //get gatt_list
        this.attList=sr.readUInt();

        int attributeSize=sr.readUInt();
        this.attriDataArray = new ArrayList<HWNCDataAttriData>();
        for(int i=0;i<attributeSize;i++){
            HWNCDataAttriData attriData=new HWNCDataAttriData();
            attriData.loadDataFromBinStream(sr);
            this.attriDataArray.add(attriData);

        }
        //get vars_list
        this.varList=sr.readUInt();
        int variableSize=sr.readUInt();

        this.varDataArray=new ArrayList<HWNCDataVarData>();
        for(int i=0;i<variableSize;i++){
            HWNCDataVarData varData=new HWNCDataVarData();
            varData.loadDataFromBinStream(sr);
            this.varDataArray.add(varData);
        }
        this.readGridData(sr);
    }

    /**
     * Returns the first attribute with that name. When none matches it returns the string
     * "undefined" rather than null, so callers can call equals on the result.
     */
    public String getAttValueByName(String name){
        for(int i=0;i<attriDataArray.size();i++){
            HWNCDataAttriData attriData=this.attriDataArray.get(i);
            if(attriData.name.equals(name)){
                return attriData.value;
            }
        }
        return "undefined";
    }
    /**
     * The first match wins; returns null when no variable has that name.
     */
    public HWNCDataVarData getVarDataByName(String name){
        for(int i=0;i<varDataArray.size();i++){
            HWNCDataVarData varData=this.varDataArray.get(i);
            if(varData.name.equals(name)){
                return varData;
            }
        }
        return null;
    }

    // 重新打开数据流并定位到变量数据的偏移处读取
    private float[] getVarGridDataByName(String name){
        // Returns null when the variable is missing, is not type 5, its byte range lies outside
        // the source, or the source cannot be reopened at the offset. The stream is reopened every call so skip starts from byte 0, and the reader
        // in sr is replaced.
        HWNCDataVarData v=getVarDataByName(name);
        if(v!=null&&v.type==5){
            // The sum is done in long, so a large offset plus size cannot wrap around int and pass
            // the check.
            if(v.offset<0||v.size<0||(long)v.offset+v.size>sourceLength()){
                return null;
            }
            try {
                this.reData();
                // A fresh stream starts at byte 0, so skipping by offset lands on the variable's
                // data.
                sr._stream().skip(v.offset);
            } catch (IOException e){
                e.printStackTrace();
                return null;
            }
            // size counts bytes, so size/4 floats are read; 1600 bytes give 400 values.
            return sr.readFloatArray(v.size/4);
        }
        return null;
    }

    /**
     * File.length returns 0 for a missing file, so any variable with a positive size then fails
     * the range check.
     */
    private long sourceLength(){
        if(_sourceByteData!=null)
            return _sourceByteData.length;
        return new File(this._filePath).length();
    }

    /**
     * 读取网格数据
     * @param sr
     */
    private void readGridData(StreamReader sr){

        // Both lists are replaced, so values from an earlier build or load are dropped.
        this.gridDataLst=new ArrayList<float[]>();
        this.dimGridDataLst=new ArrayList<float[]>();
        ////region 获取 lon 、lat

        String elemCode=getAttValueByName("ElementCode");
        //region lat dim
        this.dimGridDataLst.add(getVarGridDataByName("lat"));
        //endregion

        //region lon dim
        this.dimGridDataLst.add(getVarGridDataByName("lon"));
        //endregion

        if(getAttValueByName("DataType").equals("11")){
            // The u and v variable names come from the element code with "uv" replaced. For
            // example, a code "uv850" looks up "u850" and then "v850".
            String uv=elemCode.replaceAll("uv","u");
            this.gridDataLst.add(getVarGridDataByName(uv));
            uv=elemCode.replaceAll("uv","v");
            this.gridDataLst.add(getVarGridDataByName(uv));
        }else {
            this.gridDataLst.add(getVarGridDataByName(elemCode));
        }
    }

    // endregion

    // region  序列化
    public void dataToFile(String fileName)throws IOException {

        // try-with-resources closes the file even when writing fails.
        try (FileOutputStream fos = new FileOutputStream(fileName)) {
            this.writeDataToBinStream_V1(fos);
        }
    }
    @Deprecated
    public byte[] dataToBytes() throws IOException {
        ByteArrayOutputStream os=new ByteArrayOutputStream();
        this.writeDataToBinStream(os);
        return os.toByteArray();
    }

    public byte[] toBytes(){
        ByteArrayOutputStream os=new ByteArrayOutputStream();
        this.writeDataToBinStream_V1(os);
        return os.toByteArray();
    }
    public void writeDataToBinStream_V1(OutputStream os){
        StreamBufferWriter sw = new StreamBufferWriter(os);
        sw.isClan=true;
        //get magic
        sw.write(this.dataType.getBytes());
        //get version
        sw.write(this.version);
        //get numrecs
        sw.write(this.dimensionLen);
        //get dim_list
        sw.write(this.dimList);
        sw.write(this.dimDataArray.size());
        for(int i = 0;i < this.dimDataArray.size();i++){
            this.dimDataArray.get(i).writeDataToBinStream(sw);
        }
        //get gatt_list
        sw.write(this.attList);
        sw.write(this.attriDataArray.size());
        for(int i = 0;i < this.attriDataArray.size(); i++){
            this.attriDataArray.get(i).writeDataToBinStream(sw);
        }
        //get vars_list
        sw.write(this.varList);
        sw.write(this.varDataArray.size());

        // Works out where variable data begins: the bytes buffered so far, plus the 10 padding
        // bytes written after the headers, plus each variable's getDataSize. For example, 100
        // buffered bytes and getDataSize values of 40 and 44 put the first data at 194.
        int beginNum = sw.bufferSize + 10;
        for(int i = 0; i < this.varDataArray.size(); i++){
            beginNum = beginNum + this.varDataArray.get(i).getDataSize(sw);
        }
        // Each header gets the current offset, which then advances by that variable's byte size; a
        // 12-byte first variable puts the second at 206.
        for(int i = 0; i < this.varDataArray.size(); i++){
            this.varDataArray.get(i).writeDataToBinStream(sw, beginNum);
            beginNum =  beginNum + this.varDataArray.get(i).size;
        }

        // These 10 zero bytes match the +10 added to beginNum, so the data starts where the
        // headers point.
        byte[] auxiliaryData =new byte[10];
        sw.write(auxiliaryData);


        // Coordinate arrays go first, then field arrays, matching the offsets only when dimension
        // variables precede data variables in varDataArray.
        if(this.dimGridDataLst!=null){
            for(int i=0;i<this.dimGridDataLst.size();i++)
                sw.write(this.dimGridDataLst.get(i));
        }

        if(this.gridDataLst!=null){
            for(int i=0;i<this.gridDataLst.size();i++)
            sw.write(this.gridDataLst.get(i));
        }

        sw.close();
    }

    /**
     * Writes the same layout using StreamWriter's typed writes and ends with flush rather than
     * close.
     */
    public void writeDataToBinStream(OutputStream os) throws IOException {
        StreamWriter sw = new StreamWriter(os);
        sw.isClan=true;
        //get magic
        sw.writeByteArray(this.dataType.getBytes());
        //get version
        sw.writeByte(this.version);
        //get numrecs
        sw.writeUInt(this.dimensionLen);
        //get dim_list
        sw.writeUInt(this.dimList);
        sw.writeUInt(this.dimDataArray.size());
        for(int i = 0;i < this.dimDataArray.size();i++){
            this.dimDataArray.get(i).writeDataToBinStream(sw);
        }
        //get gatt_list
        sw.writeUInt(this.attList);
        sw.writeUInt(this.attriDataArray.size());
        for(int i = 0;i < this.attriDataArray.size(); i++){
            this.attriDataArray.get(i).writeDataToBinStream(sw);
        }
        //get vars_list
        sw.writeUInt(this.varList);
        sw.writeUInt(this.varDataArray.size());

        // Same offset arithmetic as the V1 writer.
        int beginNum = sw.bufferSize + 10;
        for(int i = 0; i < this.varDataArray.size(); i++){
            beginNum = beginNum + this.varDataArray.get(i).getDataSize(sw);
        }
        for(int i = 0; i < this.varDataArray.size(); i++){
            this.varDataArray.get(i).writeDataToBinStream(sw, beginNum);
            beginNum =  beginNum + this.varDataArray.get(i).size;
        }

        byte[] auxiliaryData =new byte[10];
        sw.writeByteArray(auxiliaryData);


        if(this.dimGridDataLst!=null){
            for(int i=0;i<this.dimGridDataLst.size();i++)
                sw.writeFloatArray(this.dimGridDataLst.get(i));
        }

        if(this.gridDataLst!=null){
            for(int i=0;i<this.gridDataLst.size();i++)
                sw.writeFloatArray(this.gridDataLst.get(i));
        }

        sw.flush();
    }

    /**
     * Lists the header numbers, then each dimension, attribute and variable numbered by position
     * inside braces. No data values are included.
     */
    public String dataToDesc()
    {
        StringBuilder dataStrBuilder = new StringBuilder();
        dataStrBuilder.append("dataType:").append(this.dataType).append(" ");
        dataStrBuilder.append("version:").append(this.version).append(" ");
        dataStrBuilder.append("dimensionLen:").append(this.dimensionLen).append(" ");
        dataStrBuilder.append("dimList:").append(this.dimList).append(" ");
        dataStrBuilder.append("dimensionSize:").append(this.dimDataArray.size()).append("\n");
        dataStrBuilder.append("{");
        for(int i = 0;i < this.dimDataArray.size();i++){
            dataStrBuilder.append(i+">")
                    .append(this.dimDataArray.get(i).dataToDesc());
        }
        dataStrBuilder.append("}\n");

        dataStrBuilder.append("attList:").append(this.attList).append(" ");
        dataStrBuilder.append("attributeSize:").append(this.attriDataArray.size()).append(" \n");
        dataStrBuilder.append("{");
        for(int i = 0;i < this.attriDataArray.size();i++){
            dataStrBuilder.append(i+">")
                    .append(this.attriDataArray.get(i).dataToDesc());
        }
        dataStrBuilder.append("}\n");

        dataStrBuilder.append("varList:").append(this.varList).append(" ");
        dataStrBuilder.append("variableSize:").append(this.varDataArray.size()).append("\n");
        dataStrBuilder.append("{");
        for(int i = 0;i < this.varDataArray.size();i++){
            dataStrBuilder.append(i+">")
                    .append(this.varDataArray.get(i).dataToDesc());
        }
        dataStrBuilder.append("}");

        dataStrBuilder.append("\n");
        return dataStrBuilder.toString();
    }
    // endregion
}
