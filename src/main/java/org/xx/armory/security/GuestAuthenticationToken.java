/*
 * Token for guests. It passes an empty string to the AuthenticationToken constructor and adds no
 * state of its own.
 */
package org.xx.armory.security;

/**
 * 访客的认证令牌。
 */
public final class GuestAuthenticationToken extends AuthenticationToken {
    private static final long serialVersionUID = 1L;

    /**
     * 构造访客令牌。
     */
    public GuestAuthenticationToken() {
        super("");
    }
}
