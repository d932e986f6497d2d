/*
 * Runs an RpcHandler in-process with a fixed route table aimed at SampleService and the captcha
 * provider. Requests and responses are built directly instead of going over a network. start
 * configures and prepares the "oracle" data source, adds the routes and then initializes the
 * handler; stop disposes it once after all tests. Each call uses a fresh ServiceContext unless the
 * test passes its own so it can read the token afterwards. The tests cover parameter binding, raw
 * bodies, the captcha image, error statuses and the thread listing.
 */
package org.xx.armory.rpc;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.StreamSupport;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xx.armory.Databases;
import org.xx.armory.commons.NameObject;
import org.xx.armory.rpc.routing.Route;
import org.xx.armory.rpc.routing.RouteTable;
import org.xx.armory.service.ServiceContext;
import org.xx.armory.service.security.impl.DefaultCaptchaImageProvider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * RpcHandler serving calls end to end, with the decorators of src/test/resources/conf/armory.xml.
 */
public class RpcHandlerTest {

    private static final String SAMPLE = SampleService.class.getName();

    /**
     * Shared by every test: created once in start and disposed once in stop.
     */
    private static RpcHandler handler;

    @BeforeAll
    public static void start() throws Exception {
        Databases.configure("armory");
        // The data source is prepared before the handler is built and initialized.
        Databases.prepare("oracle", "oracle");

        RouteTable routes = new RouteTable();
        // The Route arguments are name, pattern, required permissions, verb, target class name and
        // method name. "{name}" in the pattern binds the "name" parameter of greet.
        routes.add(new Route("greet", "/greet/{name}", new int[0], RpcVerb.POST, SAMPLE, "greet"));
        routes.add(new Route("echo", "/echo", new int[0], RpcVerb.POST, SAMPLE, "echo"));
        routes.add(new Route("check", "/check", new int[0], RpcVerb.GET, SAMPLE, "check"));
        routes.add(new Route("divide", "/divide", new int[0], RpcVerb.GET, SAMPLE, "divide"));
        // Only this route lists a permission, 7. A call made with a fresh context answers 403
        // here.
        routes.add(new Route("secret", "/secret", new int[]{7}, RpcVerb.GET, SAMPLE, "secret"));
        routes.add(new Route("captcha", "/captcha", new int[0], RpcVerb.GET,
                DefaultCaptchaImageProvider.class.getName(), "execute"));

        handler = new RpcHandler();
        // Parallelism is set to 2 before initialize, together with the route table.
        handler.setParallelism(2);
        handler.setRouteTable(routes);
        handler.initialize();
    }

    @AfterAll
    public static void stop() throws Exception {
        handler.dispose();
    }

    /**
     * Public and static so other tests can drive any handler. join waits for handle to finish, so
     * the response is complete when it is returned.
     */
    public static RpcResponse call(RpcHandler handler, ServiceContext sctx, RpcVerb verb, String path, String query,
                                   String contentType, String body) {
        RpcRequest request = new RpcRequest(verb, path, query, contentType,
                body.getBytes(StandardCharsets.UTF_8), List.of());
        RpcResponse response = new RpcResponse();
        handler.handle(request, response, sctx).join();
        return response;
    }

    private static RpcResponse call(ServiceContext sctx, RpcVerb verb, String path, String query,
                                    String contentType, String body) throws Exception {
        // A null context is replaced by a fresh, initialized one. Tests that need the token
        // afterwards pass their own context.
        if (sctx == null) {
            sctx = new ServiceContext();
            sctx.initialize();
        }
        return call(handler, sctx, verb, path, query, contentType, body);
    }

    private static String text(RpcResponse response) {
        return new String(response.getBody(), StandardCharsets.UTF_8);
    }

