package org.xx.armory.commons;

/**
 * 名称和值的组合。
 */
public class NameObject {

    /**
     * 名称。
     */
    private final String name;

    /**
     * 值。
     */
    private final Object object;

    /**
     * 构造名称和值的组合。
     *
     * @param name   名称。
     * @param object 值。
     */
    public NameObject(String name, Object object) {
        // Both fields are fixed at construction and may be null.
        this.name = name;
        this.object = object;
    }

    /**
     * 返回名称。
     *
     * @return 名称。
     */
    public String getName() {
        return this.name;
    }

    /**
     * 返回值。
     *
     * @return 值。
     */
    public Object getObject() {
        return this.object;
    }
}
