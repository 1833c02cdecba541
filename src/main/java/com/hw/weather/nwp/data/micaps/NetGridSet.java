/*
 * Holds a gridded field as a list of float layers, one array per level or component, each sized to
 * the grid point count from the inherited header. Lon/lat or x/y arguments become a flat index
 * through getDx/getDy and getCoordIndex, and every read and write ends in getGridValueOfZ or
 * setGridValue(coordi, v, z). Layers must exist before values are set or loaded, because the
 * setters and the stream loader only touch layers already in the list. Output goes to fixed-width
 * text written row by row, or to NetCDF bytes through NetCDFHelper.
 */
package com.hw.weather.nwp.data.micaps;

import com.hw.commons.lang.io.StrBufferWriter;
import com.hw.commons.lang.io.StreamReader;
import com.hw.commons.lang.utils.MathTools;
import com.hw.weather.nwp.data.micaps.Impl.DiamondInOutImpl;
import com.hw.weather.nwp.data.micaps.Impl.NetGridInfoImpl;
import com.hw.weather.nwp.data.micaps.sub.D14Symbol;
import com.hw.weather.nwp.helper.NetCDFHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid extents, steps, counts and the null value are reached through inherited getters; this class
 * adds the layer storage and the Symbol, FixedValue and DataChange strings.
 */
public class NetGridSet extends NetGridInfo implements DiamondInOutImpl
{

    // region 挂载信息
    //时间标识符号代码
    private String Symbol;
    // endregion

    //挂载D14时间标识符信息
    public List<D14Symbol> getD14Symbols(){
        // The list is parsed from the Symbol string on each call and is not stored.
        return D14Symbol.CreateSymbolLstFromSymbolStr(getSymbol());
    }

    //region
    private List<float[]> gridDataLst = new ArrayList<>();


    /**
     * The new layer is sized by getGridNum, so the header counts must be set before calling.
     */
    public void AddGridData(){gridDataLst.add(new float[getGridNum()]);}
    public void RemoveGridData(int index){gridDataLst.remove(index);}
    public void AddGridData(float[] data){gridDataLst.add(data);}
    /**
     * The layer is appended first and then filled with z = getDataDimNum()-1, which is the layer
     * just added. Filling first would be dropped, because setGridValue ignores layers that do not
     * exist yet. data is indexed [lon][lat].
     */
    public void AddGridData(double[][] data){
        float[] data2= new float[getGridNum()];
        gridDataLst.add(data2);
        for(int i=0;i<getLonNum();i++)
            for(int j=0;j<getLatNum();j++)
                setGridValue(i,j,(float)data[i][j],getDataDimNum()-1);
    }

    public void setGridData(float[] data, int z){
        // Pads with empty layers until index z exists. For example, with one layer and z = 3 it
        // adds layers 1, 2 and 3, then replaces layer 3 with data.
        while (getDataDimNum() <= z) {
            AddGridData();
        }
        this.gridDataLst.set(z,data);
    }
    public void clearGridData() { gridDataLst.clear();}
    public float[] getGridData(int z){
        return gridDataLst.get(z);
    }
    public int getDataDimNum() {
        return gridDataLst.size();
    }
    public float getGridValue005(float lon,float lat, int z)
    {
        return getGridValue(lonToGridLon005(lon), latToGridLat005(lat), z);
    }
    public float getGridValue(int x,int y) {
        return getGridValue(x, y, 0);
    }
    public float getGridValue(int coordi) {
        return getGridValue(coordi,getNullVal());
    }
    public float getGridValue(float lon,float lat)
    {
        return getGridValue(getDx(lon), getDy(lat));
    }
    public float getGridValue(float lon,float lat, int z)
    {
        return getGridValue(getDx(lon), getDy(lat), z);
    }
    public float getGridValue(int x,int y, int z){
        return getGridValue(x,y,z,getNullVal());
    }
	public float getGridValue(float lon,float lat,int z,float nullval){
        return getGridValue(getDx(lon),getDy(lat),z,nullval);
	}
    public float getGridValue(int x,int y,int z,float nullval){
        int coordi=getCoordIndex(x,y);
        return getGridValueOfZ(coordi,z,nullval);
    }
    /**
     * Returns nullval instead of throwing when layer z is absent or coordi is negative.
     */
    public float getGridValueOfZ(int coordi,int z,float nullval) {
        if (getDataDimNum() <= z) {
            return nullval;
        }
        if(coordi<0){
            return nullval;
        }
        return getGridData(z)[coordi];
    }
    public float getGridValue(int coordi,float nullval) {
        return getGridValueOfZ(coordi,0,nullval);
    }

