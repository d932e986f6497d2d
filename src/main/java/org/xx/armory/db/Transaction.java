package org.xx.armory.db;

import java.sql.Connection;

/**
 * 数据库事务。
 */
public interface Transaction extends AutoCloseable {
    /**
     * 返回事务使用的连接，第一次调用时按事务属性打开。
     *
     * @return 数据库连接。
     * @throws IllegalStateException 如果无法打开连接。
     */
    Connection getConnection();

    /**
     * 提交事务，未打开连接或者自动提交时什么也不做。
     */
    void commit();

    /**
     * 回滚未提交的内容，关闭连接并结束事务。
     */
    @Override
    void close();
}
