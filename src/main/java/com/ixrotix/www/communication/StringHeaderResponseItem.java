/*
 * Holds a response header map and a body string, built by StringHeaderRequest.toItem and read by
 * listeners through GetHeaders and GetBody.
 */
package com.ixrotix.www.communication;

import java.util.Map;

/**
 * 带响应头的字符串响应: 响应头 + UTF-8 body
 */
public class StringHeaderResponseItem {

    private final Map<String, String> headers;
    private final String body;

    public StringHeaderResponseItem(Map<String, String> headers, String body) {
        this.headers = headers;
        this.body = body;
    }

    public Map<String, String> GetHeaders() {
        return headers;
    }

    public String GetBody() {
        return body;
    }
}
