/*
 * Turns the text form of a parameter into a Java value of a requested type, for scalars, boxed
 * numbers, dates, big numbers, two kinds of enum and comma-separated arrays. convert() returns
 * null for null text, sends enum types to the ValueEnum or StringEnum helpers, and looks every
 * other type up in a shared concurrent map of converter functions filled once at class load.
 * register() can add or replace entries in that same map at runtime, and later convert() calls see
 * the change. Most converters return a default or null for text they cannot parse rather than
 * throwing.
 */
package org.xx.armory.rpc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.Converter;
import org.xx.armory.commons.StringEnum;
import org.xx.armory.commons.SysUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.commons.ValueEnum;

/**
 * Helper class which provides conversion of parameter string representations to specific
 * java objects.
 * <p>
 * The registered {@link ParamConverter}s can be extended by using
 * {@link #register(Class, ParamConverter)}.
 */
public final class ParamConverters {

    /**
     * Splits array text into elements; StringUtils.split treats adjacent separators as one, so
     * "1,,2" yields two tokens, not three.
     */
    private static final char ARRAY_SEPARATOR = ',';

    /**
     * Keyed by exact Class; a subclass or boxed/primitive counterpart does not match another's
     * entry. Being concurrent lets register() and convert() run from different threads.
     */
    private static final Map<Class<?>, ParamConverter> CONVERTER_MAP = initializeConverters();

    private ParamConverters() {
    }

    private static Map<Class<?>, ParamConverter> initializeConverters() {
        var result = new ConcurrentHashMap<Class<?>, ParamConverter>();

        result.put(String.class, ParamConverters::toString);

        result.put(int.class, ParamConverters::toIntValue);
        result.put(long.class, ParamConverters::toLongValue);
        result.put(byte.class, ParamConverters::toByteValue);
        result.put(short.class, ParamConverters::toShortValue);
        result.put(float.class, ParamConverters::toFloatValue);
        result.put(double.class, ParamConverters::toDoubleValue);
        result.put(boolean.class, ParamConverters::toBooleanValue);
        result.put(char.class, ParamConverters::toCharValue);

        result.put(Date.class, ParamConverters::toDate);
        result.put(BigInteger.class, ParamConverters::toBigInteger);
        result.put(BigDecimal.class, ParamConverters::toBigDecimal);

        result.put(Integer.class, ParamConverters::toIntObject);
        result.put(Long.class, ParamConverters::toLongObject);
        result.put(Byte.class, ParamConverters::toByteObject);
        result.put(Short.class, ParamConverters::toShortObject);
        result.put(Float.class, ParamConverters::toFloatObject);
        result.put(Double.class, ParamConverters::toDoubleObject);
        result.put(Boolean.class, ParamConverters::toBooleanObject);
        result.put(Character.class, ParamConverters::toCharObject);

        result.put(int[].class, ParamConverters::toIntArray);
        result.put(long[].class, ParamConverters::toLongArray);
        result.put(byte[].class, ParamConverters::toByteArray);
        result.put(double[].class, ParamConverters::toDoubleArray);
        result.put(char[].class, ParamConverters::toCharArray);
        result.put(BigInteger[].class, ParamConverters::toBigIntegerArray);
        result.put(BigDecimal[].class, ParamConverters::toBigDecimalArray);
        result.put(Date[].class, ParamConverters::toDateArray);
        result.put(boolean[].class, ParamConverters::toBooleanArray);
        result.put(String[].class, ParamConverters::toStringArray);

        // The debug listing is built on every class load, whatever the log level; each value
        // prints as the converter object's default toString.
        var convertersLog = new StringBuilder();
        convertersLog.append("---------------------\n");
        for (var entry : result.entrySet()) {
            convertersLog
                    .append(entry.getKey().getSimpleName())
                    .append(": ")
                    .append(entry.getValue())
                    .append("\n");
        }
        convertersLog.append("---------------------\n");

        LoggerFactory.getLogger(ParamConverters.class)
                .debug("registered parameter converters: \n{}", convertersLog);

        return result;
    }

    /**
     * Registers a new parameter {@link ParamConverter} for the given {@code type}.
     *
     * @param type the type which will be converted (not null)
     * @param converter the parameter converter (not null)
     * @return the previously registered parameter converter or null
     */
    public static ParamConverter register(Class<?> type, ParamConverter converter) {
        Validators.notNull(type, "type");
        Validators.notNull(converter, "converter");

        // Replaces any converter already mapped to the type, including the built-in ones.
        // Registering an enum type has no effect on convert(), which handles enums before
        // consulting this map.
        return CONVERTER_MAP.put(type, converter);
    }

