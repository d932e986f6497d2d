package org.xx.armory.rpc;

/**
 * 无法写出RPC响应时抛出的异常。
 */
public class ResponseException extends RuntimeException {

    /**
     * 构造异常。
     *
     * @param message 消息。
     * @param cause   原因。
     */
    public ResponseException(String message, Throwable cause) {
        // Unchecked, so callers of RpcWriters need not declare it. The cause keeps the original
        // error.
        super(message, cause);
    }
}
