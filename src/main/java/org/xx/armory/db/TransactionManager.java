package org.xx.armory.db;

import javax.sql.DataSource;

/**
 * 事务管理器。
 */
public interface TransactionManager {
    /**
     * 设置数据源。
     *
     * @param dataSource 数据源。
     */
    void setDataSource(DataSource dataSource);

    /**
     * 设置新事务使用的属性。
     *
     * @param properties 事务属性。
     */
    void setProperties(TransactionProperties properties);

    /**
     * 返回当前事务，没有时开始一个新事务。
     *
     * @return 当前事务。
     */
    Transaction current();
}
