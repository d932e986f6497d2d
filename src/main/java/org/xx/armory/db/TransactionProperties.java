package org.xx.armory.db;

/**
 * 事务属性。
 */
public final class TransactionProperties {
    /**
     * All three flags are final, so a transaction keeps the settings it was built with. Changing
     * them means passing a new instance.
     */
    private final boolean autoCommit;
    private final boolean readOnly;
    private final boolean serializable;

    /**
     * 构造事务属性。
     *
     * @param autoCommit   是否自动提交。
     * @param readOnly     是否只读。
     * @param serializable 是否使用可串行化隔离级别。
     */
    public TransactionProperties(boolean autoCommit, boolean readOnly, boolean serializable) {
        this.autoCommit = autoCommit;
        this.readOnly = readOnly;
        this.serializable = serializable;
    }

    /**
     * @return 是否自动提交。
     */
    public boolean isAutoCommit() {
        return this.autoCommit;
    }

    /**
     * @return 是否只读。
     */
    public boolean isReadOnly() {
        return this.readOnly;
    }

    /**
     * @return 是否使用可串行化隔离级别。
     */
    public boolean isSerializable() {
        return this.serializable;
    }
}