    public void setGridValue005(float lon,float lat, float v, int z)
    {
        setGridValue(lonToGridLon005(lon), latToGridLat005(lat), v, z);
    }
    public void setGridValue(float lon,float lat, float v, int z)
    {
        setGridValue(getDx(lon), getDy(lat), v, z);
    }
    public void setGridValue(int x,int y, float v) {
        setGridValue(x, y, v, 0);
    }
    public void setGridValue(int x, int y, float v, int z){
            int coordi=getCoordIndex(x,y);
            setGridValue(coordi,v,z);
    }
    public void setGridValue(int coordi,float v, int z){
        // A write is silently skipped when the layer is absent or coordi falls outside
        // 0..getGridNum()-1.
        if (getDataDimNum() > z&&coordi>=0&&coordi<getGridNum()) {
            getGridData(z)[coordi] = v;
        }
    }

    public void setNullValToGrid(int coordi, int z) {
        setGridValue(coordi,  getNullVal() , z);
    }

    public boolean isNull(float f){
        // Compares through MathTools.zero on the difference rather than with ==, so the result
        // follows whatever that helper counts as zero.
        return MathTools.zero(f-getNullVal());
    }
    // endregion
    // region 数据流读写

    public void loadNetGridSetDataFromStream(StreamReader sr) {

        // Reads one token per value into the layers already allocated, layer by layer. With no
        // layers nothing is read, so callers add header-sized layers first.
        int zNum = getDataDimNum();
        for(int z =0; z< zNum;z++){
            float[] data  = getGridData(z);
            for (int j = 0; j < data.length; j++) {
                data[j] = sr.readOneTonkenToFloat();
            }
        }
    }

    public void netGridSetDataToStringBuilder(StringBuilder dataStrBuilder)
    {
        netGridSetDataToStringBuilder(dataStrBuilder,getDataDimNum());
    }
    public void netGridSetDataToTxtStream(StrBufferWriter sw)
    {
        netGridSetDataToTxtStream(sw,getDataDimNum());
    }
    public void netGridSetDataToStringBuilder(StringBuilder dataStrBuilder,int dzsize){
        int xnum = this.getLonNum();
        int zsize=getDataDimNum();
        // A dzsize larger than the layer count is clamped down, so at most min(dzsize, layers)
        // layers are written.
        if(zsize>dzsize){
            zsize=dzsize;
        }
        for(int z=0;z<zsize;z++) {
            float[] data  = getGridData(z);
            for (int j = 0; j < data.length; j++) {
                // Each value is seven characters wide with one decimal, followed by a space. A
                // CRLF ends each row of getLonNum values, so lonNum 3 and 6 points give two lines.
                dataStrBuilder.append(String.format("%7.1f", data[j]));
                dataStrBuilder.append(" ");
                if ((j + 1) % xnum == 0) {
                    dataStrBuilder.append("\r\n");
                }
            }
            // This extra CRLF leaves a blank line between layers.
            dataStrBuilder.append("\r\n");
        }
    }
    public void netGridSetDataToTxtStream(StrBufferWriter sw,int dzsize){
        int xnum = this.getLonNum();
        int zsize=getDataDimNum();
        if(zsize>dzsize){
            zsize=dzsize;
        }
        for(int z=0;z<zsize;z++) {
            float[] data  = getGridData(z);
            // Passes width 7, one decimal and the row length getLonNum to writeArray, then ends
            // the layer with CRLF.
            sw.writeArray(data,7,1,xnum);
            sw.write("\r\n");
        }
    }
    public void newNetGridSetDataToStringBuilder(StringBuilder dataStrBuilder ,int decimalPlaces)
    {
        newNetGridSetDataToStringBuilder(dataStrBuilder,getDataDimNum(),decimalPlaces);
    }
    public void newNetGridSetDataToStringBuilder(StringBuilder dataStrBuilder,int dzsize,int decimalPlaces){
        int xnum = this.getLonNum();
        int zsize=getDataDimNum();
        if(zsize>dzsize){
            zsize=dzsize;
        }
        for(int z=0;z<zsize;z++) {
            float[] data  = getGridData(z);
            for (int j = 0; j < data.length; j++) {
                // The field width grows with the decimals; decimalPlaces 2 gives "%8.2f".
                dataStrBuilder.append(String.format("%"+(6+decimalPlaces)+"."+decimalPlaces+"f", data[j]));
                dataStrBuilder.append(" ");
                if ((j + 1) % xnum == 0) {
                    dataStrBuilder.append("\r\n");
                }
            }
            dataStrBuilder.append("\r\n");
        }
    }

