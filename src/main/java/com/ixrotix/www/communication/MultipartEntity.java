/*
 * Builds a multipart/form-data body in memory. Each add call appends one part to a byte buffer:
 * the boundary line, the part's headers, its data and a CRLF. getBody returns that buffer followed
 * by the closing boundary line. getContentType supplies the header value carrying the same
 * boundary, so both must come from the same instance.
 */
package com.ixrotix.www.communication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * multipart/form-data 的请求体: 文本段和二进制段
 */
public class MultipartEntity {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * Fixed when the entity is created and shared by every part, the closing line and
     * getContentType.
     */
    private final String boundary = "----MultipartBoundary" + System.currentTimeMillis();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void addStringPart(String name, String value) {
        writePart("Content-Disposition: form-data; name=\"" + name + "\"\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n\r\n", value.getBytes(UTF_8));
    }

    public void addBinaryPart(String name, byte[] data, String mimeType, String fileName) {
        writePart("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: " + mimeType + "\r\n\r\n", data);
    }

    private void writePart(String head, byte[] data) {
        try {
            out.write(("--" + boundary + "\r\n" + head).getBytes(UTF_8));
            out.write(data);
            out.write("\r\n".getBytes(UTF_8));
        } catch (IOException e) {
            // ByteArrayOutputStream does not fail on write, so the checked exception is only
            // rethrown as unchecked.
            throw new IllegalStateException(e);
        }
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    /**
     * Leaves the buffer untouched, so two calls give the same bytes and parts added later are
     * included in the next call. Example with one string part a=b: --B, CRLF, the disposition and
     * content-type lines, a blank line, b, CRLF, then --B-- and CRLF.
     */
    public byte[] getBody() {
        byte[] parts = out.toByteArray();
        byte[] end = ("--" + boundary + "--\r\n").getBytes(UTF_8);
        byte[] body = new byte[parts.length + end.length];
        System.arraycopy(parts, 0, body, 0, parts.length);
        System.arraycopy(end, 0, body, parts.length, end.length);
        return body;
    }
}
