/*
 * Parses form-encoded text into a map of decoded names and values that keeps their order of first
 * appearance. Invalid escapes are turned into IOException.
 */
package org.xx.armory.http;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * HTTP工具。
 */
public final class HttpUtils {
    private HttpUtils() {
    }

    /**
     * 解析Form编码的文本。
     *
     * @param text Form编码的文本，例如{@code a=1&b=x%20y}。
     * @return 参数名和参数值，文本为空时返回空表。
     * @throws IOException 文本包含非法的转义时抛出。
     */
    public static Map<String, String> decodeFormEncoded(String text) throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        if (StringUtils.isBlank(text)) {
            return result;
        }

        try {
            // Empty pairs, such as the one in "a=1&&b=2", are skipped. A repeated name takes the
            // later value but keeps its first position.
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                // Only the first '=' splits a pair, so "a=b=c" gives name "a" and value "b=c". A
                // pair with no '=' maps to an empty value.
                int i = pair.indexOf('=');
                if (i < 0) {
                    result.put(decode(pair), "");
                } else {
                    result.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
                }
            }
        } catch (IllegalArgumentException ex) {
            throw new IOException("cannot decode form encoded text", ex);
        }

        return result;
    }

    /**
     * 使用UTF-8解码。
     */
    private static String decode(String s) {
        // URLDecoder turns '+' into a space and throws IllegalArgumentException on a malformed
        // percent escape.
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
