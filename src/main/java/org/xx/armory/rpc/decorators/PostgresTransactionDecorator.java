/*
 * Gives AbstractTransactionDecorator a new "postgres" SessionFactory for each invocation whose
 * target is a DbContext, to be wired to its transaction manager.
 */
package org.xx.armory.rpc.decorators;

import org.xx.armory.db.SessionFactories;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.rpc.Decorator;

/**
 * 使用 postgres SessionFactory 的{@link AbstractTransactionDecorator}。
 */
@SuppressWarnings("unused")
public class PostgresTransactionDecorator extends AbstractTransactionDecorator implements Decorator {
	@Override
	protected SessionFactory createSessionFactory() {
		return SessionFactories.createFactory("postgres");
	}
}
