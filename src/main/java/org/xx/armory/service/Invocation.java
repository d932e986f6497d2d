package org.xx.armory.service;

import java.lang.reflect.Method;

import org.xx.armory.bindings.BoundParamCollection;
import org.xx.armory.rpc.RpcRequest;
import org.xx.armory.rpc.RpcResponse;

/**
 * 一次服务方法调用。
 */
public interface Invocation {

    /**
     * 返回RPC请求。
     *
     * @return RPC请求。
     */
    RpcRequest getRequest();

    /**
     * 返回RPC响应。
     *
     * @return RPC响应。
     */
    RpcResponse getResponse();

    /**
     * 返回方法所属的对象。
     *
     * @return 方法所属的对象。
     */
    Object getObject();

    /**
     * 返回要调用的方法。
     *
     * @return 要调用的方法。
     */
    Method getMethod();

    /**
     * 返回允许调用的权限。
     *
     * @return 允许调用的权限。
     */
    int[] getPermission();

    /**
     * 执行调用（先经过后续的装饰器）。
     *
     * @param params 绑定的参数集。
     * @param sctx   服务上下文。
     * @return 调用结果。
     * @throws Throwable 调用中发生的异常。
     */
    Object execute(BoundParamCollection params, ServiceContext sctx) throws Throwable;
}
