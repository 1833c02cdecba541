/*
 * Integration tests for NWPRedisClient against a live Redis server given by REDIS_SERVER as
 * "host:port". setUp empties the server with a direct Jedis connection. That connection is also
 * used to check raw TTLs and to kill client connections. Per the assertions, a key k keeps its
 * data under k_Data, with companion keys k_CreateTime, k_DataTime and k_DataUrl. The grid helper
 * builds diamond text and parses it with DiamondHelper, so the tests can store grids as NetCDF,
 * binary, text or level lists and decode them again.
 */
package com.hw.weather.nwp.helper;

import com.hw.commons.db.redis.RedisShareClient;
import com.hw.weather.nwp.data.micaps.MicapsInfo;
import com.hw.weather.nwp.data.micaps.NetGridSet;
import com.hw.weather.nwp.data.netcdf.HWNCData;
import com.hw.weather.swp.JxhYbStationData.TJxhYbStation;
import com.hw.weather.nwp.utils.DiamondHelper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.args.ClientType;
import redis.clients.jedis.params.ClientKillParams;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.*;

import static org.junit.Assert.*;

/** Runs against the real redis-server that test.sh starts and names in REDIS_SERVER. */
public class NWPRedisClientTest {
    /**
     * Read once when the class loads; it is null when the variable is unset, and setUp then fails
     * with its message.
     */
    static final String SERVER = System.getenv("REDIS_SERVER");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    NWPRedisClient client;
    Jedis jedis;

    @Before
    public void setUp() {
        assertNotNull("REDIS_SERVER is set by test.sh", SERVER);
        // "localhost:6379" gives host "localhost" and port 6379.
        String[] hostPort = SERVER.split(":");
        jedis = new Jedis(hostPort[0], Integer.parseInt(hostPort[1]));
        // flushAll empties every database on the server, so keys such as "none" are surely absent
        // and no data leaks between tests.
        jedis.flushAll();
        client = new NWPRedisClient(SERVER);
    }

    static NetGridSet grid(int dataType, String code, float... values) throws IOException {
        // The text is one header line with type and description, then a data header. For type 4,
        // five more fields are appended.
        String text = "diamond " + dataType + " 测试\r\n2024 1 2 8 24 850 1 -1 70 71 31 30 2 2"
                + (dataType == 4 ? " 2 0 10 1 0\r\n" : "\r\n");
        for (float v : values)
            text += v + " ";
        // GB2312 is needed because the description is Chinese. The cast assumes the parser returns
        // a grid for these types.
        NetGridSet g = (NetGridSet) DiamondHelper.diamonCreateByteArray(text.getBytes("GB2312"));
        g.setElementCode(code);
        return g;
    }

    @Test
    public void keys() throws IOException {
        // A timeout of 0 stores without expiry. putByteData is expected to create k_CreateTime but
        // not k_DataUrl.
        client.putByteData("k", new byte[]{1}, 0);
        assertTrue(client.existsKey("k"));
        assertTrue(client.existsFullKey("k_CreateTime"));
        assertFalse(client.existsUrlKey("k"));
        client.setFullKeyValue("k_DataUrl", "http://x".getBytes(), 0);
        assertTrue(client.existsUrlKey("k"));
        // Deleting a key must also remove its DataTime and CreateTime companions.
        client.delRedisKey("k");
        assertFalse(client.existsKey("k"));
        assertFalse(client.existsFullKey("k_DataTime"));
        assertFalse(client.existsFullKey("k_CreateTime"));
    }

