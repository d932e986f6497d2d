package org.xx.armory.rpc.decorators;

import org.xx.armory.bindings.BoundParamCollection;
import org.xx.armory.commons.AbstractLifeCycle;
import org.xx.armory.rpc.Decorator;
import org.xx.armory.service.Invocation;
import org.xx.armory.service.ServiceContext;

/**
 * 装饰器的基类，在调用前、调用成功后和调用结束时分别执行{@link #before}、{@link #done}和{@link #always}。
 */
public abstract class AbstractDecorator extends AbstractLifeCycle implements Decorator {

	/**
	 * 执行调用。
	 */
	@Override
	public Object execute(Invocation invocation, BoundParamCollection params, ServiceContext serviceContext) throws Throwable {
		// The order is before, the invocation, then done. If before throws, the invocation is
		// skipped but always still runs.
		try {
			this.before(invocation, params, serviceContext);
			Object result = invocation.execute(params, serviceContext);
			return this.done(invocation, params, serviceContext, result);
		}
		finally {
			// An exception thrown here replaces any exception from the try block.
			this.always(invocation, params, serviceContext);
		}
	}

	/**
	 * 调用前执行，默认不做任何事。
	 *
	 * @param invocation     调用对象。
	 * @param params         绑定的参数集。
	 * @param serviceContext 服务上下文。
	 * @throws Exception 处理中发生的异常。
	 */
	protected void before(Invocation invocation, BoundParamCollection params, ServiceContext serviceContext) throws Exception {
	}

	/**
	 * 调用成功后执行，默认直接返回调用结果。
	 *
	 * @param invocation     调用对象。
	 * @param params         绑定的参数集。
	 * @param serviceContext 服务上下文。
	 * @param result         调用结果。
	 * @return 最终的调用结果。
	 * @throws Exception 处理中发生的异常。
	 */
	protected Object done(Invocation invocation, BoundParamCollection params, ServiceContext serviceContext, Object result) throws Exception {
		return result;
	}

	/**
	 * 调用结束时总是执行，默认不做任何事。
	 *
	 * @param invocation     调用对象。
	 * @param params         绑定的参数集。
	 * @param serviceContext 服务上下文。
	 * @throws Exception 处理中发生的异常。
	 */
	protected void always(Invocation invocation, BoundParamCollection params, ServiceContext serviceContext) throws Exception {
	}
}
