/*
 * Copies every column of the result set's current row into an array at construction, so the values
 * stay readable after the cursor moves or the set is closed. The typed getters convert those
 * stored objects leniently: numbers are narrowed, text is trimmed and parsed, and SQL null stays
 * null.
 */
package org.xx.armory.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;

/**
 * 结果集中的一行数据，构造时即读出所有列的值。列序号从0开始。
 */
public final class DbRow {
    private final Object[] values;

    /**
     * 从结果集的当前行构造。
     *
     * @param rs 结果集。
     * @throws SQLException 如果读取失败。
     */
    DbRow(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        this.values = new Object[md.getColumnCount()];
        for (int i = 0; i < this.values.length; i++) {
            switch (md.getColumnType(i + 1)) {
                case Types.DATE:
                case Types.TIMESTAMP:
                case Types.TIMESTAMP_WITH_TIMEZONE:
                    // Date-like columns are read as Timestamp, which extends java.util.Date, so
                    // getDate can return them directly.
                    this.values[i] = rs.getTimestamp(i + 1);
                    break;
                case Types.CLOB:
                case Types.NCLOB:
                    // LOB columns are read as strings while the row is current, so the text stays
                    // available after the cursor moves.
                    this.values[i] = rs.getString(i + 1);
                    break;
                default:
                    this.values[i] = rs.getObject(i + 1);
                    break;
            }
        }
    }

    /**
     * @param index 列序号。
     * @return 列的文本值。
     */
    public String getString(int index) {
        Object value = this.values[index];
        return value != null ? value.toString() : null;
    }

    /**
     * @param index 列序号。
     * @return 列的整数值。
     */
    public Integer getInteger(int index) {
        Object value = this.values[index];
        if (value == null) {
            return null;
        }
        // A non-number is parsed as text, so " 42 " gives 42. intValue narrows wider numbers, so
        // 3000000000L becomes a negative int.
        return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
    }

    /**
     * @param index 列序号。
     * @return 列的长整数值。
     */
    public Long getLong(int index) {
        Object value = this.values[index];
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    /**
     * @param index 列序号。
     * @return 列的布尔值：布尔值本身，非0的数字，或者文本"1"/"true"。
     */
    public Boolean getBoolean(int index) {
        Object value = this.values[index];
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Compared as a double, so 0.5 counts as true and only zero counts as false.
            return ((Number) value).doubleValue() != 0;
        }
        String text = value.toString().trim();
        // Any other text, such as "yes" or "0", gives false.
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    /**
     * @param index 列序号。
     * @return 列的日期值，数字被当作毫秒数。
     */
    public Date getDate(int index) {
        Object value = this.values[index];
        if (value == null) {
            return null;
        }
        // A value that is neither a Number nor a Date makes this cast throw ClassCastException.
        return value instanceof Number ? new Date(((Number) value).longValue()) : (Date) value;
    }
}
