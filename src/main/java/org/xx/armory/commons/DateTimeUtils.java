/*
 * Gives the earliest instant a Date can hold, as a new object on each call.
 */
package org.xx.armory.commons;

import java.util.Date;

/**
 * 日期时间工具。
 */
public final class DateTimeUtils {
    private DateTimeUtils() {
    }

    /**
     * 返回最小的日期。
     *
     * @return 最小的日期。
     */
    public static Date minValue() {
        return new Date(Long.MIN_VALUE);
    }
}
