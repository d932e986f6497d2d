/*
 * Serves the RPC handler over the JDK's built-in HTTP server, bound to localhost on port 8080.
 * initialize builds a route table that maps four paths to service class and method names, sets up
 * and initializes the RpcHandler, registers its JMX proxy and makes sure a demo "admin" user
 * exists. executeMain then calls start, which creates the server once and sends every request to
 * serve. serve turns each exchange into an RpcRequest, runs it with a new ServiceContext and
 * writes the RpcResponse back. dispose stops the server before it unregisters the MBean and
 * disposes the handler, because serve uses the handler.
 */
package org.xx.armory.example;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.lang3.StringUtils;
import org.xx.armory.Application;
import org.xx.armory.commons.MBeanUtils;
import org.xx.armory.db.DataSourceStorage;
import org.xx.armory.db.SessionFactories;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.TransactionManager;
import org.xx.armory.db.TransactionProperties;
import org.xx.armory.db.impl.ThreadContextTransactionManager;
import org.xx.armory.mbeans.ApplicationProxy;
import org.xx.armory.mbeans.RpcHandlerProxy;
import org.xx.armory.rpc.RpcCookie;
import org.xx.armory.rpc.RpcHandler;
import org.xx.armory.rpc.RpcRequest;
import org.xx.armory.rpc.RpcResponse;
import org.xx.armory.rpc.RpcVerb;
import org.xx.armory.rpc.routing.Route;
import org.xx.armory.rpc.routing.RouteTable;
import org.xx.armory.security.User;
import org.xx.armory.service.ServiceContext;
import org.xx.armory.service.security.impl.DefaultCaptchaImageProvider;
import org.xx.armory.service.security.impl.PostgresUserPermProvider;

/**
 * 示例应用：通过 JDK 自带的 HTTP 服务器在 localhost:8080 上提供 RpcHandler 的服务。
 */
public final class ExampleApplication extends Application {

    public static final int HTTP_PORT = 8080;

    /**
     * Fully qualified name of the user provider class, shared as the target class by three of the
     * routes below.
     */
    private static final String USERS = PostgresUserPermProvider.class.getName();

    private RpcHandler rpcHandler;

    /**
     * Volatile because getStatus reads it without the lock that start and shutdown hold; null
     * means the server is not running.
     */
    private volatile HttpServer httpServer;

    public static void main(String[] args) throws Exception {
        Application.main(new ExampleApplication(), args);
    }

    @Override
    public String getName() {
        return "armory-example";
    }

    @Override
    public String getDescription() {
        return "RPC services over HTTP";
    }

    @Override
    public String getStatus() {
        return this.httpServer != null ? "serving on localhost:" + HTTP_PORT : "stopped";
    }

    @Override
    public void initialize() throws Exception {
        super.initialize();

        RouteTable routes = new RouteTable();
        // Each route pairs a name and a path template with a verb and the class and method to
        // call; only the "users" route passes a non-empty int array.
        routes.add(new Route("captcha", "/captcha", new int[0], RpcVerb.GET,
                DefaultCaptchaImageProvider.class.getName(), "execute"));
        routes.add(new Route("user", "/users/{user-name}", new int[0], RpcVerb.GET, USERS, "loadUserByName"));
        routes.add(new Route("password", "/password-check", new int[0], RpcVerb.POST, USERS, "validateUser"));
        routes.add(new Route("users", "/users", new int[]{1}, RpcVerb.GET, USERS, "findUsers"));

        this.rpcHandler = new RpcHandler();
        this.rpcHandler.setParallelism(0);
        this.rpcHandler.setRouteTable(routes);
        this.rpcHandler.initialize();
        // The domain, type "RpcHandler" and name "example" must match the triple that dispose
        // unregisters.
        MBeanUtils.registerMBean(new RpcHandlerProxy(this.rpcHandler), ApplicationProxy.JMX_DOMAIN, "RpcHandler", "example");

        // Runs after the handler is ready and uses its own database setup, separate from the RPC
        // path.
        addDemoUser();
    }