    /**
     * Converts the string representation of a parameter to a java object with the
     * given type.
     *
     * @param value the string representation of the parameter (may be null)
     * @param type the desired parameter type (not null)
     * @return the converted java object which has the desired type
     * @throws IllegalArgumentException if no {@link ParamConverter} is available for
     *     given type
     */
    public static Object convert(String value, Class<?> type) {
        // Null is passed through for every type, including primitives, so callers unboxing a
        // primitive result must expect null here; converters below therefore never see null.
        if (value == null) {
            return null;
        }

        // Enums are resolved by interface before the map lookup; an enum implementing both
        // interfaces is treated as a ValueEnum.
        if (type.isEnum()) {
            if (ValueEnum.class.isAssignableFrom(type)) {
                return toValueEnumObject(value, type.asSubclass(ValueEnum.class));
            }
            if (StringEnum.class.isAssignableFrom(type)) {
                return toStringEnumObject(value, type.asSubclass(StringEnum.class));
            }
            throw new IllegalArgumentException("unknown enum: " + type);
        }

        ParamConverter converter = CONVERTER_MAP.get(type);
        if (converter == null) {
            throw new IllegalArgumentException("unknown type: " + type);
        }

        return converter.apply(value);
    }

    private static String toString(String value) {
        return value;
    }

    private static int toIntValue(String value) {
        // Text is first passed through SysUtils.removeNonDigit; NumberUtils.toInt returns 0 when
        // the remaining text is not a valid int, so bad input never throws. The same holds for the
        // other primitive number converters below.
        return NumberUtils.toInt(SysUtils.removeNonDigit(value));
    }

    private static long toLongValue(String value) {
        return NumberUtils.toLong(SysUtils.removeNonDigit(value));
    }

    private static byte toByteValue(String value) {
        return NumberUtils.toByte(SysUtils.removeNonDigit(value));
    }

    private static short toShortValue(String value) {
        return NumberUtils.toShort(SysUtils.removeNonDigit(value));
    }

    private static float toFloatValue(String value) {
        return NumberUtils.toFloat(SysUtils.removeNonDigit(value));
    }

    private static double toDoubleValue(String value) {
        return NumberUtils.toDouble(SysUtils.removeNonDigit(value));
    }

    private static char toCharValue(String value) {
        // An empty string becomes a space because a primitive char has no null.
        return value.isEmpty() ? ' ' : value.charAt(0);
    }

    private static Boolean toBoolean(String value) {
        // Matching ignores surrounding whitespace and case: " YES " trims and lowercases to "yes"
        // and gives TRUE.
        value = StringUtils.trimToEmpty(value).toLowerCase();
        if ("t".equals(value) ||
                "true".equals(value) ||
                "y".equals(value) ||
                "yes".equals(value) ||
                "on".equals(value) ||
                "1".equals(value)) {
            return Boolean.TRUE;
        }
        else if ("f".equals(value) ||
                "false".equals(value) ||
                "n".equals(value) ||
                "no".equals(value) ||
                "off".equals(value) ||
                "0".equals(value)) {
            return Boolean.FALSE;
        }
        else {
            // Unrecognised text such as "maybe" gives null, letting the boxed converter report
            // "unknown" while the primitive one falls back to false.
            return null;
        }
    }

    private static boolean toBooleanValue(String value) {
        Boolean r = toBoolean(value);

        return r != null ? r : false;
    }

    private static Integer toIntObject(String value) {
        value = SysUtils.removeNonDigit(value);

        // Only empty text after cleaning gives null; non-empty text that still fails to parse
        // gives 0 from NumberUtils, not null. The same rule applies to the boxed converters below.
        return value.isEmpty() ? null : NumberUtils.toInt(value);
    }

    private static Long toLongObject(String value) {
        value = SysUtils.removeNonDigit(value);

        return value.isEmpty() ? null : NumberUtils.toLong(value);
    }

    private static Byte toByteObject(String value) {
        value = SysUtils.removeNonDigit(value);

        return value.isEmpty() ? null : NumberUtils.toByte(value);
    }

    private static Short toShortObject(String value) {
        value = SysUtils.removeNonDigit(value);

        return value.isEmpty() ? null : NumberUtils.toShort(value);
    }

    private static Float toFloatObject(String value) {
        value = SysUtils.removeNonDigit(value);

        return value.isEmpty() ? null : NumberUtils.toFloat(value);
    }

    private static Double toDoubleObject(String value) {
        value = SysUtils.removeNonDigit(value);

        return value.isEmpty() ? null : NumberUtils.toDouble(value);
    }

    private static Character toCharObject(String value) {
        // Only the first character is kept; "abc" gives 'a'.
        return value.isEmpty() ? null : value.charAt(0);
    }

    private static Boolean toBooleanObject(String value) {
        return toBoolean(value);
    }

    private static BigInteger toBigInteger(String value) {
        try {
            // The empty check is on the raw text; if cleaning leaves an empty or malformed string
            // the BigInteger constructor throws NumberFormatException, which is caught and turned
            // into null.
            return value.isEmpty() ? null : new BigInteger(SysUtils.removeNonDigit(value));
        }
        catch (NumberFormatException ex) {
            return null;
        }
    }

    private static BigDecimal toBigDecimal(String value) {
        try {
            // Same as toBigInteger: empty or unparseable cleaned text yields null instead of an
            // exception.
            return value.isEmpty() ? null : new BigDecimal(SysUtils.removeNonDigit(value));
        }
        catch (NumberFormatException ex) {
            return null;
        }
    }

