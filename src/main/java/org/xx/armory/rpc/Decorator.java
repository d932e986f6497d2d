package org.xx.armory.rpc;

import org.xx.armory.bindings.BoundParamCollection;
import org.xx.armory.commons.LifeCycle;
import org.xx.armory.service.Invocation;
import org.xx.armory.service.ServiceContext;

/**
 * 服务调用的装饰器。
 */
public interface Decorator extends LifeCycle {

    /**
     * 装饰并执行调用。
     *
     * @param invocation     调用对象。
     * @param params         绑定的参数集。
     * @param serviceContext 服务上下文。
     * @return 调用结果。
     * @throws Throwable 调用中发生的异常。
     */
    Object execute(Invocation invocation, BoundParamCollection params, ServiceContext serviceContext) throws Throwable;
}
