package org.xx.armory.commons;

/**
 * 值转换工具。
 */
public final class Converter {
    private Converter() {
    }

    /**
     * 将对象转换为字符串。
     *
     * @param value 对象。
     * @return 对象的字符串形式，对象是{@code null}时返回空字符串。
     */
    public static String toString(Object value) {
        // Never returns null, so null and the empty string look the same.
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * 根据整数值查找枚举常量。
     *
     * @param constants 所有枚举常量。
     * @param value     整数值。
     * @param <E>       枚举类型。
     * @return 整数值对应的枚举常量。
     * @throws IllegalArgumentException 找不到对应的枚举常量时抛出。
     */
    public static <E extends ValueEnum> E toValueEnum(E[] constants, long value) {
        for (E constant : constants) {
            // Linear scan, and the first constant with the value wins.
            if (constant.getValue() == value) {
                return constant;
            }
        }
        throw new IllegalArgumentException("illegal enum value: " + value);
    }

    /**
     * 根据字符串值查找枚举常量。
     *
     * @param constants 所有枚举常量。
     * @param value     字符串值，必须完全相同。
     * @param <E>       枚举类型。
     * @return 字符串值对应的枚举常量。
     * @throws IllegalArgumentException 找不到对应的枚举常量时抛出。
     */
    public static <E extends StringEnum> E toStringEnum(E[] constants, String value) {
        for (E constant : constants) {
            // Case-sensitive. A null value matches nothing and throws.
            if (constant.getValue().equals(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException("illegal enum value: " + value);
    }
}