    private static Date toDate(String value) {
        // The digits are read as milliseconds since the epoch; unparseable non-empty text gives 0
        // and so the epoch itself rather than null.
        return value.isEmpty() ? null :
                new Date(NumberUtils.toLong(SysUtils.removeNonDigit(value)));
    }

    private static Object toValueEnumObject(String value, Class<? extends ValueEnum> type) {
        // The enum's numeric code is parsed with the same cleaning as primitive longs, so
        // unparseable text is looked up as code 0.
        return value.isEmpty() ? null : Converter.toValueEnum(type.getEnumConstants(), toLongValue(value));
    }

    private static Object toStringEnumObject(String value, Class<? extends StringEnum> type) {
        // The raw text, untrimmed, is matched against the enum constants by
        // Converter.toStringEnum.
        return value.isEmpty() ? null : Converter.toStringEnum(type.getEnumConstants(), value);
    }

    private static String[] toStringArray(String value) {
        if (value.isEmpty()) {
            return new String[0];
        }

        // Elements are not trimmed: "a, b" gives "a" and " b".
        return StringUtils.split(value, ARRAY_SEPARATOR);
    }

    private static byte[] toByteArray(String value) {
        if (value.isEmpty()) {
            return new byte[0];
        }

        try {
            // Uses the basic Base64 alphabet, not a comma-separated list.
            return Base64.getDecoder().decode(value);
        }
        catch (IllegalArgumentException ex) {
            // Malformed Base64 is reported the same way as empty input, as an empty array.
            return new byte[0];
        }
    }

    private static int[] toIntArray(String value) {
        if (value.isEmpty()) {
            return new int[0];
        }

        // Whitespace-only tokens are dropped, but each remaining token that fails to parse becomes
        // 0, so "1, ,x" gives [1, 0].
        return Stream.of(StringUtils.split(value, ARRAY_SEPARATOR))
                .filter(StringUtils::isNotBlank)
                .mapToInt(ParamConverters::toIntValue)
                .toArray();
    }

    private static long[] toLongArray(String value) {
        if (value.isEmpty()) {
            return new long[0];
        }

        return Stream.of(StringUtils.split(value, ARRAY_SEPARATOR))
                .filter(StringUtils::isNotBlank)
                .mapToLong(ParamConverters::toLongValue)
                .toArray();
    }

    private static double[] toDoubleArray(String value) {
        if (value.isEmpty()) {
            return new double[0];
        }

        return Stream.of(StringUtils.split(value, ARRAY_SEPARATOR))
                .filter(StringUtils::isNotBlank)
                .mapToDouble(ParamConverters::toDoubleValue)
                .toArray();
    }

    private static char[] toCharArray(String value) {
        if (value.isEmpty()) {
            return new char[0];
        }

        var array = Stream.of(StringUtils.split(value, ARRAY_SEPARATOR))
                .filter(StringUtils::isNotBlank)
                .toArray(String[]::new);

        var result = new char[array.length];
        for (int i = 0; i < array.length; ++i) {
            // Tokens keep their leading spaces, so "a, b" gives 'a' and ' ' because the second
            // token is " b".
            result[i] = toCharValue(array[i]);
        }

        return result;
    }

    private static boolean[] toBooleanArray(String value) {
        if (value.isEmpty()) {
            return new boolean[0];
        }

        var array = Stream.of(StringUtils.split(value, ARRAY_SEPARATOR))
                .filter(StringUtils::isNotBlank)
                .toArray(String[]::new);

        var result = new boolean[array.length];
        for (int i = 0; i < array.length; ++i) {
            // Each token goes through the lenient boolean rules; unrecognised text becomes false,
            // so "yes,maybe" gives [true, false].
            result[i] = toBooleanValue(array[i]);
        }

        return result;
    }

    private static BigInteger[] toBigIntegerArray(String value) {
        if (value.isEmpty()) {
            return new BigInteger[0];
        }

        // Unlike the primitive arrays, elements that fail to parse are dropped, so the result can
        // be shorter than the token count: "1,x,2" gives [1, 2].
        return Stream.of(StringUtils.split(value, ARRAY_SEPARATOR))
                .filter(StringUtils::isNotBlank)
                .map(ParamConverters::toBigInteger)
                .filter(Objects::nonNull)
                .toArray(BigInteger[]::new);
    }

    private static BigDecimal[] toBigDecimalArray(String value) {
        if (value.isEmpty()) {
            return new BigDecimal[0];
        }

        // Unparseable elements are removed, the same as for BigInteger arrays.
        return Stream.of(StringUtils.split(value, ARRAY_SEPARATOR))
                .filter(StringUtils::isNotBlank)
                .map(ParamConverters::toBigDecimal)
                .filter(Objects::nonNull)
                .toArray(BigDecimal[]::new);
    }

    private static Date[] toDateArray(String value) {
        if (value.isEmpty()) {
            return new Date[0];
        }

        // Each token is read as epoch milliseconds through toDate.
        return Stream.of(StringUtils.split(value, ARRAY_SEPARATOR))
                .filter(StringUtils::isNotBlank)
                .map(ParamConverters::toDate)
                .filter(Objects::nonNull)
                .toArray(Date[]::new);
    }
}