    @Test
    public void rawValues() throws Exception {
        // The preset CreateTime must survive the putByteData below; only the data and its DataTime
        // change.
        client.setFullKeyValue("k_CreateTime", "20000101000000".getBytes(), 0);
        byte[] gb = "气温 t".getBytes("GB2312");
        client.putByteData("k", gb, 100);
        assertArrayEquals(gb, client.getByteArrayValue("k"));
        assertEquals("气温 t", client.getFullKeyValueToGB2312Str("k_Data"));
        assertEquals("20000101000000", client.getFullKeyValueToString("k_CreateTime"));
        assertTrue(client.getjedis_DataTime("k").matches("\\d{14}"));
        // A timeout of 100 gives k_Data a positive TTL. Rewriting with 0 below must clear it, and
        // Redis then reports -1, meaning no expiry.
        assertTrue(jedis.ttl("k_Data") > 0);
        client.putByteData("k", "ü".getBytes("UTF-8"), 0);
        assertEquals("ü", client.getFullKeyValueToUTF8Str("k_Data"));
        assertEquals(-1, (long) jedis.ttl("k_Data"));
        client.setFullKeyValue("k_DataUrl", "http://x".getBytes(), 0);
        assertArrayEquals("http://x".getBytes(), client.getUrlByteArrayValue("k"));
        // Every getter returns null for an absent key rather than throwing.
        assertNull(client.getByteArrayValue("none"));
        assertNull(client.getFullKeyValueToString("none"));
        assertNull(client.getFullKeyValueToUTF8Str("none"));
        assertNull(client.getFullKeyValueToGB2312Str("none"));
    }

    @Test
    public void files() throws IOException {
        File in = tmp.newFile("in.bin");
        Files.write(in.toPath(), new byte[]{1, 2, 3});
        client.setFile("f", in.getPath(), 0);
        File out = new File(tmp.getRoot(), "out.bin");
        // The stored bytes are copied to the file; an absent key gives false.
        assertTrue(client.getjedis_DataToFile("f", out.getPath()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(out.toPath()));
        assertFalse(client.getjedis_DataToFile("none", out.getPath()));
    }

    @Test
    public void gridAsNetCDF() throws IOException {
        NetGridSet t = grid(4, "t", 1, 2, 3, 9999);
        // The element code, forecast mode and units passed here replace those of the grid, while
        // the Redis key becomes the grid's current key.
        assertTrue(client.setjedis_NetCDF(t, "t850", "ecmwf", "C", "t", 0));
        NetGridSet back = (NetGridSet) client.getjedis_Data("t");
        assertEquals("t", back._getCurKey());
        assertEquals("t850", back.getElementCode());
        assertEquals("ecmwf", back.getForecastMode());
        assertEquals("C", back.getUnits());
        assertEquals(t.dataToStrContents(), back.dataToStrContents());
        assertEquals(t.dataToStrContents(), client.getjedis_DataToString("t"));

        NetGridSet uv = grid(11, "uv", 1, 2, 3, 4, -1, -2, -3, -4);
        // The MicapsInfo cast selects that overload.
        client.setjedis_NetCDF((MicapsInfo) uv, "uv10", "grapes", "m/s", "uv", 0);
        NetGridSet wind = (NetGridSet) client.getjedis_Data("uv");
        assertEquals(11, wind.getDataType());
        // Component 1 holds -1 to -4, and the point at lon 71, lat 30 is expected to give -4.
        assertEquals(-4, wind.getGridValue(71f, 30f, 1), 0);
        assertEquals(uv.dataToStrContents(), client.getjedis_DataToString("uv"));

        // This overload takes no metadata, yet the copy must still match the original text.
        client.setjedis_NetCDF(wind, "copy", 0);
        assertEquals(uv.dataToStrContents(), client.getjedis_DataToString("copy"));
        // pushMicapsToRedis stores under the grid's current key, so renaming the key here decides
        // that "push" is written.
        wind._upKey("push");
        assertTrue(client.pushMicapsToRedis(wind, 0));
        assertEquals("uv10", ((NetGridSet) client.getjedis_Data("push")).getElementCode());

        client.putByteData("txt", "普通文本".getBytes("GB2312"), 0);
        assertEquals("普通文本", client.getjedis_DataToString("txt"));
        // Plain text is not a grid, so getjedis_Data gives null while getjedis_DataToString still
        // decodes the GB2312 text.
        assertNull(client.getjedis_Data("txt"));
        assertNull(client.getjedis_DataToString("none"));
    }

    @Test
    public void gridAsBinaryOrText() throws IOException {
        NetGridSet t = grid(4, "t", 1, 2, 3, 4);
        client.setjedis_Bin(t, "bin", 0);
        // setjedis_Bin stores exactly the bytes of MicapsToNetCDF2, and getjedis_Data decodes both
        // these bytes and the text form.
        assertArrayEquals(NetCDFHelper.MicapsToNetCDF2(t).toBytes(), client.getByteArrayValue("bin"));
        assertEquals(t.dataToStrContents(), client.getjedis_Data("bin").dataToStrContents());
        client.setJedis_Txt(t, "txt", 0);
        assertEquals(t.dataToStrContents(), client.getjedis_Data("txt").dataToStrContents());
    }

    @Test
    public void oceanLevels() throws IOException {
        List<NetGridSet> levels = Arrays.asList(grid(4, "a", 1, 2, 3, 4), grid(4, "b", 5, 6, 7, 8), grid(4, "c", 9, 10, 11, 12));
        // The level string holds one value per grid, in list order, so grid 0 gets 0.5 and grid 2
        // gets 20.
        client.setjedis_NetCDF(levels, "sst", "hycom", "C", "0.5,10,20", "ocean", 0);
        List<NetGridSet> back = client.getjedis_ListData("ocean");
        assertEquals(3, back.size());
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(levels.get(i).getGridData(0), back.get(i).getGridData(0), 0);
            assertEquals("sst", back.get(i).getElementCode());
            assertEquals("C", back.get(i).getUnits());
        }
        assertEquals(0.5f, back.get(0).getLevel(), 0);
        assertEquals(20f, back.get(2).getLevel(), 0);
        assertEquals(71f, back.get(2).getEndLon(), 0);
        // An absent key gives an empty list, not null.
        assertTrue(client.getjedis_ListData("none").isEmpty());
    }

