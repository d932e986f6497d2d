package org.xx.armory.db;

import java.net.URI;

import redis.clients.jedis.JedisPool;

/**
 * 创建Redis连接池。
 */
public final class JedisPoolFactory {
    private JedisPoolFactory() {
    }

    /**
     * 创建Redis连接池。
     *
     * @param uri     Redis地址。
     * @param timeout 超时毫秒数。
     * @return 新创建的连接池。
     */
    public static JedisPool createPool(String uri, int timeout) {
        // URI.create throws IllegalArgumentException on a malformed URI; the caller owns and must
        // close the pool.
        return new JedisPool(URI.create(uri), timeout);
    }
}
