package org.xx.armory.rpc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

/**
 * RPC请求。
 */
public final class RpcRequest {

    /**
     * 请求动作。
     */
    private final RpcVerb verb;

    /**
     * 请求路径。
     */
    private final String path;

    /**
     * 查询字符串。
     */
    private final String queryString;

    /**
     * 请求内容的类型。
     */
    private final String contentType;

    /**
     * 请求内容。
     */
    private final byte[] body;

    /**
     * 请求携带的Cookie。
     */
    private final Collection<RpcCookie> cookies;

    /**
     * 构造RPC请求。
     *
     * @param verb        请求动作。
     * @param path        请求路径。
     * @param queryString 查询字符串。
     * @param contentType 请求内容的类型。
     * @param body        请求内容。
     * @param cookies     请求携带的Cookie。
     */
    public RpcRequest(RpcVerb verb, String path, String queryString, String contentType, byte[] body, Collection<RpcCookie> cookies) {
        this.verb = verb;
        this.path = path;
        this.queryString = queryString;
        this.contentType = contentType;
        // The array is kept, not copied, so later changes by the caller show through getBody and
        // getInputStream. A null body makes both throw NullPointerException.
        this.body = body;
        // Kept as given and returned as is by getCookies, so it may be null or shared with the
        // caller.
        this.cookies = cookies;
    }

    /**
     * 返回请求动作。
     *
     * @return 请求动作。
     */
    public RpcVerb getVerb() {
        return this.verb;
    }

    /**
     * 返回请求路径。
     *
     * @return 请求路径。
     */
    public String getPath() {
        return this.path;
    }

    /**
     * 返回查询字符串。
     *
     * @return 查询字符串。
     */
    public String getQueryString() {
        return this.queryString;
    }

    /**
     * 返回请求内容的类型。
     *
     * @return 请求内容的类型。
     */
    public String getContentType() {
        return this.contentType;
    }

    /**
     * 返回请求内容的UTF-8文本。
     *
     * @return 请求内容的文本。
     */
    public String getBody() {
        // Decodes again on every call. Invalid UTF-8 bytes become U+FFFD instead of raising an
        // error.
        return new String(this.body, StandardCharsets.UTF_8);
    }

    /**
     * 返回读取请求内容的输入流，每次调用返回新的流。
     *
     * @return 读取请求内容的输入流。
     */
    public InputStream getInputStream() {
        // Each stream starts at the first byte, so the body can be read more than once.
        return new ByteArrayInputStream(this.body);
    }

    /**
     * 返回请求携带的Cookie。
     *
     * @return 请求携带的Cookie。
     */
    public Collection<RpcCookie> getCookies() {
        return this.cookies;
    }

    /**
     * 返回请求的文本表示，形如“GET /path?query”。
     *
     * @return 请求的文本表示。
     */
    @Override
    public String toString() {
        // A null or empty query string omits the '?', giving "GET /a" rather than "GET /a?".
        if (this.queryString == null || this.queryString.isEmpty()) {
            return this.verb + " " + this.path;
        }

        return this.verb + " " + this.path + "?" + this.queryString;
    }
}
