package com.hw.commons.db.redis;

import redis.clients.jedis.Jedis;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the maker's RedisShareClient (its commons library is not served): hands each call
 * on to Jedis over one connection to server, given as "host:port". A timeOut of 0 or less stores
 * without expiry.
 */
public class RedisShareClient {
    private final Jedis jedis;

    public RedisShareClient(String server) {
        int colon = server.lastIndexOf(':');
        jedis = new Jedis(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
    }

    private static byte[] bytes(String key) {
        return key.getBytes(StandardCharsets.UTF_8);
    }

    public boolean existsKey(String key) {
        return jedis.exists(key);
    }

    public byte[] getValueToArray(String key) {
        return jedis.get(bytes(key));
    }

    public void setValue(String key, byte[] value, int timeOutSeconds) {
        if (timeOutSeconds > 0)
            jedis.setex(bytes(key), timeOutSeconds, value);
        else
            jedis.set(bytes(key), value);
    }

    /** The keys that exist, to their bytes. */
    public Map<String, byte[]> getDataArray(Set<String> keys) {
        Map<String, byte[]> values = new HashMap<String, byte[]>();
        for (String key : keys) {
            byte[] value = getValueToArray(key);
            if (value != null)
                values.put(key, value);
        }
        return values;
    }

    public void setDataArray(Map<String, byte[]> values, int timeOut) {
        for (Map.Entry<String, byte[]> e : values.entrySet())
            setValue(e.getKey(), e.getValue(), timeOut);
    }

    public Map<String, Boolean> isExistsDataArray(Set<String> keys) {
        Map<String, Boolean> exists = new HashMap<String, Boolean>();
        for (String key : keys)
            exists.put(key, existsKey(key));
        return exists;
    }

    public void deleteDataArray(Set<String> keys) {
        for (String key : keys)
            jedis.del(key);
    }
}
