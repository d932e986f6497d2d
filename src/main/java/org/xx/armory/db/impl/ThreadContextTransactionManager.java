/*
 * Keeps one transaction per thread and opens its connection lazily from the shared data source,
 * using properties the same thread set earlier. A caller sets properties, calls current() to get
 * or create the thread's transaction, uses its connection, commits, and closes it. Closing empties
 * the thread slot, so the next current() builds a fresh transaction with the properties set at
 * that time. Properties changed after a transaction exists do not affect that transaction.
 */
package org.xx.armory.db.impl;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.xx.armory.db.Transaction;
import org.xx.armory.db.TransactionManager;
import org.xx.armory.db.TransactionProperties;

/**
 * 按线程保存事务属性和当前事务的事务管理器。
 */
public final class ThreadContextTransactionManager implements TransactionManager {
    /**
     * Properties are never removed here, so later transactions on the same thread reuse them until
     * they are replaced.
     */
    private final ThreadLocal<TransactionProperties> properties = new ThreadLocal<>();
    private final ThreadLocal<Transaction> transaction = new ThreadLocal<>();
    private volatile DataSource dataSource;

    @Override
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void setProperties(TransactionProperties properties) {
        this.properties.set(properties);
    }

    @Override
    public Transaction current() {
        Transaction result = this.transaction.get();
        if (result == null) {
            TransactionProperties tp = this.properties.get();
            // When this thread has set no properties, the transaction uses auto-commit, is
            // writable and keeps the driver's default isolation.
            result = new ThreadTransaction(tp != null ? tp : new TransactionProperties(true, false, false));
            this.transaction.set(result);
        }
        return result;
    }

    /**
     * 当前线程的事务。
     */
    private final class ThreadTransaction implements Transaction {
        private final TransactionProperties properties;
        private Connection connection;

        private ThreadTransaction(TransactionProperties properties) {
            this.properties = properties;
        }

        @Override
        public Connection getConnection() {
            // A connection is opened only on first use, so a transaction that never touches the
            // database never takes one.
            if (this.connection == null) {
                try {
                    Connection c = ThreadContextTransactionManager.this.dataSource.getConnection();
                    try {
                        c.setAutoCommit(this.properties.isAutoCommit());
                        c.setReadOnly(this.properties.isReadOnly());
                        if (this.properties.isSerializable()) {
                            c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
                        }
                    } catch (SQLException ex) {
                        // Closes a connection whose setup failed so it does not leak before the
                        // exception is wrapped.
                        c.close();
                        throw ex;
                    }
                    this.connection = c;
                } catch (SQLException ex) {
                    throw new IllegalStateException("cannot open connection", ex);
                }
            }
            return this.connection;
        }

        @Override
        public void commit() {
            // There is nothing to commit when no connection was opened, and an auto-commit
            // connection has already committed each statement.
            if (this.connection == null || this.properties.isAutoCommit()) {
                return;
            }
            try {
                this.connection.commit();
            } catch (SQLException ex) {
                throw new IllegalStateException("cannot commit transaction", ex);
            }
        }

        @Override
        public void close() {
            // Empties the slot only if it still holds this transaction, so closing an old
            // transaction does not discard a newer one.
            if (ThreadContextTransactionManager.this.transaction.get() == this) {
                ThreadContextTransactionManager.this.transaction.remove();
            }
            if (this.connection == null) {
                return;
            }
            Connection c = this.connection;
            // Cleared before closing, so a second close returns early even if rollback or close
            // throws.
            this.connection = null;
            try (c) {
                if (!this.properties.isAutoCommit()) {
                    // Uncommitted work is rolled back before the connection closes. After commit()
                    // the rollback has nothing left to undo.
                    c.rollback();
                }
            } catch (SQLException ex) {
                throw new IllegalStateException("cannot close transaction", ex);
            }
        }
    }
}
