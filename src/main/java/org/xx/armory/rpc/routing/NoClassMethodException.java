package org.xx.armory.rpc.routing;

import org.xx.armory.service.ServiceNotFoundException;

/**
 * 找不到路由指定的类或方法时抛出的异常。
 */
public class NoClassMethodException extends ServiceNotFoundException {

    /**
     * 构造异常。
     *
     * @param className  类名。
     * @param methodName 方法名。
     */
    public NoClassMethodException(String className, String methodName) {
        // Message is "cannot find " followed by class and method, e.g. "cannot find Foo.bar".
        super("cannot find " + className + "." + methodName);
    }

    /**
     * 构造异常。
     *
     * @param className  类名。
     * @param methodName 方法名。
     * @param cause      原因。
     */
    public NoClassMethodException(String className, String methodName, Throwable cause) {
        // Same message as the two-argument form. The cause keeps the underlying lookup error.
        super("cannot find " + className + "." + methodName, cause);
    }
}
