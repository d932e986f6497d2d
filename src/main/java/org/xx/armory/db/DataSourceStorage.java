/*
 * Builds a HikariCP pool from the data source section with the given name in the current global
 * configuration. Each call creates a new pool, so asking twice gives two pools, and the caller
 * must close each one.
 */
package org.xx.armory.db;

import javax.sql.DataSource;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import org.xx.armory.config.ConfigurationException;
import org.xx.armory.config.ConfigurationManager;
import org.xx.armory.config.data.DataSourceSection;

/**
 * 根据配置创建数据源。
 */
public final class DataSourceStorage {
    private DataSourceStorage() {
    }

    /**
     * 按名称创建一个新的连接池数据源，由调用者负责关闭。
     *
     * @param name 数据源名称。
     * @return 新创建的数据源。
     * @throws ConfigurationException 如果没有配置该名称的数据源。
     */
    public static DataSource getDataSource(String name) {
        // Also throws ConfigurationException when no configuration has been registered yet.
        DataSourceSection section = ConfigurationManager.getConfiguration().getData().getDataSource(name);
        if (section == null) {
            throw new ConfigurationException("cannot find data source: " + name);
        }

        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(section.getUrl());
        config.setUsername(section.getUser());
        config.setPassword(section.getPassword());
        // The pool is named after the configured data source name, so each pool can be told apart
        // in Hikari's logs.
        config.setPoolName(name);
        return new HikariDataSource(config);
    }
}
