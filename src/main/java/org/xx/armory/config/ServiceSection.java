/*
 * Holds the decorator sections in document order as an unmodifiable copy, so getDecorators always
 * returns the same list.
 */
package org.xx.armory.config;

import java.util.List;

/**
 * 服务配置节。
 */
public final class ServiceSection {
    private final List<DecoratorSection> decorators;

    ServiceSection(List<DecoratorSection> decorators) {
        this.decorators = List.copyOf(decorators);
    }

    /**
     * 返回所有装饰器配置，按文档顺序排列。
     *
     * @return 装饰器配置列表
     */
    public List<DecoratorSection> getDecorators() {
        return this.decorators;
    }
}
