/*
 * Starts ExampleApplication through Application.main and checks it the way an operator would, over
 * a JMX connector and over HTTP. A malformed option prints usage and leaves the application
 * inactive. Starting with no options puts JMX on port 9090, and an explicit --jmxrmi-port value is
 * used instead. Each test that starts the application closes it in finally, so the ports are freed
 * for the next test.
 */
package org.xx.armory.example;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.Test;
import org.xx.armory.Application;
import org.xx.armory.rpc.WorkThreadInfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The example started by Application.main with APP_HOME=example (set by the build), managed over JMX.
 */
public class ExampleApplicationTest {

    @Test
    public void printsUsageForAMalformedOption() throws Exception {
        ExampleApplication app = new ExampleApplication();
        PrintStream out = System.out;
        ByteArrayOutputStream usage = new ByteArrayOutputStream();
        System.setOut(new PrintStream(usage, true));
        try {
            // "--jmxrmi-port" with no value is the malformed case. main is expected to print usage
            // rather than throw, which is why System.out is swapped for a buffer here and restored
            // in finally.
            Application.main(app, new String[]{"--jmxrmi-port"});
        } finally {
            System.setOut(out);
        }

        assertTrue(usage.toString().contains("usage: armory-example [options] ..."), usage.toString());
        // isActive being false shows that nothing was started after the usage text was printed.
        assertFalse(app.isActive());
    }

    @Test
    public void startsJmxOnTheDefaultPortWithoutTheOption() throws Exception {
        ExampleApplication app = new ExampleApplication();
        // With no arguments, the connector below must reach the MBean at the default JMX port,
        // 9090.
        Application.main(app, new String[0]);
        try (JMXConnector connector = JMXConnectorFactory.connect(
                new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:9090/jmxrmi"))) {
            assertEquals("armory-example", connector.getMBeanServerConnection().getAttribute(
                    new ObjectName("org.xx.armory:type=ExampleApplication"), "Name"));
        } finally {
            // close runs even when an assertion fails, so the JMX port is not left bound for later
            // tests.
            app.close();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void startsServesAndIsManagedOverJmx() throws Exception {
        int port;
        // Binding port 0 makes the system choose a free port. The socket is closed right away so
        // the application can bind that port for JMX.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ExampleApplication app = new ExampleApplication();
        Application.main(app, new String[]{"--jmxrmi-port", String.valueOf(port)});
        try (JMXConnector connector = JMXConnectorFactory.connect(
                new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi"))) {
            // The HTTP side listens on 8080. The reply for user admin must be JSON with its name
            // and must set an __auth__ cookie.
            HttpResponse<String> user = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create("http://localhost:8080/users/admin")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, user.statusCode());
            assertTrue(user.body().contains("\"name\":\"admin\""), user.body());
            assertTrue(user.headers().firstValue("Set-Cookie").orElse("").startsWith("__auth__="));

            MBeanServerConnection server = connector.getMBeanServerConnection();
            ObjectName application = new ObjectName("org.xx.armory:type=ExampleApplication");
            assertEquals("armory-example", server.getAttribute(application, "Name"));
            assertEquals("serving on localhost:8080", server.getAttribute(application, "Status"));

            ObjectName handler = new ObjectName("org.xx.armory:type=RpcHandler,name=example");
            // RouteTable comes back as CompositeData rows with pattern, permissions and target.
            // Index 3 depends on the order of the routes the example application registers.
            List<CompositeData> routes = (List<CompositeData>) server.getAttribute(handler, "RouteTable");
            CompositeData users = routes.get(3);
            assertEquals("/users", users.get("pattern"));
            // Permissions are reported as text, here "1", and the target is the class name and the
            // method name joined by a dot.
            assertEquals("1", users.get("permissions"));
            assertEquals("org.xx.armory.service.security.impl.PostgresUserPermProvider.findUsers", users.get("target"));
            // Parallelism is expected to be twice the processor count, for example 16 on an
            // 8-processor machine.
            assertEquals(Runtime.getRuntime().availableProcessors() * 2, server.getAttribute(handler, "Parallelism"));

            List<CompositeData> threads = (List<CompositeData>) server.invoke(handler, "dumpWorkThreads", null, null);
            // A WorkThreadInfo rebuilt from a dumped row must report the same group. The first row
            // is expected to be a pool worker, whose name starts with "pool-".
            WorkThreadInfo thread = new WorkThreadInfo(threads.get(0));
            assertEquals(threads.get(0).get("group"), thread.getGroupName());
            assertTrue(thread.getName().startsWith("pool-"), thread.getName());

            // After shutdown over JMX, the MBean still answers and Status reads "stopped".
            server.invoke(application, "shutdown", null, null);
            assertEquals("stopped", server.getAttribute(application, "Status"));
        } finally {
            app.close();
        }
    }
}
