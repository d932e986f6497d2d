package org.xx.armory.bindings;

/**
 * 已绑定的参数。
 */
public final class BoundParam {
    /**
     * 参数名。
     */
    private final String name;

    /**
     * 参数值。
     */
    private final Object value;

    /**
     * 构造已绑定的参数。
     *
     * @param name  参数名。
     * @param value 参数值。
     */
    public BoundParam(String name, Object value) {
        // Neither field changes after construction. Nothing here checks them, so the name or the
        // value may be null.
        this.name = name;
        this.value = value;
    }

    /**
     * 返回参数名。
     *
     * @return 参数名。
     */
    public String getName() {
        return this.name;
    }

    /**
     * 返回参数值。
     *
     * @return 参数值。
     */
    public Object getValue() {
        return this.value;
    }
}
