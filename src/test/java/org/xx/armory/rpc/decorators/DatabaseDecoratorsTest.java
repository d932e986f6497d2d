/*
 * Tests three things on real databases. A transactional RPC route commits its write, and rolls the
 * write back when the method throws after it. The PostgreSQL transaction decorator can run a
 * provider method handed to it as a hand-built invocation. A permission-guarded route lets a user
 * through only by way of an enabled role, on two configurations. Each test loads a configuration,
 * calls Databases.prepare for the dialect and wires a user/permission provider to read back what
 * the calls left. The handler field is shared by start, which builds it, and stop, which disposes
 * it after each test.
 */
package org.xx.armory.rpc.decorators;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.xx.armory.Databases;
import org.xx.armory.bindings.BoundParamCollection;
import org.xx.armory.bindings.Param;
import org.xx.armory.rpc.RpcHandler;
import org.xx.armory.rpc.RpcHandlerTest;
import org.xx.armory.rpc.RpcRequest;
import org.xx.armory.rpc.RpcResponse;
import org.xx.armory.rpc.RpcVerb;
import org.xx.armory.rpc.SampleService;
import org.xx.armory.rpc.Transactional;
import org.xx.armory.rpc.routing.Route;
import org.xx.armory.rpc.routing.RouteTable;
import org.xx.armory.security.AuthenticationToken;
import org.xx.armory.security.Role;
import org.xx.armory.security.User;
import org.xx.armory.service.AbstractService;
import org.xx.armory.service.Invocation;
import org.xx.armory.service.ServiceContext;
import org.xx.armory.service.security.impl.AbstractDbUserPermProvider;
import org.xx.armory.service.security.impl.OracleUserPermProvider;
import org.xx.armory.service.security.impl.PostgresUserPermProvider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The transaction and authorization decorators on PostgreSQL, and the Oracle one on HSQLDB.
 */
public class DatabaseDecoratorsTest {

    /**
     * Set only by start. JUnit makes a fresh instance for each test, so the field stays null in a
     * test that never calls start, and stop then skips dispose.
     */
    private RpcHandler handler;

    /**
     * Test helper: a service that writes a role in its transaction, and fails after it when asked to.
     */
    public static class Store extends AbstractService {
        /**
         * The insert and the optional throw run inside one decorated call. The first test expects
         * a role added here to be absent after the throw, so the write must be rolled back with
         * the call.
         */
        @Transactional(readOnly = false)
        public boolean addRole(@Param("name") String name, @Param("fail") boolean fail) {
            // The fourth Role argument is the enabled flag, as the other tests read it back
            // through isEnabled.
            getObject(PostgresUserPermProvider.class).addRole(new Role(name, name, "", true));
            if (fail) {
                throw new IllegalStateException("failed after the insert");
            }
            return true;
        }
    }

    /**
     * The tests pass an empty user id for a caller with no user name. On the route that requires
     * permission 7, that caller gets 403.
     */
    private static ServiceContext context(String userId) throws Exception {
        ServiceContext sctx = new ServiceContext();
        sctx.initialize();
        sctx.setToken(new AuthenticationToken(userId));
        return sctx;
    }

    /**
     * Loads the named configuration, then builds a handler whose route table holds only the given
     * route. The setters run before initialize, and stop disposes the result.
     */
    private void start(String configuration, Route route) throws Exception {
        Databases.configure(configuration);
        RouteTable routes = new RouteTable();
        routes.add(route);
        this.handler = new RpcHandler();
        this.handler.setParallelism(2);
        this.handler.setRouteTable(routes);
        this.handler.initialize();
    }

    @AfterEach
    public void stop() throws Exception {
        if (this.handler != null) {
            this.handler.dispose();
        }
    }

    @Test
    public void transactionalWriteCommitsAndFailureLeavesNothing() throws Exception {
        // An empty permission array puts no permission on the route, so the caller with no user
        // name below still reaches addRole.
        this.start("databases", new Route("roles", "/roles", new int[0], RpcVerb.POST, Store.class.getName(), "addRole"));
        Databases.prepare("postgres", "postgres");
        AbstractDbUserPermProvider users = Databases.wire(new PostgresUserPermProvider(), "postgres", "postgres");

        // No fail parameter is sent here, and the body is the returned boolean serialized as
        // "true".
        RpcResponse ok = RpcHandlerTest.call(this.handler, context(""), RpcVerb.POST, "/roles", "name=kept", "", "");
        assertEquals("true", new String(ok.getBody(), StandardCharsets.UTF_8));
        assertTrue(users.isRoleExists("kept"));

        // "fail=1" binds fail to true, so addRole throws after its insert. The call answers 500,
        // and the missing role shows that the insert did not survive.
        RpcResponse failed = RpcHandlerTest.call(this.handler, context(""), RpcVerb.POST, "/roles", "name=lost&fail=1", "", "");
        assertEquals(500, failed.getStatus());
        assertFalse(users.isRoleExists("lost"));
    }

