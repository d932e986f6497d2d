/*
 * Two helpers that accept null: one filters a string down to digits, signs and dots, and the other
 * reads a stream to its end.
 */
package org.xx.armory.commons;

import java.io.IOException;
import java.io.InputStream;

/**
 * 系统工具。
 */
public final class SysUtils {
    private SysUtils() {
    }

    /**
     * 去掉数字、正负号和小数点以外的字符。
     *
     * @param value 原始字符串。
     * @return 只包含数字、正负号和小数点的字符串，原始字符串是{@code null}时返回空字符串。
     */
    public static String removeNonDigit(String value) {
        if (value == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Characters are kept one by one with no validation, so "+1.2.3-" stays unchanged and
            // "1,234.50" becomes "1234.50"; only ASCII digits are kept.
            if ((c >= '0' && c <= '9') || c == '-' || c == '+' || c == '.') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 读取输入流中的全部字节。
     *
     * @param input 输入流。
     * @return 读取到的字节，输入流是{@code null}时返回空数组。
     * @throws IOException 读取失败时抛出。
     */
    public static byte[] read(InputStream input) throws IOException {
        if (input == null) {
            return new byte[0];
        }
        // Reads to the end but does not close the stream; the caller still owns it.
        return input.readAllBytes();
    }
}
