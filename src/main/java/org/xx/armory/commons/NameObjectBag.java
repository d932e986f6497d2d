package org.xx.armory.commons;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonFormat;

import static org.xx.armory.commons.Validators.notBlank;
import static org.xx.armory.commons.Validators.notNull;

/**
 * 按加入顺序保存的名称和值的集合。
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public class NameObjectBag implements Iterable<NameObject>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 保存名称和值的表。
     */
    private final LinkedHashMap<String, Object> data;

    /**
     * 构造空的集合。
     */
    public NameObjectBag() {
        this.data = new LinkedHashMap<>();
    }

    /**
     * 构造集合并复制另一个集合的内容。
     *
     * @param other 被复制的集合，可以是{@code null}。
     */
    public NameObjectBag(NameObjectBag other) {
        // A shallow copy: values are shared, the table is not.
        this.data = other != null ? new LinkedHashMap<>(other.data) : new LinkedHashMap<>();
    }

    /**
     * 放入字符串值。
     *
     * @param name  名称。
     * @param value 值。
     */
    public void putString(String name, String value) {
        put(name, value);
    }

    /**
     * 放入日期值。
     *
     * @param name  名称。
     * @param value 值。
     */
    public void putDate(String name, Date value) {
        put(name, value);
    }

    /**
     * 放入布尔值。
     *
     * @param name  名称。
     * @param value 值。
     */
    public void putBoolean(String name, boolean value) {
        put(name, value);
    }

    /**
     * 放入整数值。
     *
     * @param name  名称。
     * @param value 值。
     */
    public void putLong(String name, long value) {
        put(name, value);
    }

    /**
     * 放入小数值。
     *
     * @param name  名称。
     * @param value 值。
     */
    public void putDecimal(String name, BigDecimal value) {
        put(name, value);
    }

    /**
     * 加入名称和值的组合。
     *
     * @param item 名称和值的组合。
     */
    public void add(NameObject item) {
        // Names are checked and trimmed by put.
        notNull(item, "item");
        put(item.getName(), item.getObject());
    }

    /**
     * 移除指定名称的值。
     *
     * @param name 名称。
     * @return 被移除的值，不存在时返回{@code null}。
     */
    public Object remove(String name) {
        // The name is trimmed, matching how put stores it.
        return this.data.remove(notBlank(name, "name").trim());
    }

    /**
     * 返回值的个数。
     *
     * @return 值的个数。
     */
    public int size() {
        return this.data.size();
    }

    /**
     * 按加入顺序遍历所有名称和值。
     *
     * @return 迭代器。
     */
    @Override
    public Iterator<NameObject> iterator() {
        // A new NameObject for each entry. Changing the bag during iteration is not supported.
        return this.data.entrySet().stream()
                .map(entry -> new NameObject(entry.getKey(), entry.getValue()))
                .iterator();
    }

    @Override
    public int hashCode() {
        return this.data.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Exact class match, so a subclass instance never equals a base bag.
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }
        // Map equality ignores order, so bags with the same entries in different orders are equal.
        return this.data.equals(((NameObjectBag) obj).data);
    }

    /**
     * 放入值，已存在的名称在原位置替换值。
     */
    private void put(String name, Object value) {
        // Names are trimmed, so " a " and "a" are one key. A repeated name keeps its first
        // position. Null values are allowed.
        this.data.put(notBlank(name, "name").trim(), value);
    }
}
