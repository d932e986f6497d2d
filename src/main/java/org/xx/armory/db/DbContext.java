package org.xx.armory.db;

/**
 * 可以注入{@link SessionFactory}的数据库上下文。
 */
public interface DbContext {
    /**
     * 设置会话工厂。
     *
     * @param sessionFactory 会话工厂。
     */
    void setSessionFactory(SessionFactory sessionFactory);
}
