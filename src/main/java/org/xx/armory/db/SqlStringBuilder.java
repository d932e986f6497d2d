/*
 * Collects SQL fragments in order and joins them with one separator. Callers can add conditions
 * one at a time and join them with, for example, " AND " without tracking which fragment comes
 * first.
 */
package org.xx.armory.db;

import java.util.ArrayList;
import java.util.List;

/**
 * 用分隔符连接各部分的SQL构造器。
 */
public final class SqlStringBuilder {
    private final String separator;
    private final List<String> parts = new ArrayList<>();

    /**
     * 构造SQL构造器。
     *
     * @param separator 各部分之间的分隔符。
     */
    public SqlStringBuilder(String separator) {
        this.separator = separator;
    }

    /**
     * 追加一部分。
     *
     * @param part 追加的部分。
     * @return 此构造器。
     */
    public SqlStringBuilder append(String part) {
        this.parts.add(part);
        return this;
    }

    /**
     * @return 是否没有任何部分。
     */
    public boolean isEmpty() {
        return this.parts.isEmpty();
    }

    /**
     * @return 用分隔符连接各部分得到的文本。
     */
    public String build() {
        // With no parts the result is an empty string, and a single part gets no separator.
        return String.join(this.separator, this.parts);
    }
}
