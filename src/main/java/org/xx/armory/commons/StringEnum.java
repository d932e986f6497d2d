package org.xx.armory.commons;

/**
 * 具有字符串值的枚举。
 */
public interface StringEnum {
    /**
     * 返回枚举的字符串值。
     *
     * @return 枚举的字符串值。
     */
    String getValue();
}
