package org.xx.armory.db;

/**
 * 参数值的匹配方式。
 */
public enum MatchType {
    /**
     * 精确匹配。
     */
    EXACT,

    /**
     * 包含匹配，值被包装为"%值%"。
     */
    CONTAINS
}
