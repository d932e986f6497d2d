/*
 * Service whose methods the routes in RpcHandlerTest call. Arguments come from @Param names, from
 * the raw body for @RawContent, or from the injected ServiceContext. code and login read and
 * replace the context's token, and they are not among the routes RpcHandlerTest registers.
 */
package org.xx.armory.rpc;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.xx.armory.bindings.Param;
import org.xx.armory.bindings.RawContent;
import org.xx.armory.commons.NameObject;
import org.xx.armory.commons.Validators;
import org.xx.armory.security.AuthenticationToken;
import org.xx.armory.service.ServiceContext;

/**
 * Test helper: a service whose methods the test routes call.
 */
public class SampleService {

    public Map<String, Object> greet(
            @Param("name") String name, @Param("times") int times, @Param(value = "note", text = true) String note,
            ServiceContext sctx) {
        Map<String, Object> result = new LinkedHashMap<>();
        // repeat followed by trim drops the trailing space: times 2 gives "hi bob hi bob", and
        // times 0 gives "".
        result.put("greeting", ("hi " + name + " ").repeat(times).trim());
        result.put("note", note);
        result.put("guest", sctx.getToken().isGuest());
        return result;
    }

    @RawContent
    public Optional<String> echo(byte[] body) {
        // Returns an Optional; RpcHandlerTest expects the upper-cased body to come back as a bare
        // JSON string.
        return Optional.of(new String(body, StandardCharsets.UTF_8).toUpperCase());
    }

    public String check(@Param("word") String word) {
        // A blank word makes notBlank throw, which RpcHandlerTest expects to be answered with 400.
        return Validators.notBlank(word, "word");
    }

    public int divide(@Param("a") int a, @Param("b") int b) {
        // Integer division, so b = 0 throws ArithmeticException, which RpcHandlerTest expects to
        // be answered with 500.
        return a / b;
    }

    public String secret() {
        return "secret";
    }

    public String code(ServiceContext sctx) {
        // The token iterates as NameObject items. The first item named "__captcha__" is cast to
        // String, and "" is returned when there is none.
        for (NameObject item : sctx.getToken()) {
            if ("__captcha__".equals(item.getName())) {
                return (String) item.getObject();
            }
        }
        return "";
    }

    public void login(@Param("user") String user, @Param("persist") boolean persist, ServiceContext sctx) {
        // Replaces the context's token with a new one for the given user and persist flag.
        sctx.setToken(new AuthenticationToken(user, persist));
    }
}
