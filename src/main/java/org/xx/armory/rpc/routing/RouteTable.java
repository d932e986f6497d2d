/*
 * Holds routes in the order they were added and returns the first whose verb equals the request's
 * and whose pattern matches the whole path. Earlier routes therefore win over later overlapping
 * ones. The copy-on-write list lets lookups run while routes are being added, and each lookup
 * iterates over a snapshot.
 */
package org.xx.armory.rpc.routing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.xx.armory.rpc.RpcVerb;

/**
 * 路由表。
 */
public final class RouteTable {

    /**
     * 所有路由，按加入的顺序。
     */
    private final List<Route> routes = new CopyOnWriteArrayList<>();

    /**
     * 加入路由。
     *
     * @param route 路由。
     */
    public void add(Route route) {
        this.routes.add(route);
    }

    /**
     * 加入另一个路由表中的所有路由。
     *
     * @param other 另一个路由表。
     */
    public void addAll(RouteTable other) {
        // Copies the other table's routes as they are now; routes added to it later are not seen
        // here.
        this.routes.addAll(other.routes);
    }

    /**
     * 返回所有路由的流。
     *
     * @return 所有路由的流。
     */
    public Stream<Route> stream() {
        return this.routes.stream();
    }

    /**
     * 寻找第一个动作相同且模式匹配整个路径的路由。
     *
     * @param path 请求路径。
     * @param verb 请求动作。
     * @return 匹配结果，找不到时返回{@code null}。
     */
    public MatchResult find(String path, RpcVerb verb) {
        for (Route route : this.routes) {
            // Verbs are compared by identity, so an UNKNOWN request matches only routes declared
            // with UNKNOWN.
            if (route.getVerb() != verb) {
                continue;
            }

            var values = route.match(path);
            if (values != null) {
                // The same route is placed both in the result and in its route data.
                return new MatchResult(route, new RouteData(route, values));
            }
        }

        return null;
    }

    /**
     * 路由匹配结果。
     */
    public static final class MatchResult {

        /**
         * 匹配的路由。
         */
        private final Route route;

        /**
         * 路径数据。
         */
        private final RouteData routeData;

        private MatchResult(Route route, RouteData routeData) {
            this.route = route;
            this.routeData = routeData;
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
         * 返回路径数据。
         *
         * @return 路径数据。
         */
        public RouteData getRouteData() {
            return this.routeData;
        }
    }
}
