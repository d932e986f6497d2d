package org.xx.armory.config.data;

/**
 * Redis 数据源配置。
 */
public final class RedisSection {
    private final String uri;
    private final int timeout;

    /**
     * 构造 Redis 数据源配置。
     *
     * @param uri     连接 URI
     * @param timeout 超时时间（毫秒）
     */
    public RedisSection(String uri, int timeout) {
        this.uri = uri;
        // Stored as parsed; the 2000 default is applied by the provider, not here.
        this.timeout = timeout;
    }

    /**
     * 返回连接 URI。
     *
     * @return 连接 URI
     */
    public String getUri() {
        return this.uri;
    }

    /**
     * 返回超时时间（毫秒），默认为 2000。
     *
     * @return 超时时间
     */
    public int getTimeout() {
        return this.timeout;
    }
}