    @Test
    public void bindsRouteQueryAndFormParametersAndWritesJson() throws Exception {
        // Trace: "bob" comes from the path and times=2 from the query. The form body
        // "+two%20words+" decodes "+" and "%20" to spaces, giving " two words ", and repeating "hi
        // bob " twice and trimming gives "hi bob hi bob".
        RpcResponse response = call(null, RpcVerb.POST, "/greet/bob", "times=2", "application/x-www-form-urlencoded",
                "note=+two%20words+");

        assertEquals(200, response.getStatus());
        assertEquals("application/json; charset=utf-8", response.getContentType());
        // guest is true because a fresh context's token belongs to no user.
        assertEquals("{\"greeting\":\"hi bob hi bob\",\"note\":\" two words \",\"guest\":true}", text(response));
    }

    @Test
    public void passesRawContentAndUnwrapsOptional() throws Exception {
        // The body reaches echo as raw bytes, and its Optional result is unwrapped, so the JSON is
        // the bare string.
        RpcResponse response = call(null, RpcVerb.POST, "/echo", "", "text/plain", "raw body");

        assertEquals(200, response.getStatus());
        assertEquals("\"RAW BODY\"", text(response));
    }

    @Test
    public void writesCaptchaPngAndKeepsCodeInToken() throws Exception {
        ServiceContext sctx = new ServiceContext();
        sctx.initialize();

        RpcResponse response = call(sctx, RpcVerb.GET, "/captcha", "", "", "");

        assertEquals(200, response.getStatus());
        assertEquals("image/png", response.getContentType());
        // These are the first four bytes of the PNG file signature.
        byte[] signature = new byte[]{(byte) 0x89, 'P', 'N', 'G'};
        assertArrayEquals(signature, java.util.Arrays.copyOf(response.getBody(), 4));
        // The code is not in the response. It is kept in the context's token under "__captcha__".
        String code = StreamSupport.stream(sctx.getToken().spliterator(), false)
                .filter(item -> "__captcha__".equals(item.getName()))
                .map(NameObject::getObject).map(String::valueOf).findFirst().orElse("");
        assertTrue(code.matches("[A-Z2-9]{4}"), code);
        // The whole sheared text box, 90% of the 60x24 image, is drawn inside it.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(response.getBody()));
        // ">>> 24" takes the alpha byte of each ARGB pixel. Exactly 1296 pixels must be
        // non-transparent, so changing the image size or the drawing changes this count.
        int opaque = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                opaque += (image.getRGB(x, y) >>> 24) != 0 ? 1 : 0;
            }
        }
        assertEquals(1296, opaque);
        // I, O, L, 0 and 1 are never drawn.
        assertTrue(DefaultCaptchaImageProvider.randomCode(1000).matches("[A-HJKMNP-Z2-9]+"));
    }

    @Test
    public void answersErrorStatuses() throws Exception {
        // /nowhere has no route, and /echo is routed only for POST, so a GET to it also answers
        // 404.
        assertEquals(404, call(null, RpcVerb.GET, "/nowhere", "", "", "").getStatus());
        assertEquals(404, call(null, RpcVerb.GET, "/echo", "", "", "").getStatus());
        // "%20" decodes to a blank word, which notBlank rejects, and the handler answers 400.
        assertEquals(400, call(null, RpcVerb.GET, "/check", "word=%20", "", "").getStatus());
        assertEquals(403, call(null, RpcVerb.GET, "/secret", "", "", "").getStatus());

        // b=0 makes divide throw. The 500 body is expected to be only hex digits between two "$"
        // signs, not the exception text.
        RpcResponse failed = call(null, RpcVerb.GET, "/divide", "a=1&b=0", "", "");
        assertEquals(500, failed.getStatus());
        assertTrue(text(failed).matches("\\$[0-9a-f]+\\$"), text(failed));
    }

    @Test
    public void listsThreads() throws Exception {
        // "/!threads" is not in the route table but still answers 200. Its list includes the
        // calling test thread, which is alive while it waits in join.
        RpcResponse response = call(null, RpcVerb.GET, "/!threads", "", "", "");

        assertEquals(200, response.getStatus());
        assertTrue(text(response).contains("\"name\":\"" + Thread.currentThread().getName() + "\""));
    }
}
