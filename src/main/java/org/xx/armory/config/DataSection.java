package org.xx.armory.config;

import java.util.Map;

import org.xx.armory.config.data.DataSourceSection;
import org.xx.armory.config.data.RedisSection;

/**
 * 数据配置节。
 */
public final class DataSection {
    private final Map<String, RedisSection> redis;
    private final Map<String, DataSourceSection> dataSources;

    DataSection(Map<String, RedisSection> redis, Map<String, DataSourceSection> dataSources) {
        // Map.copyOf gives immutable maps without the document order; only lookups by name are
        // offered.
        this.redis = Map.copyOf(redis);
        this.dataSources = Map.copyOf(dataSources);
    }

    /**
     * 返回指定名称的 Redis 配置。
     *
     * @param name 名称
     * @return Redis 配置，未配置时为 {@code null}
     */
    public RedisSection getRedis(String name) {
        // The immutable map rejects null keys, so a null name throws NullPointerException instead
        // of returning null.
        return this.redis.get(name);
    }

    /**
     * 返回指定名称的数据源配置。
     *
     * @param name 名称
     * @return 数据源配置，未配置时为 {@code null}
     */
    public DataSourceSection getDataSource(String name) {
        return this.dataSources.get(name);
    }
}
