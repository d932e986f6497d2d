/*
 * Creates sessions that all get the same page format and whichever transaction manager is set when
 * newSession is called. newSession refuses to run until the factory's lifecycle is initialized.
 */
package org.xx.armory.db.impl;

import org.xx.armory.commons.AbstractLifeCycle;
import org.xx.armory.db.Session;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.TransactionManager;

/**
 * 会话工厂的实现，方言只决定分页的写法。
 */
public final class DefaultSessionFactory extends AbstractLifeCycle implements SessionFactory {
    private final String pageFormat;
    /**
     * Volatile so that a manager set on one thread is seen by sessions created on another. It
     * stays null until setTransactionManager is called.
     */
    private volatile TransactionManager transactionManager;

    /**
     * 构造会话工厂。
     *
     * @param pageFormat 分页格式，依次以SQL、起始行和最大行数格式化。
     */
    public DefaultSessionFactory(String pageFormat) {
        this.pageFormat = pageFormat;
    }

    @Override
    public void setTransactionManager(TransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    @Override
    public Session newSession() {
        assertInitialized();
        return new Session(this.transactionManager, this.pageFormat);
    }
}
