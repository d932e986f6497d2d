/*
 * Answers permission checks for AbstractDbContextAuthorizationDecorator with
 * OracleUserPermProvider. Each call opens a short-lived "oracle" SessionFactory on the caller's
 * transaction manager and initializes it. It then hands the factory to a new provider and asks
 * whether the token's user id holds the given permissions. Try-with-resources closes the factory
 * on return or on exception.
 */
package org.xx.armory.rpc.decorators;

import org.xx.armory.commons.Validators;
import org.xx.armory.db.SessionFactories;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.TransactionManager;
import org.xx.armory.rpc.Decorator;
import org.xx.armory.security.AuthenticationToken;
import org.xx.armory.service.security.impl.OracleUserPermProvider;

/**
 * 基于{@link OracleUserPermProvider}的{@link
 * AbstractDbContextAuthorizationDecorator}。
 */
@SuppressWarnings("unused")
public class OracleAuthorizationDecorator extends AbstractDbContextAuthorizationDecorator implements Decorator {
	@Override
	protected boolean isPermitted(
			AuthenticationToken token,
			int[] permissions,
			TransactionManager transactionManager
	) throws Exception {

		Validators.notNull(token, "token");
		Validators.notEmpty(permissions, "permissions");
		Validators.notNull(transactionManager, "transactionManager");

		try (SessionFactory sf = SessionFactories.createFactory("oracle")) {
			sf.setTransactionManager(transactionManager);
			// initialize comes after setTransactionManager, the same order
			// AbstractTransactionDecorator uses when it binds its factories.
			sf.initialize();
			OracleUserPermProvider upp = new OracleUserPermProvider();
			upp.setSessionFactory(sf);
			return upp.isPermitted(token.getUserId(), permissions);
		}
	}
}
