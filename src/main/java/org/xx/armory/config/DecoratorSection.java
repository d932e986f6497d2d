/*
 * Describes one decorator element of the service section: its class attribute, its optional
 * factory attribute, and the name-to-text map of its property children.
 */
package org.xx.armory.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 装饰器配置节。
 */
public final class DecoratorSection {
    private final String className;
    private final String factoryName;
    private final Map<String, String> properties;

    DecoratorSection(String className, String factoryName, Map<String, String> properties) {
        this.className = className;
        this.factoryName = factoryName;
        // Copied into a LinkedHashMap so later changes to the caller's map have no effect, and the
        // property order is kept; the wrapper makes the returned map read-only.
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
    }

    /**
     * 返回装饰器的类名。
     *
     * @return 类名
     */
    public String getClassName() {
        return this.className;
    }

    /**
     * 返回工厂方法名，未配置时为空字符串。
     *
     * @return 工厂方法名
     */
    public String getFactoryName() {
        return this.factoryName;
    }

    /**
     * 返回装饰器的属性，按文档顺序排列。
     *
     * @return 属性名到属性值的映射
     */
    public Map<String, String> properties() {
        return this.properties;
    }
}
