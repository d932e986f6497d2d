package org.xx.armory.db;

import org.xx.armory.commons.LifeCycle;

/**
 * 会话工厂。
 */
public interface SessionFactory extends LifeCycle {
    /**
     * 设置事务管理器，会话从它的当前事务取得连接。
     *
     * @param transactionManager 事务管理器。
     */
    void setTransactionManager(TransactionManager transactionManager);

    /**
     * 创建新会话。
     *
     * @return 新会话。
     */
    Session newSession();
}