    @Test
    public void addUserWritesThroughTheTransactionDecorator() throws Throwable {
        // Runs the decorator by hand with no handler or route, so start is not called and handler
        // stays null.
        Databases.configure("databases");
        Databases.prepare("postgres", "postgres");
        // The data source name is set before initialize, and dispose runs in the finally block
        // whether or not execute throws.
        PostgresTransactionDecorator decorator = new PostgresTransactionDecorator();
        decorator.setDataSourceName("postgres");
        decorator.initialize();
        PostgresUserPermProvider provider = new PostgresUserPermProvider();
        Method method = PostgresUserPermProvider.class.getMethod("addUser", User.class);
        BoundParamCollection params = new BoundParamCollection();
        params.put("user", new User("dave", null, null, true, null, null));
        try {
            // Request and response are null because no HTTP call is involved. Execute invokes
            // addUser reflectively with the bound values as arguments. It unwraps
            // InvocationTargetException, so the decorator sees the provider's own exception and
            // not the reflection wrapper.
            Object password = decorator.execute(new Invocation() {
                public RpcRequest getRequest() {
                    return null;
                }

                public RpcResponse getResponse() {
                    return null;
                }

                public Object getObject() {
                    return provider;
                }

                public Method getMethod() {
                    return method;
                }

                public int[] getPermission() {
                    return new int[0];
                }

                public Object execute(BoundParamCollection params, ServiceContext sctx) throws Throwable {
                    try {
                        return method.invoke(provider, params.values().toArray());
                    } catch (InvocationTargetException ex) {
                        throw ex.getTargetException();
                    }
                }
            }, params, context(""));
            // addUser returns the new user's initial password, the same "init-123" the provider
            // tests check.
            assertEquals("init-123", password);
        } finally {
            decorator.dispose();
        }
        // Read through a freshly wired provider after the decorator is disposed, so the user is
        // found only if the decorator's write was committed.
        assertTrue(Databases.wire(new PostgresUserPermProvider(), "postgres", "postgres").isUserExists("dave"));
    }

    /**
     * Each row pairs a configuration name with the dialect prepared and wired under it.
     */
    @ParameterizedTest
    @CsvSource({"databases, postgres", "armory, oracle"})
    public void authorizesByPermissionThroughEnabledRoles(String configuration, String dialect) throws Exception {
        // The route requires permission 7.
        this.start(configuration, new Route("secret", "/secret", new int[]{7}, RpcVerb.GET,
                SampleService.class.getName(), "secret"));
        Databases.prepare(dialect, dialect);
        AbstractDbUserPermProvider users = Databases.wire(
                "oracle".equals(dialect) ? new OracleUserPermProvider() : new PostgresUserPermProvider(), dialect, dialect);
        users.addUser(new User("alice", null, null, true, null, null));
        users.addUser(new User("carol", null, null, true, null, null));
        // Setup for the checks below: admin is enabled and ghost is disabled, both roles hold
        // permission 7, alice has admin and carol has ghost. Only alice should pass, because
        // carol's sole path to 7 runs through a disabled role.
        users.addRole(new Role("admin", "", "", true));
        users.addRole(new Role("ghost", "", "", false));
        users.assignRoles("alice", "admin");
        users.assignRoles("carol", "ghost");
        users.assignPerms("admin", 7);
        users.assignPerms("ghost", 7);

        RpcResponse permitted = RpcHandlerTest.call(this.handler, context("alice"), RpcVerb.GET, "/secret", "", "", "");
        assertEquals(200, permitted.getStatus());
        // The body is the returned value as a JSON string, hence the quotes.
        assertEquals("\"secret\"", new String(permitted.getBody(), StandardCharsets.UTF_8));
        assertEquals(403, RpcHandlerTest.call(this.handler, context("carol"), RpcVerb.GET, "/secret", "", "", "").getStatus());
        assertEquals(403, RpcHandlerTest.call(this.handler, context(""), RpcVerb.GET, "/secret", "", "", "").getStatus());
    }
}
