package org.xx.armory.bindings;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注可以绑定的方法参数。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
@Documented
public @interface Param {
    /**
     * 参数名。
     *
     * @return 参数名。
     */
    String value();

    /**
     * 是否是文本参数，文本参数的值不去除空白。
     *
     * @return 是否是文本参数。
     */
    boolean text() default false;
}
