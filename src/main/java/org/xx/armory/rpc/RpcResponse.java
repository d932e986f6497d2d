/*
 * Mutable response holder that starts with status 200, an empty body and no content type. Callers
 * set fields one by one, or use the error helpers, which set the status, a UTF-8 plain text type
 * and the body together.
 */
package org.xx.armory.rpc;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * RPC响应。
 */
public final class RpcResponse {

    /**
     * 纯文本内容类型。
     */
    private static final String TEXT_CONTENT_TYPE = "text/plain; charset=utf-8";

    /**
     * 响应携带的Cookie。
     */
    private final List<RpcCookie> cookies = new ArrayList<>();

    /**
     * 状态码。
     */
    private int status = 200;

    /**
     * 响应内容的类型。
     */
    private String contentType;

    /**
     * 响应内容。
     */
    private byte[] body = new byte[0];

    /**
     * 返回状态码。
     *
     * @return 状态码。
     */
    public int getStatus() {
        return this.status;
    }

    /**
     * 设置状态码。
     *
     * @param status 状态码。
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * 返回响应内容的类型。
     *
     * @return 响应内容的类型。
     */
    public String getContentType() {
        return this.contentType;
    }

    /**
     * 设置响应内容的类型。
     *
     * @param contentType 响应内容的类型。
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * 返回响应内容。
     *
     * @return 响应内容。
     */
    public byte[] getBody() {
        // Returns the stored array itself, so changes the caller makes to it show up in the
        // response.
        return this.body;
    }

    /**
     * 设置响应内容。
     *
     * @param body 响应内容。
     */
    public void setBody(byte[] body) {
        this.body = body;
    }

    /**
     * 返回响应携带的Cookie，可修改。
     *
     * @return 响应携带的Cookie。
     */
    public List<RpcCookie> getCookies() {
        // Returns the live list, so cookies are added to the response by adding them to this list.
        return this.cookies;
    }

    /**
     * 响应400错误。
     */
    public void badRequest() {
        this.text(400, "Bad Request");
    }

    /**
     * 响应404错误。
     */
    public void notFound() {
        this.text(404, "Not Found");
    }

    /**
     * 响应403错误。
     */
    public void accessDenied() {
        this.text(403, "Forbidden");
    }

    /**
     * 响应500错误，内容为异常的消息。
     *
     * @param t 发生的异常。
     */
    public void exception(Throwable t) {
        // A null exception message gives an empty body rather than the text "null".
        this.text(500, Objects.toString(t.getMessage(), ""));
    }

    /**
     * 设置状态码和纯文本内容。
     */
    private void text(int status, String text) {
        this.status = status;
        this.contentType = TEXT_CONTENT_TYPE;
        // Replaces any earlier content. For example, notFound sets the nine UTF-8 bytes of "Not
        // Found".
        this.body = text.getBytes(StandardCharsets.UTF_8);
    }
}
