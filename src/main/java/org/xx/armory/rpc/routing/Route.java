/*
 * When a route is constructed, its path pattern is turned into a regular expression and each
 * placeholder name is recorded in order. match tests a whole path and returns each name with the
 * text its segment captured. The verb, permissions and target class and method are only stored for
 * callers to read.
 */
package org.xx.armory.rpc.routing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xx.armory.rpc.RpcVerb;

/**
 * 路由，将匹配模式的请求路径映射到类的方法。
 * <p>
 * 模式由普通文本和{@code {name}}组成，每个{@code {name}}匹配一个非空的路径段（不含'/'）。
 */
public final class Route {

    /**
     * 路由名称。
     */
    private final String name;

    /**
     * 路径模式。
     */
    private final String pattern;

    /**
     * 允许调用的权限。
     */
    private final int[] permissions;

    /**
     * 请求动作。
     */
    private final RpcVerb verb;

    /**
     * 目标类名。
     */
    private final String className;

    /**
     * 目标方法名。
     */
    private final String methodName;

    /**
     * 路径段名称，序号对应正则表达式中的分组名。
     */
    private final List<String> segmentNames = new ArrayList<>();

    /**
     * 由路径模式编译的正则表达式。
     */
    private final Pattern regex;

    /**
     * 构造路由。
     *
     * @param name        路由名称。
     * @param pattern     路径模式。
     * @param permissions 允许调用的权限。
     * @param verb        请求动作。
     * @param className   目标类名。
     * @param methodName  目标方法名。
     */
    public Route(String name, String pattern, int[] permissions, RpcVerb verb, String className, String methodName) {
        this.name = name;
        this.pattern = pattern;
        this.permissions = permissions;
        this.verb = verb;
        this.className = className;
        this.methodName = methodName;
        // compile appends to segmentNames, which the field initializer has already created.
        this.regex = this.compile(pattern);
    }

    /**
     * 将路径模式编译为正则表达式，并记录路径段名称。
     */
    private Pattern compile(String pattern) {
        var builder = new StringBuilder();
        int start = 0;
        while (true) {
            int open = pattern.indexOf('{', start);
            int close = open < 0 ? -1 : pattern.indexOf('}', open + 1);
            // A '{' with no later '}' ends the scan, so the rest of the pattern, including that
            // brace, is matched literally.
            if (close < 0) {
                break;
            }

            // Quotes the literal text so that regex characters such as '.' in the pattern match
            // only themselves.
            builder.append(Pattern.quote(pattern.substring(start, open)));
            // Groups are named g0, g1 and so on, so any placeholder text can be used. For example,
            // "/users/{id}/posts/{post}" compiles to a quoted "/users/", group g0, a quoted
            // "/posts/" and group g1.
            builder.append("(?<g").append(this.segmentNames.size()).append(">[^/]+)");
            // Takes the text between the braces as it is. An empty or repeated name is kept, and
            // with a repeat the later segment's value wins in match.
            this.segmentNames.add(pattern.substring(open + 1, close));
            start = close + 1;
        }
        builder.append(Pattern.quote(pattern.substring(start)));

        return Pattern.compile(builder.toString());
    }

    /**
     * 用路径模式匹配整个路径。
     *
     * @param path 请求路径。
     * @return 路径段名称到值的映射，不匹配时返回{@code null}。
     */
    Map<String, String> match(String path) {
        Matcher matcher = this.regex.matcher(path);
        // matches() requires the whole path to match, so "/users/7/extra" does not match
        // "/users/{id}".
        if (!matcher.matches()) {
            return null;
        }

        // Builds a new map on each call. A pattern without placeholders gives an empty map on a
        // match, while a failed match gives null.
        var values = new HashMap<String, String>();
        for (int i = 0; i < this.segmentNames.size(); i++) {
            values.put(this.segmentNames.get(i), matcher.group("g" + i));
        }

        return values;
    }

    /**
     * 返回路由名称。
     *
     * @return 路由名称。
     */
    public String getName() {
        return this.name;
    }

    /**
     * 返回路径模式。
     *
     * @return 路径模式。
     */
    public String getPattern() {
        return this.pattern;
    }

    /**
     * 返回允许调用的权限。
     *
     * @return 允许调用的权限。
     */
    public int[] getPermissions() {
        return this.permissions;
    }

    /**
     * 返回请求动作。
     *
     * @return 请求动作。
     */
    public RpcVerb getVerb() {
        return this.verb;
    }

    /**
     * 返回目标类名。
     *
     * @return 目标类名。
     */
    public String getClassName() {
        return this.className;
    }

    /**
     * 返回目标方法名。
     *
     * @return 目标方法名。
     */
    public String getMethodName() {
        return this.methodName;
    }

    @Override
    public String toString() {
        return this.name + ": " + this.verb + " " + this.pattern + " " + Arrays.toString(this.permissions)
                + " => " + this.className + "." + this.methodName;
    }
}
