package org.xx.armory.rpc;

/**
 * RPC请求或响应携带的Cookie。
 */
public final class RpcCookie {

    /**
     * 名称。
     */
    private final String name;

    /**
     * 值。
     */
    private final String value;

    /**
     * 最大存活时间（秒），负数表示会话Cookie。
     */
    private final long maxAge;

    /**
     * 所属域名。
     */
    private final String domain;

    /**
     * 所属路径。
     */
    private final String path;

    /**
     * 构造Cookie。
     *
     * @param name   名称。
     * @param value  值。
     * @param maxAge 最大存活时间（秒）。
     * @param domain 所属域名。
     * @param path   所属路径。
     */
    public RpcCookie(String name, String value, long maxAge, String domain, String path) {
        // Values are stored as given without checks, so any of them may be null. The object is
        // immutable after this.
        this.name = name;
        this.value = value;
        this.maxAge = maxAge;
        this.domain = domain;
        this.path = path;
    }

    /**
     * 返回名称。
     *
     * @return 名称。
     */
    public String getName() {
        return this.name;
    }

    /**
     * 返回值。
     *
     * @return 值。
     */
    public String getValue() {
        return this.value;
    }

    /**
     * 返回最大存活时间（秒）。
     *
     * @return 最大存活时间（秒）。
     */
    public long getMaxAge() {
        // A negative value marks a session cookie, so callers must keep the sign when copying it.
        return this.maxAge;
    }

    /**
     * 返回所属域名。
     *
     * @return 所属域名。
     */
    public String getDomain() {
        return this.domain;
    }

    /**
     * 返回所属路径。
     *
     * @return 所属路径。
     */
    public String getPath() {
        return this.path;
    }
}
