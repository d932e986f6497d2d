package org.xx.armory.service;

/**
 * 找不到服务时抛出的异常。
 */
public class ServiceNotFoundException extends ServiceException {

    /**
     * 构造异常。
     *
     * @param message 消息。
     */
    public ServiceNotFoundException(String message) {
        super(message);
    }

    /**
     * 构造异常。
     *
     * @param message 消息。
     * @param cause   原因。
     */
    public ServiceNotFoundException(String message, Throwable cause) {
        // Keeps the failure behind the missing service as the cause, alongside the message.
        super(message, cause);
    }
}
