/*
 * Checks that an AuthenticationToken converts to a map of strings and back without loss. An
 * anonymous subclass with empty loadToken and saveToken isolates tokenToMap, mapToToken and
 * formatDate. A round trip keeps the user ID, the persist flag and every typed item. Entries that
 * cannot be read are dropped, an empty map gives null and a null token gives an empty map.
 */
package org.xx.armory.rpc.decorators;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.xx.armory.commons.NameObject;
import org.xx.armory.security.AuthenticationToken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class AbstractAuthenticationDecoratorTest {

    /**
     * Stub decorator: loadToken always returns a guest token and saveToken stores nothing.
     */
    private final AbstractAuthenticationDecorator decorator = new AbstractAuthenticationDecorator() {
        @Override
        protected AuthenticationToken loadToken(String tokenId) {
            return AuthenticationToken.guest();
        }

        @Override
        protected void saveToken(String tokenId, AuthenticationToken token) {
        }
    };

    /**
     * Flattens a token's items into a name-to-object map. Map equality ignores order, so two
     * results are equal when the names and values match.
     */
    private static Map<String, Object> items(AuthenticationToken token) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (NameObject item : token) {
            result.put(item.getName(), item.getObject());
        }
        return result;
    }

    @Test
    public void tokenSurvivesMapRoundTrip() {
        Date date = new Date(1_700_000_000_000L);
        AuthenticationToken token = new AuthenticationToken("alice", true);
        // Quotes, a newline and non-ASCII characters must all survive the string form.
        token.putString("text", "say \"hi\"\n\u4f60\u597d");
        token.putDate("when", date);
        token.putDecimal("price", new BigDecimal("12.50"));
        token.putLong("count", 42);
        // Negative values are covered for both long and decimal items.
        token.putLong("debt", -7);
        token.putDecimal("loss", new BigDecimal("-0.25"));
        token.putBoolean("flag", true);

        Map<String, String> map = this.decorator.tokenToMap(token);
        // The user ID and persist flag are stored as text under the keys __uid and __persist.
        assertEquals("alice", map.get("__uid"));
        assertEquals("true", map.get("__persist"));
        // A date is written as formatDate's text between slashes.
        assertEquals("/" + this.decorator.formatDate(date) + "/", map.get("when"));

        AuthenticationToken back = this.decorator.mapToToken(map);
        assertEquals("alice", back.getUserId());
        assertTrue(back.isPersist());
        // BigDecimal.equals also compares scale, so "12.50" must come back as 12.50, not 12.5.
        assertEquals(items(token), items(back));
    }

    @Test
    public void skipsWhatItCannotRead() {
        Map<String, String> map = new LinkedHashMap<>();
        // Trace: the blank, "null", the unquoted "bare" and the unparsable "/not a date/" are
        // dropped. Only "7" is kept, as the Long 7.
        map.put("blank", " ");
        map.put("nothing", "null");
        map.put("word", "bare");
        map.put("date", "/not a date/");
        map.put("n", "7");

        AuthenticationToken token = this.decorator.mapToToken(map);

        // The map has no __uid, so the rebuilt token is a guest.
        assertTrue(token.isGuest());
        assertEquals(Map.of("n", 7L), items(token));
        // An empty map gives null rather than a guest token, while a null token gives an empty
        // map.
        assertNull(this.decorator.mapToToken(Map.of()));
        assertTrue(this.decorator.tokenToMap(null).isEmpty());
    }
}
