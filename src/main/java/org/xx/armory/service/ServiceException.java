package org.xx.armory.service;

/**
 * 服务执行失败时抛出的异常。
 */
public class ServiceException extends RuntimeException {

    /**
     * 构造异常。
     *
     * @param message 消息。
     */
    public ServiceException(String message) {
        super(message);
    }

    /**
     * 构造异常。
     *
     * @param cause 原因。
     */
    public ServiceException(Throwable cause) {
        super(cause);
    }

    /**
     * 构造异常。
     *
     * @param message 消息。
     * @param cause   原因。
     */
    public ServiceException(String message, Throwable cause) {
        // Unchecked, so service methods can throw it without declaring it; the cause stays
        // reachable through getCause.
        super(message, cause);
    }
}
