package org.xx.armory.service.data;

/**
 * 字典项。
 */
public final class DictItem {

    /**
     * 键。
     */
    private final String key;

    /**
     * 值。
     */
    private final String value;

    /**
     * 上级项的键。
     */
    private final String parentKey;

    /**
     * 构造字典项。
     *
     * @param key       键。
     * @param value     值。
     * @param parentKey 上级项的键。
     */
    public DictItem(String key, String value, String parentKey) {
        this.key = key;
        this.value = value;
        // Nothing checks that parentKey names an existing item or differs from key, so dangling
        // parents and cycles pass through.
        this.parentKey = parentKey;
    }

    /**
     * 返回键。
     *
     * @return 键。
     */
    public String getKey() {
        return this.key;
    }

    /**
     * 返回值。
     *
     * @return 值。
     */
    public String getValue() {
        return this.value;
    }

    /**
     * 返回上级项的键。
     *
     * @return 上级项的键。
     */
    public String getParentKey() {
        return this.parentKey;
    }
}
