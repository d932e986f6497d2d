/*
 * A ServiceException that carries only a message, for a caller that may not use a service.
 */
package org.xx.armory.service;

/**
 * 无权访问服务时抛出的异常。
 */
public class ServiceNotAccessibleException extends ServiceException {

    /**
     * 构造异常。
     *
     * @param message 消息。
     */
    public ServiceNotAccessibleException(String message) {
        super(message);
    }
}
