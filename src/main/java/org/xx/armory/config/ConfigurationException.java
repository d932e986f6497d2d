package org.xx.armory.config;

/**
 * 配置错误时抛出的异常。
 */
public class ConfigurationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * 使用错误消息构造异常。
     *
     * @param message 错误消息
     */
    public ConfigurationException(String message) {
        // Unchecked, so getConfiguration and the providers can throw it without a throws clause.
        super(message);
    }

    /**
     * 使用错误消息和原因构造异常。
     *
     * @param message 错误消息
     * @param cause   原因
     */
    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
