package org.xx.armory.rpc.routing;

import java.util.Map;

/**
 * 路由匹配得到的路径数据。
 */
public final class RouteData {

    /**
     * 匹配的路由。
     */
    private final Route route;

    /**
     * 路径段名称到值的映射。
     */
    private final Map<String, String> values;

    /**
     * 构造路径数据。
     *
     * @param route  匹配的路由。
     * @param values 路径段名称到值的映射。
     */
    RouteData(Route route, Map<String, String> values) {
        this.route = route;
        this.values = values;
    }

    /**
     * 返回匹配的路由。
     *
     * @return 匹配的路由。
     */
    public Route getRoute() {
        return this.route;
    }

    /**
     * 返回路径段的值。
     *
     * @param name         路径段名称。
     * @param defaultValue 不存在时返回的默认值。
     * @return 路径段的值。
     */
    public String get(String name, String defaultValue) {
        // Values are the raw matched text and are not URL-decoded here. A name not in the pattern
        // gives the default.
        return this.values.getOrDefault(name, defaultValue);
    }
}
