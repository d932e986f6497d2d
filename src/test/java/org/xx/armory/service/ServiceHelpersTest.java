/*
 * Checks AbstractService's sensitive-value encryption, child object lookup and bean property
 * setting through a small subclass. It also checks ServiceContext's value map, its token and the
 * task log line built from bound parameters. configure loads the "armory" configuration and
 * applies Log4j2 from it once, before either test. The log test captures ServiceContext's logger
 * output with a writer appender and matches the escaped text.
 */
package org.xx.armory.service;

import java.io.StringWriter;
import java.math.BigDecimal;

import javax.crypto.SecretKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xx.armory.Databases;
import org.xx.armory.bindings.BoundParamCollection;
import org.xx.armory.commons.CryptographicException;
import org.xx.armory.commons.CryptographicUtils;
import org.xx.armory.config.ConfigurationManager;
import org.xx.armory.db.SessionFactories;
import org.xx.armory.log4j2.Log4j2Configurator;
import org.xx.armory.security.AuthenticationToken;
import org.xx.armory.security.KeyStorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * AbstractService's helpers and ServiceContext's values, token and task log.
 */
public class ServiceHelpersTest {

    /**
     * Exposes the protected helpers for the test, and gives setBeanProperty a private field to
     * write.
     */
    public static class Note extends AbstractService {
        private String text = "";

        String seal(String plain) {
            return encryptSensitive(plain);
        }

        String open(String cipher) {
            return decryptSensitive(cipher);
        }

        Note child() {
            return getObject(Note.class);
        }
    }

    @BeforeAll
    public static void configure() {
        Databases.configure("armory");
        Log4j2Configurator.newInstance(ConfigurationManager.getConfiguration()).configure();
    }

    @Test
    public void abstractServiceHelpers() {
        Note note = new Note();

        String cipher = note.seal("\u8eab\u4efd\u8bc1 110");
        assertNotEquals("\u8eab\u4efd\u8bc1 110", cipher);
        assertEquals("\u8eab\u4efd\u8bc1 110", note.open(cipher));
        // Input that does not decrypt yields a placeholder instead of an exception.
        assertEquals("*** hidden ***", note.open("garbage"));
        // sealed with AES, not with DES; a value sealed with DES before still opens
        SecretKey desKey = KeyStorage.getInstance().getDESKey("sensitive");
        assertThrows(CryptographicException.class, () -> CryptographicUtils.decryptWithBase64(cipher, desKey));
        // A value sealed with the DES key still opens through decryptSensitive.
        assertEquals("old", note.open(CryptographicUtils.encryptWithBase64("old", desKey)));
        // A null plain value seals to the empty string.
        assertEquals("", note.seal(null));

        note.setSessionFactory(SessionFactories.createFactory("oracle"));
        // getObject returns the same child instance on repeated calls, and the child carries the
        // parent's session factory.
        assertSame(note.child(), note.child());
        assertSame(note.getSessionFactory(), note.child().getSessionFactory());
        // Writes the private field by its name.
        note.setBeanProperty(note, "text", "set");
        assertEquals("set", note.text);
    }

    @Test
    public void serviceContextKeepsValuesTokenAndLogsTasks() throws Exception {
        ServiceContext sctx = new ServiceContext();
        sctx.initialize();
        // A new context holds a guest token until setToken replaces it.
        assertTrue(sctx.getToken().isGuest());
        sctx.setToken(new AuthenticationToken("bob"));
        assertEquals(1, sctx.computeIfAbsent("k", () -> 1));
        // The first value is kept, so the second supplier's 2 is never stored.
        assertEquals(1, sctx.computeIfAbsent("k", () -> 2));
        sctx.put("k", null);
        // Putting null removes the key. The set is empty even though a token was set, so the token
        // is not among the keys.
        assertTrue(sctx.keySet().isEmpty());

        BoundParamCollection params = new BoundParamCollection();
        // The context itself is bound under "__sctx__", and the expected text below shows no line
        // for it. The BigDecimal "1E+3" is expected as 1000, the string quoted and the int array
        // as its type and length.
        params.put("__sctx__", sctx);
        params.put("amount", new BigDecimal("1E+3"));
        params.put("name", "x");
        params.put("ids", new int[3]);
        sctx.put(ServiceContext.PARAMS_KEY, params);

        StringWriter out = new StringWriter();
        WriterAppender appender = WriterAppender.newBuilder().setName("task").setTarget(out)
                .setLayout(PatternLayout.newBuilder().withPattern("%msg%n").build()).build();
        appender.start();
        // Cast to the core Logger so an appender can be attached. It is removed in the finally
        // block so later logging does not write into this StringWriter.
        Logger logger = (Logger) LogManager.getLogger(ServiceContext.class);
        logger.addAppender(appender);
        try {
            // The category " user " is expected as "user", trimmed.
            sctx.log(TaskLogStage.END, " user ", "update", "bob", "done");
        } finally {
            logger.removeAppender(appender);
        }

        String line = out.toString();
        assertTrue(line.contains("\"stage\":\"END\",\"category\":\"user\",\"action\":\"update\",\"user\":\"bob\""), line);
        // Newlines and quotes in the message appear escaped as \n and \", with the parameters
        // listed after a separator line.
        assertTrue(line.contains("done\\n\\n---- parameters ----\\namount=1000\\nname=\\\"x\\\"\\nids=int[3]\\n"), line);
    }
}
