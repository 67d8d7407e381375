/*
 * Signs requests and responses. sign sorts a map's entries by key, joins them as key=value pairs
 * separated by &, hashes the UTF-8 text with MD5 and returns lowercase hex. signHeader wraps that
 * hash as a single magpiesign header, and signBody turns a JSON object's top-level values into
 * strings and signs them the same way.
 */
package com.ixrotix.www.util;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求签名: 按key升序拼成 "k1=v1&k2=v2..." (null写成空), 取UTF-8的MD5小写十六进制
 */
public class VolleyUtil {

    private static final String MAGPIESIGN = "magpiesign";

    public static String sign(Map<String, String> map) {
        StringBuilder text = new StringBuilder();
        // TreeMap orders keys in natural String order, which is case-sensitive, so uppercase
        // letters sort before lowercase. Example: {b=2, a=1, c=null} gives a=1&b=2&c=.
        for (Map.Entry<String, String> e : new TreeMap<>(map).entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
        }
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(Charset.forName("UTF-8")));
            // %032x pads the result to 32 digits, because BigInteger drops leading zero bytes.
            return String.format("%032x", new BigInteger(1, md5));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 签名结果作为要发送的请求头 */
    public static Map<String, String> signHeader(Map<String, String> map) {
        Map<String, String> headers = new HashMap<>();
        headers.put(MAGPIESIGN, sign(map));
        return headers;
    }

    /** 响应body(JSON对象)的签名, 用来和响应头的sign比对 */
    public static String signBody(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        Map<String, String> map = new TreeMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Nested objects and arrays are signed as their JSON text, numbers as their toString
            // form, and JSON null as an empty value.
            map.put(key, json.isNull(key) ? null : json.get(key).toString());
        }
        return sign(map);
    }
}