    @Test
    public void batches() throws IOException {
        Map<String, MicapsInfo> diams = new HashMap<String, MicapsInfo>();
        diams.put("g1", grid(4, "t", 1, 2, 3, 4));
        diams.put("g2", grid(11, "uv", 1, 2, 3, 4, 5, 6, 7, 8));
        client.setDiamArray(diams, 0);
        client.setDataArray(Collections.singletonMap("raw", new byte[]{7}), 0);
        // setDataArray writes DataTime but not CreateTime.
        assertFalse(client.existsFullKey("raw_CreateTime"));
        assertTrue(client.getjedis_DataTime("raw").matches("\\d{14}"));

        Set<String> keys = new HashSet<String>(Arrays.asList("g1", "g2", "raw", "none"));
        Map<String, MicapsInfo> micaps = client.getMicapsArray(keys);
        // "raw" is a single byte that does not decode as a grid, and "none" does not exist, so
        // both are left out.
        assertEquals(new HashSet<String>(Arrays.asList("g1", "g2")), micaps.keySet());
        assertEquals("g2", micaps.get("g2")._getCurKey());
        assertEquals(((NetGridSet) diams.get("g2")).dataToStrContents(), ((NetGridSet) micaps.get("g2")).dataToStrContents());
        Map<String, byte[]> data = client.getDataArray(keys);
        // getDataArray returns raw bytes for the three existing keys.
        assertEquals(3, data.size());
        assertArrayEquals(new byte[]{7}, data.get("raw"));
        assertEquals(Boolean.TRUE, client.isExistsDataArray(keys).get("g1"));
        assertEquals(Boolean.FALSE, client.isExistsDataArray(keys).get("none"));
        client.deleteDataArray(new HashSet<String>(Arrays.asList("g1", "raw")));
        assertEquals(Collections.singleton("g2"), client.getDataArray(keys).keySet());
        // Batch deletion must also drop companion keys.
        assertFalse(client.existsFullKey("raw_DataTime"));
    }

