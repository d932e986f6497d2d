package org.xx.armory.commons;

/**
 * 具有整数值的枚举。
 */
public interface ValueEnum {
    /**
     * 返回枚举的整数值。
     *
     * @return 枚举的整数值。
     */
    long getValue();
}
