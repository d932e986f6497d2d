/*
 * Turns SQL that contains #name# and $name$ markers into a PreparedStatement on the connection of
 * the transaction manager's current transaction. It binds the named parameters, runs the statement
 * and maps the rows. Callers first create parameters with newParameter and may set paging, then
 * call update, query or querySingle. Each of these goes through execute, which clears all
 * parameters and paging afterwards, whether or not the statement succeeded. The parameter map and
 * paging fields are plain mutable state, so a session handles one chain of calls at a time.
 */
package org.xx.armory.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * 数据库会话，在事务管理器的当前事务上执行SQL。
 * <p>
 * SQL中的{@code #name#}绑定命名参数，{@code $name$}直接替换为参数值的文本。参数和分页只作用于下一条语句。
 * </p>
 */
public final class Session implements AutoCloseable {
    private final TransactionManager transactionManager;
    private final String pageFormat;
    /**
     * Keyed by name, so creating a parameter with an existing name replaces the earlier one.
     */
    private final Map<String, Parameter> parameters = new HashMap<>();
    private int startRowIndex;
    private int maximumRows;

    /**
     * 构造会话。
     *
     * @param transactionManager 事务管理器。
     * @param pageFormat         分页格式，依次以SQL、起始行和最大行数格式化。
     */
    public Session(TransactionManager transactionManager, String pageFormat) {
        this.transactionManager = transactionManager;
        this.pageFormat = pageFormat;
    }

    /**
     * 创建命名参数。
     *
     * @param name 参数名。
     * @return 新参数。
     */
    public Parameter newParameter(String name) {
        Parameter parameter = new Parameter();
        this.parameters.put(name, parameter);
        return parameter;
    }

    /**
     * 设置分页的起始行，从0开始。
     *
     * @param startRowIndex 起始行。
     * @return 此会话。
     */
    public Session setStartRowIndex(int startRowIndex) {
        this.startRowIndex = startRowIndex;
        return this;
    }

    /**
     * 设置分页的最大行数，大于0时才分页。
     *
     * @param maximumRows 最大行数。
     * @return 此会话。
     */
    public Session setMaximumRows(int maximumRows) {
        this.maximumRows = maximumRows;
        return this;
    }

    /**
     * 执行更新语句。
     *
     * @param sql SQL文本。
     * @return 受影响的行数。
     */
    public int update(String sql) {
        return execute(sql, false, PreparedStatement::executeUpdate);
    }

    /**
     * 执行查询，每行映射为一个结果。
     *
     * @param sql    SQL文本。
     * @param mapper 映射器。
     * @param <T>    结果类型。
     * @return 所有结果。
     */
    public <T> List<T> query(String sql, Mapper<T> mapper) {
        return execute(sql, true, ps -> {
            List<T> result = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(mapper.map(new DbRow(rs)));
                }
            }
            return result;
        });
    }

    /**
     * 执行查询，键相同的多行合并为一个结果。
     *
     * @param sql    SQL文本。
     * @param mapper 映射器。
     * @param <K>    键类型。
     * @param <C>    子项类型。
     * @param <R>    结果类型。
     * @return 所有结果。
     */
    public <K, C, R> List<R> query(String sql, ManyToOneMapper<K, C, R> mapper) {
        // An identity mapper first reads every row into a DbRow, then the rows are folded, so the
        // whole result is held in memory before merging.
        return mapper.fold(query(sql, row -> row));
    }

    /**
     * 执行查询，返回第一行的映射结果。
     *
     * @param sql    SQL文本。
     * @param mapper 映射器。
     * @param <T>    结果类型。
     * @return 第一行的映射结果，没有行或者结果为null时为空。
     */
    public <T> Optional<T> querySingle(String sql, Mapper<T> mapper) {
        return execute(sql, true, ps -> {
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is read and any other rows are ignored. A mapper that returns
                // null also gives an empty Optional.
                return rs.next() ? Optional.ofNullable(mapper.map(new DbRow(rs))) : Optional.empty();
            }
        });
    }

    /**
     * 关闭会话，丢弃未使用的参数和分页。
     */
    @Override
    public void close() {
        clear();
    }

    private <T> T execute(String sql, boolean paged, Work<T> work) {
        // Assigned before the try so the catch block can report the expanded SQL, including
        // paging, that was actually prepared.
        String text = sql;
        try {
            List<Parameter> bindings = new ArrayList<>();
            text = parse(sql, bindings);
            // Paging applies only to queries. For example, the postgres format with startRowIndex
            // 20 and maximumRows 10 turns SELECT ... into SELECT ... LIMIT 10 OFFSET 20, while a
            // maximumRows of 0 or less leaves the SQL unchanged. Locale.ROOT keeps the numbers in
            // plain digits whatever the default locale is.
            if (paged && this.maximumRows > 0) {
                text = String.format(Locale.ROOT, this.pageFormat, text, this.startRowIndex, this.maximumRows);
            }
            // The statement is closed after work returns. The connection belongs to the
            // transaction and stays open.
            try (PreparedStatement ps = this.transactionManager.current().getConnection().prepareStatement(text)) {
                for (int i = 0; i < bindings.size(); i++) {
                    // Placeholders are numbered in the order the # markers appear, so a parameter
                    // used twice is bound twice.
                    bind(ps, i + 1, bindings.get(i));
                }
                return work.apply(ps);
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("cannot execute sql: " + text, ex);
        } finally {
            // Runs on success and failure alike, including an unknown-parameter error, so
            // parameters and paging never carry over to the next statement.
            clear();
        }
    }

    private String parse(String sql, List<Parameter> bindings) {
        StringBuilder text = new StringBuilder(sql.length());
        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            // An opening # or $ with no matching closing one is copied as a plain character, so
            // a#b stays a#b.
            int end = c == '#' || c == '$' ? sql.indexOf(c, i + 1) : -1;
            if (end < 0) {
                text.append(c);
                i++;
                continue;
            }

            String name = sql.substring(i + 1, end);
            Parameter parameter = this.parameters.get(name);
            if (parameter == null) {
                // Every marker must name a parameter created since the last statement, because
                // execute cleared all older ones.
                throw new IllegalArgumentException("unknown parameter: " + name);
            }
            if (c == '#') {
                text.append('?');
                bindings.add(parameter);
            } else if (parameter.value != null) {
                // A $name$ value is inserted as its toString text instead of being bound, and no
                // match wrapping is applied. A null value inserts nothing.
                text.append(parameter.value);
            }
            i = end + 1;
        }
        return text.toString();
    }

    private static void bind(PreparedStatement ps, int index, Parameter parameter) throws SQLException {
        Object value = parameter.value;
        if (value == null) {
            // If no type was set, a null value is bound as VARCHAR.
            ps.setNull(index, parameter.type != null ? parameter.type.getSqlType() : Types.VARCHAR);
            return;
        }
        if (value instanceof Date && !(value instanceof Timestamp)) {
            // A plain Date is converted to Timestamp, a JDBC type that keeps both date and time.
            value = new Timestamp(((Date) value).getTime());
        }
        if (parameter.match == MatchType.CONTAINS) {
            // For example, abc becomes %abc%. This runs after the date conversion and makes any
            // value, even a number, into text.
            value = "%" + value + "%";
        }
        if (parameter.type != null) {
            ps.setObject(index, value, parameter.type.getSqlType());
        } else {
            ps.setObject(index, value);
        }
    }

    private void clear() {
        this.parameters.clear();
        this.startRowIndex = 0;
        this.maximumRows = 0;
    }

    /**
     * 在语句上执行的操作。
     */
    @FunctionalInterface
    private interface Work<T> {
        T apply(PreparedStatement ps) throws SQLException;
    }

    /**
     * 命名参数。
     */
    public final class Parameter {
        private int size;
        private Object value;
        private MatchType match = MatchType.EXACT;
        private ParameterType type;

        private Parameter() {
        }

        /**
         * 设置参数长度。
         *
         * @param size 参数长度。
         * @return 此参数。
         */
        public Parameter setSize(int size) {
            this.size = size;
            return this;
        }

        /**
         * 设置参数值。
         *
         * @param value 参数值。
         * @return 此参数。
         */
        public Parameter setValue(Object value) {
            this.value = value;
            return this;
        }

        /**
         * 设置匹配方式。
         *
         * @param match 匹配方式。
         * @return 此参数。
         */
        public Parameter setMatch(MatchType match) {
            this.match = match;
            return this;
        }

        /**
         * 设置参数类型。
         *
         * @param type 参数类型。
         * @return 此参数。
         */
        public Parameter setType(ParameterType type) {
            this.type = type;
            return this;
        }

        /**
         * @return 所属的会话。
         */
        public Session then() {
            // Returns the enclosing session so parameter setup can chain straight into paging or
            // execution calls.
            return Session.this;
        }
    }
}
