package org.xx.armory.db;

import java.sql.Types;

/**
 * 参数类型。
 */
public enum ParameterType {
    STRING(Types.VARCHAR),
    INTEGER(Types.INTEGER),
    LONG(Types.BIGINT),
    DECIMAL(Types.DECIMAL),
    BOOLEAN(Types.BOOLEAN),
    DATE(Types.TIMESTAMP);

    private final int sqlType;

    ParameterType(int sqlType) {
        this.sqlType = sqlType;
    }

    /**
     * @return 对应的{@link Types}代码。
     */
    int getSqlType() {
        return this.sqlType;
    }
}
