/*
 * Reports a deprecated target as not found. The message is built from the two names, as in
 * "deprecated Foo.bar".
 */
package org.xx.armory.rpc.routing;

import org.xx.armory.service.ServiceNotFoundException;

/**
 * 路由指定的方法已被废弃时抛出的异常。
 */
public class DeprecatedClassMethodException extends ServiceNotFoundException {

    /**
     * 构造异常。
     *
     * @param className  类名。
     * @param methodName 方法名。
     */
    public DeprecatedClassMethodException(String className, String methodName) {
        super("deprecated " + className + "." + methodName);
    }
}