    /**
     * MICAPS text: "diamond 4 " or "diamond 11 " and the description, the header line (diamond 4
     * adds interval, start, end, smooth and bold), then one layer (diamond 4) or two (u, v).
     */
    public String dataToStrContents() {
        boolean uv = getDataType() == 11;
        StringBuilder dataStrBuilder = new StringBuilder();
        dataStrBuilder.append("diamond ").append(getDataType()).append(" ").append(getDescription()).append("\r\n");
        Object[] head = {getYear(), getMonth(), getDay(), getHour(), getForecastHour(), getLevel(),
                getLonStep(), getLatStep(), getStartLon(), getEndLon(), getStartLat(), getEndLat(),
                getLonNum(), getLatNum(), getInterval(), getStartValue(), getEndValue(), getSmooth(), getBold()};
        // In the u, v form only the first 14 values, up to getLatNum, are written. The contour
        // settings at the end appear only in the single-layer form.
        int headNum = uv ? 14 : head.length;
        for (int i = 0; i < headNum; i++) {
            // The last value is followed by CRLF instead of a space.
            dataStrBuilder.append(head[i]).append(i + 1 < headNum ? " " : "\r\n");
        }
        // Passing 2 or 1 caps the layers written, so any extra layers are left out of the text.
        netGridSetDataToStringBuilder(dataStrBuilder, uv ? 2 : 1);
        return dataStrBuilder.toString();
    }

    // NetCDF 字节
    public void writeDataToBinStream(OutputStream os) throws IOException {
        // The grid is converted with NetCDFHelper.MicapsToNetCDF2 and its bytes are written in one
        // call; an IOException from the stream propagates.
        os.write(NetCDFHelper.MicapsToNetCDF2(this).toBytes());
    }
    // endregion

    //region 挂载信息set/get 子集
    private String FixedValue;
    //附注项目-固定值
    public String getFixedValue(){return this.FixedValue;}
    public void setFixedValue(String value){this.FixedValue = value;}

    private String DataChange;
    //转换方式
    public String getDataChange(){return this.DataChange;}
    public void setDataChange(String value){this.DataChange = value;}
    // 挂载信息
    public void assignHead(NetGridSet src)
    {
        // The cast selects the assignHead overload declared for NetGridInfoImpl. Without it the
        // call would resolve to this same method and recurse.
        this.assignHead((NetGridInfoImpl) src);
    }

    @Deprecated
    public void assignHeadTo(NetGridSet dest)
    {
        // The header flows from this object into dest.
        dest.assignHead((NetGridInfoImpl) this);
    }
    public String getSymbol(){return this.Symbol;}
    public void setSymbol(String value){this.Symbol = value;}
    // endregion
}
