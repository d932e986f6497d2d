/*
 * Before each invocation that requires permissions, checks whether the caller's token holds them
 * by passing a thread-bound, read-only transaction manager to the subclass's isPermitted. The data
 * source name must be set before initialize, which looks up the data source and builds the
 * manager. dispose closes the data source if it can be closed. Invocations that require no
 * permissions skip both the check and the database.
 */
package org.xx.armory.rpc.decorators;

import javax.sql.DataSource;

import org.xx.armory.bindings.BoundParamCollection;
import org.xx.armory.db.DataSourceStorage;
import org.xx.armory.db.TransactionManager;
import org.xx.armory.db.TransactionProperties;
import org.xx.armory.db.impl.ThreadContextTransactionManager;
import org.xx.armory.rpc.Decorator;
import org.xx.armory.security.AuthenticationToken;
import org.xx.armory.service.Invocation;
import org.xx.armory.service.ServiceContext;
import org.xx.armory.service.ServiceNotAccessibleException;

import static org.xx.armory.commons.Validators.notBlank;

/**
 * 基于数据库的授权装饰器，调用前检查当前用户是否具有路由要求的权限。
 */
public abstract class AbstractDbContextAuthorizationDecorator extends AbstractDecorator implements Decorator {

	/**
	 * 数据源名称。
	 */
	private String dataSourceName;

	/**
	 * 数据源。
	 */
	private DataSource dataSource;

	/**
	 * 事务管理器。
	 */
	private TransactionManager transactionManager;

	/**
	 * 返回数据源名称。
	 *
	 * @return 数据源名称。
	 */
	public final String getDataSourceName() {
		return this.dataSourceName;
	}

	/**
	 * 设置数据源名称，由{@link DataSourceStorage}查找对应的数据源。
	 *
	 * @param dataSourceName 数据源名称。
	 */
	public final void setDataSourceName(String dataSourceName) {
		this.assertNotInitialized();
		// Trims the name after the blank check, so " main " is stored as "main".
		this.dataSourceName = notBlank(dataSourceName, "dataSourceName").trim();
	}

	/**
	 * 初始化数据源和事务管理器。
	 */
	@Override
	public void initialize() throws Exception {
		super.initialize();

		this.dataSource = DataSourceStorage.getDataSource(this.dataSourceName);
		// Each decorator owns its own manager, so transactions are kept per thread and per
		// decorator.
		this.transactionManager = new ThreadContextTransactionManager();
		this.transactionManager.setDataSource(this.dataSource);
	}

	/**
	 * 关闭数据源。
	 */
	@Override
	public void dispose() throws Exception {
		try {
			if (this.dataSource instanceof AutoCloseable) {
				((AutoCloseable) this.dataSource).close();
			}
		}
		finally {
			super.dispose();
		}
	}

	/**
	 * 调用前检查权限，无权限时抛出{@link ServiceNotAccessibleException}。
	 */
	@Override
	protected void before(Invocation invocation, BoundParamCollection params, ServiceContext serviceContext) throws Exception {
		int[] permissions = invocation.getPermission();
		if (permissions == null || permissions.length == 0) {
			return;
		}

		// Uses manual commit and read-only mode, so the rollback in close keeps nothing the check
		// did. The setting stays on this thread until it is set again.
		this.transactionManager.setProperties(new TransactionProperties(false, true, false));
		try {
			AuthenticationToken token = serviceContext.getToken();
			if (!this.isPermitted(token, permissions, this.transactionManager)) {
				throw new ServiceNotAccessibleException("access denied: " + token.getUserId() + " => " + invocation.getRequest());
			}
		}
		finally {
			// Runs whether the check passes, is denied or throws, releasing the thread's
			// connection and transaction slot before the service runs.
			this.transactionManager.current().close();
		}
	}

	/**
	 * 判断用户是否具有给定的权限。
	 *
	 * @param token              用户的认证令牌。
	 * @param permissions        要求的权限。
	 * @param transactionManager 访问数据库使用的事务管理器。
	 * @return 具有权限时返回{@code true}。
	 * @throws Exception 访问数据库时发生的异常。
	 */
	protected abstract boolean isPermitted(AuthenticationToken token, int[] permissions, TransactionManager transactionManager) throws Exception;
}
