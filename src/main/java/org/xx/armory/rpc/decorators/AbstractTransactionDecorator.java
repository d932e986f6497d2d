/*
 * Runs each service invocation inside a database transaction. initialize resolves the named
 * DataSource and builds one ThreadContextTransactionManager that every invocation of this
 * decorator shares. before applies @Transactional properties to that manager, records it in the
 * ServiceContext, and then hands a SessionFactory to DbContext targets. done commits only when the
 * manager was recorded, and always closes the session factory and then the current transaction.
 * Subclasses choose the kind of SessionFactory through createSessionFactory, and dispose closes
 * the manager before the data source.
 */
package org.xx.armory.rpc.decorators;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.bindings.BoundParamCollection;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DataSourceStorage;
import org.xx.armory.db.DbContext;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.TransactionManager;
import org.xx.armory.db.TransactionProperties;
import org.xx.armory.db.impl.ThreadContextTransactionManager;
import org.xx.armory.rpc.Decorator;
import org.xx.armory.rpc.Transactional;
import org.xx.armory.service.Invocation;
import org.xx.armory.service.ServiceContext;

/**
 * 基于{@link DbContext}的{@link Decorator}，用来进行事务管理。算法伪代码：<br><pre>
 * before() { if(invocation.method has @Transactional)set transaction properties of transactionManager }
 * done(...){ if(transactionManager)transactionManager.current().commit() }
 * always() { close sessionFactory, close transactionManager.current() } </pre>
 */
public abstract class AbstractTransactionDecorator extends AbstractDecorator implements Decorator {
	/**
	 * ServiceContext key whose presence marks the invocation as transactional; bindSessionFactory,
	 * done and always all test it before touching the manager.
	 */
	private static final String TRANSACTION_MANAGER_KEY = "__transactionManager__";
	/**
	 * ServiceContext key for the SessionFactory given to a DbContext target, kept so always can
	 * close it after the call.
	 */
	private static final String SESSION_FACTORY_KEY = "__sessionFactory__";
	private final Logger logger = LoggerFactory.getLogger(AbstractTransactionDecorator.class);
	/**
	 * Both are built once in initialize and then shared by all invocations; before changes the
	 * manager's properties on each transactional call.
	 */
	private DataSource dataSource;
	private TransactionManager transactionManager;
	private boolean serializable;
	/**
	 * Looked up through DataSourceStorage in initialize, so it has to be set before
	 * initialization.
	 */
	private String dataSourceName;

	/**
	 * 数据源名称，由 {@link DataSourceStorage} 查找对应的 {@link DataSource}。
	 *
	 * @return 数据源名称，必须在 {@link DataSourceStorage} 中可以查找到
	 */
	public final String getDataSourceName() {
		return dataSourceName;
	}

	/**
	 * 数据源名称，由 {@link DataSourceStorage} 查找对应的 {@link DataSource}。
	 *
	 * @param dataSourceName 数据源名称，必须在 {@link DataSourceStorage} 中可以查找到
	 */
	public final void setDataSourceName(String dataSourceName) {
		assertNotInitialized();
		this.dataSourceName = Validators.notBlank(dataSourceName, "dataSourceName").trim();
	}

	/**
	 * 是否可串行化。
	 *
	 * @return 是否可串行化
	 */
	public final boolean isSerializable() {
		return serializable;
	}

	/**
	 * 设置是否可串行化。
	 *
	 * @param serializable 是否可串行化
	 */
	public final void setSerializable(boolean serializable) {
		this.serializable = serializable;
	}

	@Override
	@SuppressWarnings("RedundantThrows")
	public void initialize() throws Exception {
		super.initialize();

		// The manager is created only after the data source is resolved, because it is immediately
		// given that data source.
		dataSource = DataSourceStorage.getDataSource(dataSourceName);
		transactionManager = new ThreadContextTransactionManager();
		transactionManager.setDataSource(dataSource);
	}

	@Override
	@SuppressWarnings("RedundantThrows")
	public void dispose() throws Exception {
		// The manager is closed before the data source it was built on. Each close failure is only
		// logged, so the second close and super.dispose still run.
		if (transactionManager instanceof AutoCloseable) { // 优先关闭
			try {
				((AutoCloseable) transactionManager).close();
			}
			catch (Exception ex) {
				logger.warn("cannot close transaction manager", ex);
			}
		}
		if (dataSource instanceof AutoCloseable) {
			try {
				((AutoCloseable) dataSource).close();
			}
			catch (Exception ex) {
				logger.warn("cannot close data source", ex);
			}
		}
		super.dispose();
	}

	@Override
	protected void before(Invocation invocation, BoundParamCollection params, ServiceContext serviceContext)
			throws Exception {

		// The annotation is read from the invoked method only. A method without it gets no context
		// entry, so it is neither committed in done nor closed in always.
		Transactional ta = invocation.getMethod().getAnnotation(Transactional.class);
		if (ta != null) {
			// 标注了 @Transactional 时，按注解设置事务属性
			TransactionProperties tp = new TransactionProperties(false, ta.readOnly(), ta.serializable());
			transactionManager.setProperties(tp);
			serviceContext.put(TRANSACTION_MANAGER_KEY, transactionManager);
		}

		// This runs after the manager is stored, because bindSessionFactory wires a factory only
		// when the manager is found in the context.
		bindSessionFactory(invocation, params, serviceContext);
	}

	@SuppressWarnings("SameReturnValue")
	@Override
	protected Object done(Invocation invocation, BoundParamCollection params, ServiceContext serviceContext,
			Object result) {

		// The context entry, not the shared field, decides whether to commit, so non-transactional
		// calls skip the commit even though the field is set.
		TransactionManager tx = (TransactionManager) serviceContext.get(TRANSACTION_MANAGER_KEY);
		if (tx != null && transactionManager != null) {
			transactionManager.current().commit();
		}
		return result;
	}

	@Override
	protected void always(Invocation invocation, BoundParamCollection params, ServiceContext serviceContext)
			throws Exception {

		// try/finally makes sure the current transaction is closed even when closing the session
		// factory throws.
		try {
			SessionFactory sf = (SessionFactory) serviceContext.get(SESSION_FACTORY_KEY);
			if (sf != null) {
				sf.close();
			}
		}
		finally {
			TransactionManager tx = (TransactionManager) serviceContext.get(TRANSACTION_MANAGER_KEY);
			if (tx != null) {
				tx.current().close();
			}
		}
	}

	@SuppressWarnings("RedundantThrows")
	private void bindSessionFactory(Invocation invocation, BoundParamCollection params, ServiceContext serviceContext)
			throws Exception {

		// Only DbContext targets get a factory; for any other object nothing is stored and always
		// skips the factory close.
		if (invocation.getObject() instanceof DbContext) {
			// 当 object 是 dbContext 时创建 SessionFactory
			SessionFactory sf = createSessionFactory();
			TransactionManager tx = (TransactionManager) serviceContext.get(TRANSACTION_MANAGER_KEY);
			// The factory is attached to the manager and initialized before the DbContext receives
			// it. Without @Transactional none of these steps runs.
			if (tx != null) {
				sf.setTransactionManager(tx);
				sf.initialize();
				DbContext dc = (DbContext) invocation.getObject();
				dc.setSessionFactory(sf);
				serviceContext.put(SESSION_FACTORY_KEY, sf);
			}
		}
	}

	/**
	 * Called once per DbContext invocation to produce a new factory; PostgresTransactionDecorator
	 * returns a "postgres" one.
	 */
	protected abstract SessionFactory createSessionFactory();
}
