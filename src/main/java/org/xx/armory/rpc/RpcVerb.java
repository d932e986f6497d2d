/*
 * Maps HTTP method names to verbs, with UNKNOWN as the fallback.
 */
package org.xx.armory.rpc;

/**
 * RPC请求的动作。
 */
public enum RpcVerb {
    GET,
    POST,
    PUT,
    DELETE,
    UNKNOWN;

    /**
     * 根据HTTP方法名（不区分大小写）获取对应的动作。
     *
     * @param method HTTP方法名。
     * @return 对应的动作，无法识别时返回{@link #UNKNOWN}。
     */
    public static RpcVerb of(String method) {
        // Null matches no name and yields UNKNOWN. The text "unknown" in any case also yields it.
        for (RpcVerb verb : values()) {
            if (verb.name().equalsIgnoreCase(method)) {
                return verb;
            }
        }

        return UNKNOWN;
    }
}
