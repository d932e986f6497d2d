package org.xx.armory.commons;

/**
 * 参数校验工具。
 */
public final class Validators {
    private Validators() {
    }

    /**
     * 校验参数不是{@code null}。
     *
     * @param value 参数值。
     * @param name  参数名。
     * @param <T>   参数类型。
     * @return 参数值。
     * @throws IllegalArgumentException 参数是{@code null}时抛出。
     */
    public static <T> T notNull(T value, String name) {
        if (value == null) {
            throw new IllegalArgumentException("argument \"" + name + "\" cannot be null");
        }
        return value;
    }

    /**
     * 校验参数不是{@code null}且不只包含空白字符。
     *
     * @param value 参数值。
     * @param name  参数名。
     * @return 参数值，不去除空白。
     * @throws IllegalArgumentException 参数是空白时抛出。
     */
    public static String notBlank(String value, String name) {
        // isBlank treats whitespace-only strings as blank.
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("argument \"" + name + "\" cannot be blank");
        }
        // Returned untrimmed; callers trim when needed.
        return value;
    }

    /**
     * 校验数组不是{@code null}且不为空。
     *
     * @param value 参数值。
     * @param name  参数名。
     * @return 参数值。
     * @throws IllegalArgumentException 数组是{@code null}或为空时抛出。
     */
    public static int[] notEmpty(int[] value, String name) {
        if (value == null || value.length == 0) {
            throw new IllegalArgumentException("argument \"" + name + "\" cannot be empty");
        }
        return value;
    }

    /**
     * 校验参数大于下限。
     *
     * @param value 参数值。
     * @param name  参数名。
     * @param bound 下限（不含）。
     * @return 参数值。
     * @throws IllegalArgumentException 参数不大于下限时抛出。
     */
    public static int greaterThan(int value, String name, int bound) {
        // Equal to the bound fails: greaterThan(0, "n", 0) throws.
        if (value <= bound) {
            throw new IllegalArgumentException("argument \"" + name + "\" must be greater than " + bound + ", but was " + value);
        }
        return value;
    }

    /**
     * 校验参数大于或等于下限。
     *
     * @param value 参数值。
     * @param name  参数名。
     * @param bound 下限（含）。
     * @return 参数值。
     * @throws IllegalArgumentException 参数小于下限时抛出。
     */
    public static int greaterThanOrEqual(int value, String name, int bound) {
        if (value < bound) {
            throw new IllegalArgumentException("argument \"" + name + "\" must be greater than or equal to " + bound + ", but was " + value);
        }
        return value;
    }

    /**
     * 校验参数是有效的序号（不小于0）。
     *
     * @param value 参数值。
     * @param name  参数名。
     * @return 参数值。
     * @throws IllegalArgumentException 参数小于0时抛出。
     */
    public static int validIndex(int value, String name) {
        // Only the lower bound is checked; no upper limit applies.
        if (value < 0) {
            throw new IllegalArgumentException("argument \"" + name + "\" must be a valid index, but was " + value);
        }
        return value;
    }
}
