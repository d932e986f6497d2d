package org.xx.armory.service.data;

import java.util.Collection;
import java.util.Date;
import java.util.Optional;

/**
 * 字典项提供者接口。
 */
public interface DictProvider {

    /**
     * 加入字典项。
     *
     * @param categoryId 分类ID。
     * @param item       字典项。
     */
    void put(int categoryId, DictItem item);

    /**
     * 根据键获取字典项。
     *
     * @param categoryId 分类ID。
     * @param key        键。
     * @return 字典项，找不到时为空。
     */
    Optional<DictItem> get(int categoryId, String key);

    /**
     * 获取分类下的所有字典项。
     *
     * @param categoryId 分类ID。
     * @return 所有字典项。
     */
    Collection<DictItem> getAll(int categoryId);

    /**
     * 删除字典项。
     *
     * @param categoryId 分类ID。
     * @param key        键。
     */
    void delete(int categoryId, String key);

    /**
     * 获取分类的最后写入时间。
     *
     * @param categoryId 分类ID。
     * @return 最后写入时间。
     */
    Date getLastWriteTime(int categoryId);
}
