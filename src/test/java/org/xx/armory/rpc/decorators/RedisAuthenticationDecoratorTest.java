/*
 * Checks how the Redis-backed authentication decorator built from the "redis" configuration keeps
 * tokens, by reading Redis directly through a Jedis connection. A first call with no cookie issues
 * an auth cookie whose decrypted value names a Redis hash with an empty user, a captcha and an
 * expiry. A second call with that cookie finds the same hash and keeps the cookie value and
 * expiry. A login then stores the user and the persist flag, drops the captcha, removes the key's
 * expiry and lengthens the cookie.
 */
package org.xx.armory.rpc.decorators;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.xx.armory.Databases;
import org.xx.armory.commons.CryptographicUtils;
import org.xx.armory.db.JedisPoolFactory;
import org.xx.armory.rpc.RpcCookie;
import org.xx.armory.rpc.RpcHandler;
import org.xx.armory.rpc.RpcRequest;
import org.xx.armory.rpc.RpcResponse;
import org.xx.armory.rpc.RpcVerb;
import org.xx.armory.rpc.SampleService;
import org.xx.armory.rpc.routing.Route;
import org.xx.armory.rpc.routing.RouteTable;
import org.xx.armory.security.KeyStorage;
import org.xx.armory.service.ServiceContext;
import org.xx.armory.service.security.impl.DefaultCaptchaImageProvider;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * RedisAuthenticationDecorator built from src/test/resources/redis.xml, on the Redis server of localhost.
 */
public class RedisAuthenticationDecoratorTest {

    /**
     * Each call gets a fresh ServiceContext, so the only state carried between calls is the cookie
     * passed in. The call blocks on join and requires status 200.
     */
    private static RpcResponse call(RpcHandler handler, String path, String query, List<RpcCookie> cookies)
            throws Exception {
        ServiceContext sctx = new ServiceContext();
        sctx.initialize();
        RpcResponse response = new RpcResponse();
        handler.handle(new RpcRequest(RpcVerb.GET, path, query, "", new byte[0], cookies), response, sctx).join();
        assertEquals(200, response.getStatus());
        return response;
    }

    @Test
    public void keepsTokensInRedisBehindTheCookie() throws Exception {
        Databases.configure("redis");
        String sample = SampleService.class.getName();
        RouteTable routes = new RouteTable();
        routes.add(new Route("captcha", "/captcha", new int[0], RpcVerb.GET,
                DefaultCaptchaImageProvider.class.getName(), "execute"));
        routes.add(new Route("code", "/code", new int[0], RpcVerb.GET, sample, "code"));
        routes.add(new Route("login", "/login", new int[0], RpcVerb.GET, sample, "login"));
        RpcHandler handler = new RpcHandler();
        handler.setParallelism(0);
        handler.setRouteTable(routes);
        handler.initialize();
        // Pool and connection are closed by try-with-resources, and the handler is disposed in the
        // finally block.
        try (JedisPool pool = JedisPoolFactory.createPool("redis://localhost:6379/0", 2000);
             Jedis jedis = pool.getResource()) {
            // Sent with no cookies, so the decorator creates a new token and returns it as the
            // first cookie.
            RpcCookie cookie = call(handler, "/captcha", "", List.of()).getCookies().get(0);
            assertEquals("__auth__", cookie.getName());
            // By cookie convention a max age of -1 makes a session cookie with no fixed lifetime.
            assertEquals(-1, cookie.getMaxAge());
            assertEquals("/", cookie.getPath());
            // The cookie value is the token id encrypted with the "default" DES key and
            // Base64-encoded. The id, after the fixed prefix, is the Redis hash key.
            String tokenId = CryptographicUtils.decryptWithBase64(cookie.getValue(),
                    KeyStorage.getInstance().getDESKey("default"));
            String key = "armory.token:test." + tokenId;
            Map<String, String> hash = jedis.hgetAll(key);
            // An empty __uid marks a token with no logged-in user.
            assertEquals("", hash.get("__uid"));
            // The captcha is stored as a JSON string of four characters drawn from A–Z and 2–9.
            assertTrue(hash.get("__captcha__").matches("\"[A-Z2-9]{4}\""), hash.toString());
            assertTrue(jedis.ttl(key) > 0, "a new token expires");

            RpcResponse again = call(handler, "/code", "", List.of(cookie));
            // /code returns the stored captcha in the same quoted form, which shows the cookie led
            // back to this hash.
            assertEquals(hash.get("__captcha__"), new String(again.getBody(), StandardCharsets.UTF_8));
            assertEquals(cookie.getValue(), again.getCookies().get(0).getValue());
            long ttl = jedis.ttl(key);
            // The expiry stays positive and no longer than 600 seconds.
            assertTrue(ttl > 0 && ttl <= 600, "ttl " + ttl);

            RpcResponse login = call(handler, "/login", "user=alice&persist=yes", List.of(cookie));
            assertEquals("alice", jedis.hget(key, "__uid"));
            assertEquals("true", jedis.hget(key, "__persist"));
            assertNull(jedis.hget(key, "__captcha__"));
            // Redis TTL answers -1 for a key that exists without an expiry, so the persisted token
            // no longer times out.
            assertEquals(-1, jedis.ttl(key));
            // 365 × 24 × 60 × 60 = 31,536,000 seconds: a persistent login lengthens the cookie to
            // one year.
            assertEquals(365L * 24 * 60 * 60, login.getCookies().get(0).getMaxAge());
            // Deletes the hash, since the login left it without an expiry.
            jedis.del(key);
        } finally {
            handler.dispose();
        }
    }
}
