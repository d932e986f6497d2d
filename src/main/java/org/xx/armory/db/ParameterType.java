/*
 * Maps each parameter type to the java.sql.Types code that Session passes to setNull and
 * setObject.
 */
package org.xx.armory.db;

import java.sql.Types;

/**
 * 参数类型。
 */
public enum ParameterType {
    INTEGER(Types.INTEGER);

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
