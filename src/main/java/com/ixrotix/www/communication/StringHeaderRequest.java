/*
 * A Volley request whose result carries both the response headers and the body as UTF-8 text.
 * toItem, which MultipartRequest also uses, URL-decodes every header value into a case-insensitive
 * map. deliverResponse then hands the item to the listener on the main thread.
 */
package com.ixrotix.www.communication;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.TreeMap;

/**
 * 同时返回响应头和body的请求; server以URL编码(UTF-8)发送的头信息(如中文errmsg)解码后返回
 */
public class StringHeaderRequest extends Request<StringHeaderResponseItem> {

    private final Response.Listener<StringHeaderResponseItem> listener;

    public StringHeaderRequest(int method, String url, Response.Listener<StringHeaderResponseItem> listener,
                               Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<StringHeaderResponseItem> parseNetworkResponse(NetworkResponse response) {
        return Response.success(toItem(response), HttpHeaderParser.parseCacheHeaders(response));
    }

    static StringHeaderResponseItem toItem(NetworkResponse response) {
        // Case-insensitive, so a lookup of errmsg finds ErrMsg or ERRMSG as sent.
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, String> e : response.headers.entrySet()) {
            try {
                // URLDecoder also turns + into a space, so a value like a+b comes back as a b. A
                // value with a broken escape such as %zz throws IllegalArgumentException and is
                // kept raw instead.
                headers.put(e.getKey(), URLDecoder.decode(e.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
                headers.put(e.getKey(), e.getValue());
            }
        }
        // The body is always decoded as UTF-8, whatever charset the response declares.
        return new StringHeaderResponseItem(headers, new String(response.data, Charset.forName("UTF-8")));
    }

    @Override
    protected void deliverResponse(StringHeaderResponseItem response) {
        listener.onResponse(response);
    }
}
