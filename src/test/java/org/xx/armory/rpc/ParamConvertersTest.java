/*
 * Pins down ParamConverters.convert: how text becomes numbers, booleans, chars, arrays, enums and
 * registered custom types, and what comes back for text it cannot read. Primitives fall back to 0
 * or false, wrappers to null. Unknown types and enum values that match nothing throw
 * IllegalArgumentException.
 */
package org.xx.armory.rpc;

import java.math.BigInteger;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.xx.armory.commons.StringEnum;
import org.xx.armory.commons.ValueEnum;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class ParamConvertersTest {

    /**
     * A ValueEnum is matched by its long value, so "9" selects HIGH even though no constant is
     * named "9".
     */
    enum Level implements ValueEnum {
        LOW(1), HIGH(9);

        private final long value;

        Level(long value) {
            this.value = value;
        }

        @Override
        public long getValue() {
            return this.value;
        }
    }

    /**
     * A StringEnum is matched by getValue, "red", not by the constant name RED.
     */
    enum Color implements StringEnum {
        RED;

        @Override
        public String getValue() {
            return "red";
        }
    }

    /**
     * Plain implements neither ValueEnum nor StringEnum, so text cannot be converted to it, even
     * its own name "A".
     */
    enum Plain { A }

    @Test
    public void convertsNumbersAfterRemovingNonDigits() {
        // Non-digits are dropped before parsing: "x-1y2" keeps "-12". "abc" leaves nothing, which
        // gives 0 for int but null for Integer.
        assertEquals(-12, ParamConverters.convert("x-1y2", int.class));
        assertEquals(0, ParamConverters.convert("abc", int.class));
        assertNull(ParamConverters.convert("abc", Integer.class));
        // "1.2.3" gives 0 for Integer but null for BigInteger, so the two types treat leftover
        // dots differently.
        assertEquals(0, ParamConverters.convert("1.2.3", Integer.class));
        // The decimal point survives for Double, so "2.5 kg" is read as 2.5.
        assertEquals(2.5, ParamConverters.convert("2.5 kg", Double.class));
        assertNull(ParamConverters.convert("1.2.3", BigInteger.class));
        // Dates are read as epoch milliseconds, so "0" equals new Date(0).
        assertEquals(new Date(0), ParamConverters.convert("0", Date.class));
        // null input gives null even for a primitive, unlike unreadable text, which gives 0.
        assertNull(ParamConverters.convert(null, int.class));
    }

    @Test
    public void convertsBooleansAndChars() {
        // The text is trimmed and its case ignored. "maybe" is neither yes nor no, so it gives
        // null for Boolean and false for boolean.
        assertEquals(Boolean.TRUE, ParamConverters.convert(" YES ", Boolean.class));
        assertNull(ParamConverters.convert("maybe", Boolean.class));
        assertEquals(false, ParamConverters.convert("maybe", boolean.class));
        // Empty text gives a space for char and null for Character.
        assertEquals(' ', ParamConverters.convert("", char.class));
        assertNull(ParamConverters.convert("", Character.class));
    }

    @Test
    public void convertsArrays() {
        // Each item is converted with the element type's rules, and the output can be shorter than
        // the input. Three int items give two values, the unreadable "x" is left out for
        // BigInteger, and for String the empty item is dropped while " b" keeps its space.
        assertArrayEquals(new int[]{1, 0}, (int[]) ParamConverters.convert("1, ,x", int[].class));
        assertArrayEquals(new boolean[]{true, false, false}, (boolean[]) ParamConverters.convert("y,n,x", boolean[].class));
        assertArrayEquals(new BigInteger[]{BigInteger.ONE, BigInteger.valueOf(3)},
                (BigInteger[]) ParamConverters.convert("1,x,3", BigInteger[].class));
        assertArrayEquals(new String[]{"a", " b"}, (String[]) ParamConverters.convert("a,, b", String[].class));
        // byte[] is read as one Base64 value, not as a list of items. Text that is not Base64
        // gives an empty array rather than an error.
        assertArrayEquals(new byte[]{1, 2}, (byte[]) ParamConverters.convert("AQI=", byte[].class));
        assertArrayEquals(new byte[0], (byte[]) ParamConverters.convert("not base64!", byte[].class));
    }

    @Test
    public void convertsEnums() {
        assertSame(Level.HIGH, ParamConverters.convert("9", Level.class));
        assertSame(Color.RED, ParamConverters.convert("red", Color.class));
        // Empty text gives null for an enum rather than an exception.
        assertNull(ParamConverters.convert("", Color.class));
        assertThrows(IllegalArgumentException.class, () -> ParamConverters.convert("5", Level.class));
        assertThrows(IllegalArgumentException.class, () -> ParamConverters.convert("A", Plain.class));
    }

    @Test
    public void rejectsUnknownTypesUntilRegistered() {
        assertThrows(IllegalArgumentException.class, () -> ParamConverters.convert("x", StringBuilder.class));

        ParamConverter converter = StringBuilder::new;
        // register returns the converter it replaces, null the first time. The second registration
        // returns the first converter, so a later registration overrides an earlier one.
        assertNull(ParamConverters.register(StringBuilder.class, converter));
        assertEquals("x", ParamConverters.convert("x", StringBuilder.class).toString());
        assertSame(converter, ParamConverters.register(StringBuilder.class, value -> value));
    }
}
