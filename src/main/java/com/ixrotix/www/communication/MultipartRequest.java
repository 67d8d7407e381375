/*
 * A Volley POST that uploads the body built in its MultipartEntity along with caller-added
 * headers, and parses the reply through StringHeaderRequest.toItem into headers plus body. Callers
 * fill the parts and headers through getMultiPartEntity and addHeader before adding the request to
 * the queue, because getHeaders and getBody read them when the request is sent.
 */
package com.ixrotix.www.communication;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

/**
 * 上传文件的POST请求(multipart/form-data), 响应同 StringHeaderRequest
 */
public class MultipartRequest extends Request<StringHeaderResponseItem> {

    private final Response.Listener<StringHeaderResponseItem> listener;
    private final MultipartEntity multipartEntity = new MultipartEntity();
    private final Map<String, String> headers = new HashMap<>();

    public MultipartRequest(String url, Response.Listener<StringHeaderResponseItem> listener) {
        super(Method.POST, url, null);
        this.listener = listener;
    }

    public MultipartEntity getMultiPartEntity() {
        return multipartEntity;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public Map<String, String> getHeaders() {
        // Returns the live map, so headers added before sending are all included.
        return headers;
    }

    @Override
    public String getBodyContentType() {
        // Content type and body come from the same entity, so the boundary named in the header
        // matches the one in the body.
        return multipartEntity.getContentType();
    }

    @Override
    public byte[] getBody() {
        return multipartEntity.getBody();
    }

    @Override
    protected Response<StringHeaderResponseItem> parseNetworkResponse(NetworkResponse response) {
        // Any response that reaches parsing is delivered as a success; callers inspect headers
        // such as errmsg themselves.
        return Response.success(StringHeaderRequest.toItem(response), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(StringHeaderResponseItem response) {
        listener.onResponse(response);
    }
}
