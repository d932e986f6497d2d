package org.xx.armory.db;

import java.util.Date;

/**
 * 把一行数据映射为对象。
 *
 * @param <T> 映射结果的类型。
 */
@FunctionalInterface
public interface Mapper<T> {
    /**
     * 映射一行数据。
     *
     * @param row 数据行。
     * @return 映射结果。
     */
    T map(DbRow row);

    /**
     * @param row 数据行。
     * @return 第0列的整数值。
     */
    static Integer toInt(DbRow row) {
        // Helpers for single-column queries, used as method references, e.g. session.query(sql,
        // Mapper::toLong).
        return row.getInteger(0);
    }

    /**
     * @param row 数据行。
     * @return 第0列的长整数值。
     */
    static Long toLong(DbRow row) {
        return row.getLong(0);
    }

    /**
     * @param row 数据行。
     * @return 第0列的文本值。
     */
    static String toStr(DbRow row) {
        return row.getString(0);
    }

    /**
     * @param row 数据行。
     * @return 第0列的日期值。
     */
    static Date toDate(DbRow row) {
        return row.getDate(0);
    }
}
