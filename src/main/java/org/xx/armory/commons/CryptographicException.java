package org.xx.armory.commons;

/**
 * 加密或解密失败时抛出的异常。
 */
public class CryptographicException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * 构造异常。
     *
     * @param message 异常消息。
     * @param cause   原因。
     */
    public CryptographicException(String message, Throwable cause) {
        // Unchecked, so callers of the crypto helpers are not forced to catch it.
        super(message, cause);
    }
}
