/*
 * Bundles the authentication settings with key texts read from the security element's key
 * children, looked up by name; getKey returns null for a name that was not configured.
 */
package org.xx.armory.config;

import java.util.Map;

import org.xx.armory.config.security.AuthenticationSection;

/**
 * 安全配置节。
 */
public final class SecuritySection {
    private final AuthenticationSection authentication;
    private final Map<String, String> keys;

    SecuritySection(AuthenticationSection authentication, Map<String, String> keys) {
        this.authentication = authentication;
        // Map.copyOf gives an unmodifiable map, so keys cannot change after loading; it does not
        // keep the document order.
        this.keys = Map.copyOf(keys);
    }

    /**
     * 返回认证配置。
     *
     * @return 认证配置
     */
    public AuthenticationSection getAuthentication() {
        return this.authentication;
    }

    /**
     * 返回指定名称的密钥文本。
     *
     * @param name 密钥名称
     * @return 密钥文本，未配置时为 {@code null}
     */
    public String getKey(String name) {
        return this.keys.get(name);
    }
}