    /**
     * 调用用户服务（作为库使用）添加示例用户 admin，密码为配置的默认密码。
     */
    private void addDemoUser() throws Exception {
        DataSource dataSource = DataSourceStorage.getDataSource("main");
        // A private transaction manager and session factory over the "main" data source, used only
        // for this one-off user check.
        TransactionManager transactionManager = new ThreadContextTransactionManager();
        transactionManager.setDataSource(dataSource);
        transactionManager.setProperties(new TransactionProperties(true, false, false));
        try (SessionFactory sessionFactory = SessionFactories.createFactory("postgres")) {
            sessionFactory.setTransactionManager(transactionManager);
            sessionFactory.initialize();
            PostgresUserPermProvider users = new PostgresUserPermProvider();
            users.setSessionFactory(sessionFactory);
            // Checking first lets repeated startups run without adding a second admin.
            if (!users.isUserExists("admin")) {
                users.addUser(new User("admin", null, null, true, null, null));
            }
        } finally {
            // Runs even when the lookup or insert fails. The cast means the configured data source
            // must implement AutoCloseable, or this throws ClassCastException.
            transactionManager.current().close();
            ((AutoCloseable) dataSource).close();
        }
    }

    @Override
    protected void executeMain() throws Exception {
        super.executeMain();
        start();
    }

    @Override
    public synchronized void start() throws IOException {
        // Repeated start calls do nothing while a server exists; synchronized with shutdown so the
        // two cannot interleave.
        if (this.httpServer == null) {
            // A backlog of 0 lets the JDK use the system default queue length.
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", HTTP_PORT), 0);
            // One context at "/" sends every path to serve; routing is left to the RpcHandler.
            server.createContext("/", this::serve);
            server.start();
            // The field is set only after start succeeds, so a failed bind leaves the status
            // "stopped".
            this.httpServer = server;
            log(LOG_INFO, "http server: http://localhost:" + HTTP_PORT + "/");
        }
    }

    @Override
    public synchronized void shutdown() {
        if (this.httpServer != null) {
            // A delay of 0 does not wait for exchanges in progress; clearing the field lets a
            // later start create a new server.
            this.httpServer.stop(0);
            this.httpServer = null;
        }
    }

    @Override
    public void dispose() throws Exception {
        shutdown();
        MBeanUtils.unregisterMBean(ApplicationProxy.JMX_DOMAIN, "RpcHandler", "example");
        this.rpcHandler.dispose();
        super.dispose();
    }

    /**
     * 宿主的部分：HTTP 请求转为 RpcRequest，每次调用一个 ServiceContext，RpcResponse 转为 HTTP 应答。
     */
    private void serve(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            List<RpcCookie> cookies = new ArrayList<>();
            // Each Cookie header is split on ';' and each pair at its first '=', so "a=b=c" gives
            // name "a" and value "b=c". Pairs without '=' are dropped.
            for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
                for (String pair : header.split(";")) {
                    String[] nv = pair.trim().split("=", 2);
                    if (nv.length == 2) {
                        cookies.add(new RpcCookie(nv[0], nv[1], -1, "", "/"));
                    }
                }
            }
            // The query is passed raw (still percent-encoded), and the whole body is read into
            // memory.
            RpcRequest request = new RpcRequest(RpcVerb.of(exchange.getRequestMethod()), uri.getPath(), uri.getRawQuery(),
                    exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes(), cookies);
            RpcResponse response = new RpcResponse();
            try {
                ServiceContext serviceContext = new ServiceContext();
                serviceContext.initialize();
                // join blocks this server thread until the asynchronous call finishes. Any
                // failure, including the exception thrown by join, is logged and stored in the
                // response, which is still sent below.
                this.rpcHandler.handle(request, response, serviceContext).join();
            } catch (Exception ex) {
                log(LOG_ERROR, "cannot handle " + request, ex);
                response.exception(ex);
            }

            for (RpcCookie cookie : response.getCookies()) {
                // Domain is added only when not blank, Max-Age only when it is 0 or more, and
                // HttpOnly always. For example, "sid", "x", path "/", max age -1 gives "sid=x;
                // Path=/; HttpOnly".
                exchange.getResponseHeaders().add("Set-Cookie", cookie.getName() + "=" + cookie.getValue()
                        + "; Path=" + cookie.getPath()
                        + (StringUtils.isBlank(cookie.getDomain()) ? "" : "; Domain=" + cookie.getDomain())
                        + (cookie.getMaxAge() >= 0 ? "; Max-Age=" + cookie.getMaxAge() : "") + "; HttpOnly");
            }
            if (response.getContentType() != null) {
                exchange.getResponseHeaders().set("Content-Type", response.getContentType());
            }
            byte[] body = response.getBody();
            // With HttpServer, a length of -1 means no body follows; an empty body is sent that
            // way.
            exchange.sendResponseHeaders(response.getStatus(), body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
        } finally {
            // Closing in finally releases the exchange even when reading the request or writing
            // the reply throws.
            exchange.close();
        }
    }
}
