/*
 * Stores and fetches weather data in Redis under a base key with suffixes: "_Data" holds the
 * payload, "_DataTime" the time of the last write and "_CreateTime" the time of the first,
 * formatted yyyyMMddHHmmss, and some reads use "_DataUrl". Nearly every Redis call first uses the
 * cached RedisShareClient and, on any exception, builds a new client through getRedis(true) and
 * retries once; a second failure propagates to the caller. Writers turn MICAPS grids, binary or
 * text encodings, or raw files into bytes (grids through NetCDFHelper) and end in putByteData or
 * setDataArray. Batch readers strip the "_Data" suffix again so their results are keyed by base
 * key.
 */
package com.hw.weather.nwp.helper;

import com.hw.commons.db.redis.RedisShareClient;
import com.hw.commons.lang.type.TDateTime;
import com.hw.commons.lang.utils.Convert;
import com.hw.weather.nwp.data.micaps.Impl.DiamondInOutImpl;
import com.hw.weather.nwp.data.micaps.MicapsInfo;
import com.hw.weather.nwp.data.micaps.NetGridSet;
import com.hw.weather.nwp.data.netcdf.HWNCData;
import com.hw.weather.nwp.utils.DiamondHelper;
import com.hw.weather.swp.JxhYbStationData.TJxhYbStation;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NWPRedisClient {
    /**
     * Created lazily by getRedis and replaced each time a call fails and retries.
     */
    private RedisShareClient _rdsc = null;
    
    private String redisServer;
    public NWPRedisClient(String redisServer){
        this.redisServer=redisServer;
    }
    
    /**
     * With reconnect false an existing client is reused; with true a new one is always built from
     * redisServer and cached for later calls.
     */
    public RedisShareClient getRedis(boolean reconnect) {
        if (_rdsc == null || reconnect) {
            _rdsc = new RedisShareClient(redisServer);
        }
        return _rdsc;
    }
    
    /**
     * Only these three suffixes are removed; "_DataUrl" and "_DataSource" entries for the same key
     * stay.
     */
    public void delRedisKey(String key) throws IOException {
        Set<String> deletekeys = new HashSet<String>();
        deletekeys.add(key + "_Data");
        deletekeys.add(key + "_DataTime");
        deletekeys.add(key + "_CreateTime");
        try {
            getRedis(false).deleteDataArray(deletekeys);
        } catch (Exception e) {
            getRedis(true).deleteDataArray(deletekeys);
        }
    }
    
    public boolean existsKey(String key) throws IOException {
        return existsFullKey(key + "_Data");
    }
    
    public boolean existsFullKey(String fullKey) {
        try {
            return getRedis(false).existsKey(fullKey);
        } catch (Exception e) {
            return getRedis(true).existsKey(fullKey);
        }
    }
    
    public boolean existsUrlKey(String key) throws IOException {
        return existsFullKey(key + "_DataUrl");
    }
    
    
    /**
     * Decodes with the platform default charset, unlike the UTF8 and GB2312 variants below.
     */
    public String getFullKeyValueToString(String fullKey) throws UnsupportedEncodingException {
        byte[] bytes = getFullKeyValueToByteArray(fullKey);
        if (bytes == null)
            return null;
        return new String(bytes);
    }
    
    public String getFullKeyValueToUTF8Str(String fullKey) {
        byte[] bytes = getFullKeyValueToByteArray(fullKey);
        if (bytes == null)
            return null;
        return Convert.toString(bytes, "UTF8");
    }
    
    public String getFullKeyValueToGB2312Str(String fullKey)  {
        byte[] bytes = getFullKeyValueToByteArray(fullKey);
        if (bytes == null)
            return null;
        return Convert.toString(bytes, "GB2312");
    }
    
    public byte[] getFullKeyValueToByteArray(String fullKey)  {
        try {
            return getRedis(false).getValueToArray(fullKey);
        } catch (Exception e) {
            return getRedis(true).getValueToArray(fullKey);
        }
    }
    
    public byte[] getByteArrayValue(String key)  {
        return getFullKeyValueToByteArray(key + "_Data");
    }
    
    public byte[] getUrlByteArrayValue(String key)  {
        return getFullKeyValueToByteArray(key + "_DataUrl");
    }
    

    /**
     * Returns null when the "_Data" entry is missing; otherwise the bytes are parsed by
     * TJxhYbStation.readFromStream.
     */
    public TJxhYbStation getjedis_DataToJxh(String key) throws IOException {
        byte[] data = getByteArrayValue(key);
        if (data == null)
            return null;
        TJxhYbStation jxh = new TJxhYbStation();
        jxh.readFromStream(data);
        return jxh;
    }
    
    
    public String getjedis_DataTime(String key) throws IOException {
        return getFullKeyValueToString(key + "_DataTime");
    }
    
    
    /**
     * The base key is recorded on the parsed object only when it is a MicapsInfo.
     */
    public DiamondInOutImpl getjedis_Data(String key) throws IOException{
        byte[] data = getByteArrayValue(key);
        DiamondInOutImpl impl = DiamondHelper.diamonCreateByteArray(data);
        if (impl instanceof MicapsInfo) {
            ((MicapsInfo) impl)._upKey(key);
        }
        return impl;
    }
    
    
    public List<NetGridSet> getjedis_ListData(String key) throws IOException {
        byte[] data = getByteArrayValue(key);
        return NetCDFHelper.ByteArrayDataToGrids(data);
    }
    
    
    /**
     * Returns false without creating a file when "_Data" is absent; an existing file at filePath
     * is overwritten.
     */
    public boolean getjedis_DataToFile(String key, String filePath) throws IOException{
        byte[] data = getByteArrayValue(key);
        if (data == null)
            return false;
        try (FileOutputStream fos = new FileOutputStream(filePath)) {
            fos.write(data);
            fos.flush();
        }
        return true;
    }
    
    /**
     * When DiamondHelper yields no object, the raw bytes are returned as GB2312 text instead.
     */
    public String getjedis_DataToString(String key) throws IOException{
        byte[] data = getByteArrayValue(key);
        if (data == null)
            return null;
        DiamondInOutImpl diam = DiamondHelper.diamonCreateByteArray(data);
        if (diam != null)
            return diam.dataToStrContents();
        return Convert.toString(data, "GB2312");
    }
    
    
    /**
     * Reads the whole file into one array, then stores it through putByteData so the timestamps
     * are set as for any other write.
     */
    public void setFile(String key, String inFilePath, int timeOut) throws IOException{
        byte[] keyData;
        try (RandomAccessFile raf = new RandomAccessFile(inFilePath, "r")) {
            keyData = new byte[(int) raf.length()];
            raf.seek(0);
            raf.readFully(keyData);
        }
        putByteData(key, keyData, timeOut);
    }
    
    
    /**
     * Sets element code, forecast mode and units on the grid before it is encoded, so these values
     * end up in the stored NetCDF bytes.
     */
    public boolean setjedis_NetCDF(MicapsInfo diam, String ElementCode, String forecastMode, String units, String key, int timeout) throws IOException {
        diam.setElementCode(ElementCode);
        diam.setForecastMode(forecastMode);
        diam.setUnits(units);
        return setjedis_NetCDF(diam, key, timeout);
    }
    
    public boolean setjedis_NetCDF(NetGridSet diam, String ElementCode, String forecastMode, String units, String key, int timeout) throws IOException {
        diam.setElementCode(ElementCode);
        diam.setForecastMode(forecastMode);
        diam.setUnits(units);
        return setjedis_NetCDF(diam, key, timeout);
    }
    
    /**
     * Records the key on the object because pushMicapsToRedis reads the storage key back from it.
     */
    public boolean setjedis_NetCDF(MicapsInfo diam, String key, int timeOut) throws IOException {
        diam._upKey(key);
        return setjedis_NetCDF(diam, timeOut);
    }
    
    
    public boolean setjedis_NetCDF(MicapsInfo diam, int timeOut) throws IOException {
        pushMicapsToRedis((DiamondInOutImpl) diam, timeOut);
        return true;
    }
    
    /**
     * The object must be both a NetGridSet and a MicapsInfo, or one of the casts throws
     * ClassCastException; it always returns true.
     */
    public boolean pushMicapsToRedis(DiamondInOutImpl dInOutImpl, int timeOut) {
        HWNCData hwncData = NetCDFHelper.MicapsToNetCDF2((NetGridSet) dInOutImpl);
        putByteData(((MicapsInfo)dInOutImpl)._getCurKey(), hwncData.toBytes(), timeOut);
        return true;
    }
    
    
    
    /**
     * Stores the binary stream encoding of the object rather than NetCDF.
     */
    public boolean setjedis_Bin(DiamondInOutImpl diam, String key, int timeOut) throws IOException{
        ByteArrayOutputStream os= new ByteArrayOutputStream();
        diam.writeDataToBinStream(os);
        putByteData(key, os.toByteArray(), timeOut);
        return true;
    }
    
    
    /**
     * Stores the text contents encoded as GB2312, the same charset getjedis_DataToString falls
     * back to.
     */
    public boolean setJedis_Txt(DiamondInOutImpl diam, String key, int timeOut) {
        putByteData(key, diam.dataToStrContents().getBytes(Charset.forName("GB2312")), timeOut);
        return true;
    }
    
    /**
     * Encodes the whole list of grids into one NetCDF payload under a single key.
     */
    public boolean setjedis_NetCDF(List<NetGridSet> NetGrids, String ElementCode, String forecastMode, String units, String dataLevels, String key, int timeOut) throws IOException{
        HWNCData hwncData = NetCDFHelper.MicapsToNetCDF_Ocean(NetGrids, ElementCode, units, forecastMode, dataLevels);
        putByteData(key, hwncData.toBytes(), timeOut);
        return true;
    }
    
    /**
     * Returns null if the client returns no map; a key is dropped in substring, e.g. "ec_t2m_Data"
     * (11 characters) minus 5 gives "ec_t2m".
     */
    public Map<String, byte[]> getDataArray(Set<String> keys) {
        Set<String> datakeys = new HashSet<String>();
        for (String key : keys) {
            datakeys.add(key + "_Data");
        }
        Map<String, byte[]> datamap = null;
        try {
            datamap = getRedis(false).getDataArray(datakeys);
        } catch (Exception e) {
            datamap = getRedis(true).getDataArray(datakeys);
        }
        if (datamap == null)
            return null;
        Map<String, byte[]> resultmap = new HashMap<String, byte[]>();
        for (String k : datamap.keySet()) {
            String resultkey = k.substring(0, k.length() - 5);
            resultmap.put(resultkey, datamap.get(k));
        }
        return resultmap;
    }
    
    /**
     * Entries whose bytes do not parse to a MicapsInfo are left out, and an IOException for one
     * entry is printed and skipped, so the result can hold fewer keys than requested.
     */
    public Map<String, MicapsInfo> getMicapsArray(Set<String> keys) {

        Set<String> datakeys = new HashSet<String>();
        for (String key : keys) {
            datakeys.add(key + "_Data");
        }
        Map<String, byte[]> datamap = null;
        try {
            datamap = getRedis(false).getDataArray(datakeys);
        } catch (Exception e) {
            datamap = getRedis(true).getDataArray(datakeys);
        }
        if (datamap == null)
            return null;
        Map<String, MicapsInfo> resultmap = new HashMap<String, MicapsInfo>();
        for (String k : datamap.keySet()) {
            String resultkey = k.substring(0, k.length() - 5);
            try {
                DiamondInOutImpl impl = DiamondHelper.diamonCreateByteArray(datamap.get(k));
                if (impl instanceof MicapsInfo) {
                    ((MicapsInfo) impl)._upKey(resultkey);
                    resultmap.put(resultkey, (MicapsInfo) impl);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return resultmap;
    }

    /**
     * Every grid is encoded before anything is written, so one conversion failure writes nothing.
     */
    public void setDiamArray(Map<String, MicapsInfo> values, int timeOut) throws IOException {
        Map<String, byte[]> diamMap = new HashMap<String, byte[]>();
        for (String key : values.keySet()) {
            HWNCData hwncData = NetCDFHelper.MicapsToNetCDF3(values.get(key));
            diamMap.put(key, hwncData.toBytes());
        }
        setDataArray(diamMap, timeOut);
    }

    /**
     * Unlike putByteData this batch path writes no "_CreateTime" entry.
     */
    public void setDataArray(Map<String, byte[]> values, int timeOut) {
        Map<String, byte[]> data_map = new HashMap<String, byte[]>();
        for (String key : values.keySet()) {
            data_map.put(key + "_Data", values.get(key));
            data_map.put(key + "_DataTime", TDateTime.now().toString("yyyyMMddHHmmss").getBytes());
        }
        try {
            getRedis(false).setDataArray(data_map, timeOut);
        } catch (Exception e) {
            getRedis(true).setDataArray(data_map, timeOut);
        }
    }
    

    /**
     * "_CreateTime" is only added when absent, so it keeps the time of the first write while
     * "_DataTime" is refreshed each time; all entries go out in one setDataArray call with the
     * same timeout.
     */
    public void putByteData(String key, byte[] keyData, int timeOut) {
        Map<String, byte[]> data_map = new HashMap<String, byte[]>();
        data_map.put(key + "_Data", keyData);
        data_map.put(key + "_DataTime", TDateTime.now().toString("yyyyMMddHHmmss").getBytes());
        String keyCT = key + "_CreateTime";
        if (!existsFullKey(keyCT))
            data_map.put(key + "_CreateTime", TDateTime.now().toString("yyyyMMddHHmmss").getBytes());
        try {
            getRedis(false).setDataArray(data_map, timeOut);
        } catch (Exception e) {
            getRedis(true).setDataArray(data_map, timeOut);
        }
    }
    
    /**
     * Results are keyed by base key, with "_Data" stripped the same way as in getDataArray.
     */
    public Map<String, Boolean> isExistsDataArray(Set<String> keys) {
        Set<String> datakeys = new HashSet<String>();
        for (String key : keys) {
            datakeys.add(key + "_Data");
        }

        Map<String, Boolean> datamap = null;
        try {
            datamap = getRedis(false).isExistsDataArray(datakeys);
        } catch (Exception e) {
            datamap = getRedis(true).isExistsDataArray(datakeys);
        }
        if (datamap == null)
            return null;
        Map<String, Boolean> resultmap = new HashMap<String, Boolean>();
        for (String k : datamap.keySet()) {
            String resultkey = k.substring(0, k.length() - 5);
            resultmap.put(resultkey, datamap.get(k));
        }
        return resultmap;
    }
    
    public void deleteDataArray(Set<String> keys) {
        Set<String> deletekeys = new HashSet<String>();
        for (String key : keys) {
            deletekeys.add(key + "_Data");
            deletekeys.add(key + "_DataTime");
            deletekeys.add(key + "_CreateTime");
        }
        try {
            getRedis(false).deleteDataArray(deletekeys);
        } catch (Exception e) {
            getRedis(true).deleteDataArray(deletekeys);
        }
    }
    
    @Deprecated
    public boolean setjedis_NetCDF(HWNCData hwncData, String key, int timeout) {
        setvalue(key, hwncData.toBytes(), timeout);
        return true;
    }
    
    @Deprecated
    public void setvalue(String key, byte[] keyData, byte[] timeData, int timeOut) {
        try {
            setvalue(getRedis(false), key, keyData, timeData, timeOut);
        } catch (Exception e) {
            setvalue(getRedis(true), key, keyData, timeData, timeOut);
        }
    }
    
    @Deprecated
    private void setvalue(RedisShareClient rdsc, String key, byte[] dataBytes, byte[] timeBytes, int timeOut) {
        if (dataBytes == null || dataBytes.length == 0)
            return;
        String keyStr = key + "_Data";
        String key_dateTime = key + "_DataTime";
        rdsc.setValue(keyStr, dataBytes, timeOut);
        rdsc.setValue(key_dateTime, timeBytes, timeOut);
    }
    
    @Deprecated
    public void setvalue(String key, byte[] keyData, int timeOut) {
        putByteData(key, keyData, timeOut);
    }

    @Deprecated
    public void setvalue(RedisShareClient rdsc, String key, String dataSource, byte[] dataBytes, byte[] timeBytes, int timeOut) {
        if (dataBytes == null || dataBytes.length == 0)
            return;
        String keyStr = key + "_Data";
        String key_dateTime = key + "_DataTime";
        String key_DataSource = key + "_DataSource";
        StringBuilder sb = new StringBuilder();
        String ds = getFullKeyValueToUTF8Str(key_DataSource);
        if (ds != null)
            sb.append(ds);
        rdsc.setValue(keyStr, dataBytes, timeOut);
        rdsc.setValue(key_dateTime, timeBytes, timeOut);
    }

    @Deprecated
    public void setFullKeyValue(String fullKey, byte[] keyData, int timeOut)  {
        try {
            getRedis(false).setValue(fullKey, keyData, timeOut);
        } catch (Exception e) {
            getRedis(true).setValue(fullKey, keyData, timeOut);
        }
    }
    
    /**
     * Writes "_Data", then "_DataTime", then "_CreateTime" if absent, each in its own Redis call.
     */
    @Deprecated
    public void setValueAndCreateTime(String key, byte[] bytes, int timeOut) {
        if (bytes == null || bytes.length == 0)
            return;
        String keyStr = key + "_Data";
        setFullKeyValue(keyStr, bytes, timeOut);
        setKeyDataTime(key, timeOut);
        setKeyCreateTime(key, timeOut);
    }
    
    @Deprecated
    public void setKeyDataTime(String key, int timeOut)  {
        String key_dateTime = key + "_DataTime";
        setFullKeyValue(key_dateTime, TDateTime.now().toString("yyyyMMddHHmmss").getBytes(), timeOut);
    }

    /**
     * Writes only when the key is absent, so an existing creation time is kept.
     */
    @Deprecated
    public void setKeyCreateTime(String key, int timeOut)  {
        String keyCT = key + "_CreateTime";
        if (!existsFullKey(keyCT)) {
            setFullKeyValue(keyCT, TDateTime.now().toString("yyyyMMddHHmmss").getBytes(), timeOut);

        }
    }
}
