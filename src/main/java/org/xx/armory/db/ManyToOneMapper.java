package org.xx.armory.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 把键相同的多行数据合并为一个结果的映射器。
 *
 * @param <K> 键的类型。
 * @param <C> 子项的类型。
 * @param <R> 结果的类型。
 */
public abstract class ManyToOneMapper<K, C, R> {
    /**
     * 创建结果。
     *
     * @param key      键。
     * @param others   该键第一行的其它值。
     * @param children 该键所有非null的子项。
     * @return 结果。
     */
    protected abstract R createResult(K key, Object[] others, Collection<C> children);

    /**
     * @param row 数据行。
     * @return 行的键。
     */
    protected abstract K getKey(DbRow row);

    /**
     * @param row 数据行。
     * @return 行的其它值。
     */
    protected abstract Object[] getOthers(DbRow row);

    /**
     * @param row 数据行。
     * @return 行的子项，可以为null。
     */
    protected abstract C getChild(DbRow row);

    /**
     * 按键首次出现的顺序合并数据行。
     *
     * @param rows 数据行。
     * @return 合并后的结果。
     */
    final List<R> fold(List<DbRow> rows) {
        // Both maps share insertion order, so results follow the first appearance of each key;
        // rows need not be sorted by key.
        Map<K, Object[]> others = new LinkedHashMap<>();
        Map<K, List<C>> children = new LinkedHashMap<>();
        for (DbRow row : rows) {
            K key = getKey(row);
            // containsKey rather than a null check, so a null result from getOthers still marks
            // the key as seen.
            if (!others.containsKey(key)) {
                // Only the first row of a key supplies the other values; later rows add children
                // only.
                others.put(key, getOthers(row));
                children.put(key, new ArrayList<>());
            }
            C child = getChild(row);
            // A key whose rows all give null children still yields one result, with an empty
            // collection.
            if (child != null) {
                children.get(key).add(child);
            }
        }

        List<R> result = new ArrayList<>(others.size());
        for (Map.Entry<K, Object[]> entry : others.entrySet()) {
            result.add(createResult(entry.getKey(), entry.getValue(), children.get(entry.getKey())));
        }
        return result;
    }
}
