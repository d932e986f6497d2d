package org.xx.armory.config.security;

/**
 * 认证配置。
 */
public final class AuthenticationSection {
    private final String hashSalt;
    private final String defaultPassword;

    /**
     * 构造认证配置。
     *
     * @param hashSalt        哈希用的盐
     * @param defaultPassword 默认密码
     */
    public AuthenticationSection(String hashSalt, String defaultPassword) {
        // From the provider both values are empty strings, never null, when the element or
        // attribute is missing.
        this.hashSalt = hashSalt;
        this.defaultPassword = defaultPassword;
    }

    /**
     * 返回哈希用的盐。
     *
     * @return 哈希用的盐
     */
    public String getHashSalt() {
        return this.hashSalt;
    }

    /**
     * 返回默认密码。
     *
     * @return 默认密码
     */
    public String getDefaultPassword() {
        return this.defaultPassword;
    }
}