    @Test
    public void stationForecast() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // This is the big-endian layout the TJxhYbStation stub reads: station count, then id, lon,
        // lat, value count and values. In all that is 4 + 4 + 4 + 4 + 4 + 8 = 28 bytes.
        out.writeInt(1);
        out.writeInt(54511);
        out.writeFloat(116.47f);
        out.writeFloat(39.8f);
        out.writeInt(2);
        out.writeFloat(3.5f);
        out.writeFloat(-1f);
        client.putByteData("jxh", bytes.toByteArray(), 0);
        TJxhYbStation jxh = client.getjedis_DataToJxh("jxh");
        assertEquals(54511, jxh.ids[0]);
        assertEquals(39.8f, jxh.lats[0], 0);
        assertArrayEquals(new float[]{3.5f, -1f}, jxh.values[0], 0);
        assertNull(client.getjedis_DataToJxh("none"));
        // Cutting the data to 20 bytes drops both values, so reading must end in an IOException.
        client.putByteData("cut", Arrays.copyOf(bytes.toByteArray(), 20), 0);
        try {
            client.getjedis_DataToJxh("cut");
            fail("truncated data must throw");
        } catch (IOException expected) {
        }
    }

    @Test
    @SuppressWarnings("deprecation")
    public void deprecatedWriters() throws IOException {
        HWNCData nc = NetCDFHelper.MicapsToNetCDF2(grid(4, "t", 1, 2, 3, 4));
        client.setjedis_NetCDF(nc, "nc", 0);
        assertArrayEquals(nc.toBytes(), client.getByteArrayValue("nc"));
        assertTrue(client.existsFullKey("nc_CreateTime"));

        // With an explicit time, setvalue stores it as DataTime and writes no CreateTime.
        client.setvalue("a", new byte[]{1}, "20240102030405".getBytes(), 0);
        assertEquals("20240102030405", client.getjedis_DataTime("a"));
        assertFalse(client.existsFullKey("a_CreateTime"));
        // Empty data is expected to leave the stored {1} in place.
        client.setvalue("a", new byte[0], "x".getBytes(), 0);
        assertArrayEquals(new byte[]{1}, client.getByteArrayValue("a"));
        // The overload without a time writes CreateTime instead.
        client.setvalue("b", new byte[]{2}, 0);
        assertTrue(client.existsFullKey("b_CreateTime"));
        client.setvalue(client.getRedis(false), "c", "src", new byte[]{3}, "t".getBytes(), 0);
        assertArrayEquals(new byte[]{3}, client.getByteArrayValue("c"));

        client.setFullKeyValue("d_CreateTime", "old".getBytes(), 0);
        // setValueAndCreateTime keeps an existing CreateTime ("old") and refreshes DataTime.
        client.setValueAndCreateTime("d", new byte[]{4}, 0);
        assertArrayEquals(new byte[]{4}, client.getByteArrayValue("d"));
        assertEquals("old", client.getFullKeyValueToString("d_CreateTime"));
        assertTrue(client.getjedis_DataTime("d").matches("\\d{14}"));
        // Null data stores nothing, yet both time setters still work on the absent data key.
        client.setValueAndCreateTime("e", null, 0);
        assertFalse(client.existsKey("e"));
        client.setKeyDataTime("e", 0);
        client.setKeyCreateTime("e", 0);
        assertTrue(client.getFullKeyValueToString("e_CreateTime").matches("\\d{14}"));
    }

    @Test
    public void reconnect() throws IOException {
        RedisShareClient first = client.getRedis(false);
        // false returns the cached connection; true creates a new one.
        assertSame(first, client.getRedis(false));
        assertNotSame(first, client.getRedis(true));
        client.putByteData("k", new byte[]{1}, 0);
        RedisShareClient used = client.getRedis(false);
        // All normal clients except this Jedis are killed. The next call must still succeed, with
        // the client replacing its cached connection.
        jedis.clientKill(new ClientKillParams().type(ClientType.NORMAL).skipMe(ClientKillParams.SkipMe.YES));
        assertTrue(client.existsKey("k"));
        assertNotSame(used, client.getRedis(false));
    }
}
