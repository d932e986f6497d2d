/*
 * Stores named values in the order they are first bound, backed by a LinkedHashMap. values returns
 * the map's live view of the values, and iterator wraps each entry in a new BoundParam.
 */
package org.xx.armory.bindings;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * 按绑定顺序保存的参数集。
 */
public final class BoundParamCollection implements Iterable<BoundParam> {
    /**
     * 参数名和参数值。
     */
    private final LinkedHashMap<String, Object> params = new LinkedHashMap<>();

    /**
     * 放入参数。
     *
     * @param name  参数名。
     * @param value 参数值。
     */
    public void put(String name, Object value) {
        // A duplicate name keeps its first position, and the last value wins.
        this.params.put(name, value);
    }

    /**
     * 按绑定顺序返回所有参数值。
     *
     * @return 所有参数值。
     */
    public Collection<Object> values() {
        return this.params.values();
    }

    /**
     * 返回参数个数。
     *
     * @return 参数个数。
     */
    public int size() {
        return this.params.size();
    }

    /**
     * 按绑定顺序遍历所有参数。
     *
     * @return 迭代器。
     */
    @Override
    public Iterator<BoundParam> iterator() {
        return this.params.entrySet().stream()
                .map(entry -> new BoundParam(entry.getKey(), entry.getValue()))
                .iterator();
    }
}
