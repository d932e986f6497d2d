/*
 * Turns a method parameter's annotations into a fixed record: whether a Param is present, its
 * trimmed name and its text flag. Callers use isBindable to decide whether to bind the parameter
 * at all.
 */
package org.xx.armory.bindings;

import java.lang.annotation.Annotation;

/**
 * 方法参数上的{@link Param}标注信息。
 */
public final class ParamAnnotation {
    /**
     * 是否可以绑定。
     */
    private final boolean bindable;

    /**
     * 参数名。
     */
    private final String name;

    /**
     * 是否是文本参数。
     */
    private final boolean text;

    private ParamAnnotation(boolean bindable, String name, boolean text) {
        this.bindable = bindable;
        this.name = name;
        this.text = text;
    }

    /**
     * 从参数的标注中查找{@link Param}。
     *
     * @param annotations 参数的所有标注。
     * @return 标注信息，没有{@link Param}时不可绑定。
     */
    public static ParamAnnotation of(Annotation[] annotations) {
        // The first Param in the array wins.
        for (Annotation annotation : annotations) {
            if (annotation instanceof Param) {
                Param param = (Param) annotation;
                // The name is trimmed, so " id " becomes "id".
                return new ParamAnnotation(true, param.value().trim(), param.text());
            }
        }
        // With no Param, or an empty array, the result is not bindable and has an empty name.
        return new ParamAnnotation(false, "", false);
    }

    /**
     * 返回是否可以绑定。
     *
     * @return 是否可以绑定。
     */
    public boolean isBindable() {
        return this.bindable;
    }

    /**
     * 返回参数名。
     *
     * @return 去除空白的参数名，不可绑定时返回空字符串。
     */
    public String getName() {
        return this.name;
    }

    /**
     * 返回是否是文本参数。
     *
     * @return 是否是文本参数。
     */
    public boolean isText() {
        return this.text;
    }
}
