/*
 * Creates an object from a class name, either through its public no-arg constructor or a public
 * static no-arg factory. It then sets each property by calling a public one-argument setter with
 * the text converted to String, int/Integer or boolean/Boolean. Every reflective or runtime
 * failure comes out as IllegalArgumentException.
 */
package org.xx.armory.commons;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 通过反射构造对象的工具。
 */
public final class BuilderUtils {
    private BuilderUtils() {
    }

    /**
     * 构造对象并设置属性。
     *
     * @param className   类名。
     * @param factoryName 工厂方法名，为空时使用无参构造方法。
     * @param properties  属性名和属性值文本。
     * @return 构造的对象。
     * @throws IllegalArgumentException 找不到类、方法或属性，或者构造失败时抛出。
     */
    public static Object build(String className, String factoryName, Map<String, String> properties) {
        try {
            Class<?> clazz = Class.forName(className);

            Object result;
            if (StringUtils.isBlank(factoryName)) {
                result = clazz.getConstructor().newInstance();
            } else {
                // getMethod with no parameter types finds only a public no-arg method; a
                // non-static one is rejected before invoke(null).
                Method factory = clazz.getMethod(factoryName.trim());
                if (!Modifier.isStatic(factory.getModifiers())) {
                    throw new NoSuchMethodException(className + "." + factoryName + "() is not static");
                }
                result = factory.invoke(null);
            }

            for (Map.Entry<String, String> entry : properties.entrySet()) {
                // The key is trimmed and capitalized, so " timeout" looks up "setTimeout".
                Method setter = findSetter(clazz, "set" + StringUtils.capitalize(entry.getKey().trim()));
                // If several setters share the name and take supported types, the one used depends
                // on the order getMethods returns.
                setter.invoke(result, convert(entry.getValue(), setter.getParameterTypes()[0]));
            }

            return result;
        } catch (InvocationTargetException ex) {
            // The cause is unwrapped so the constructor's, factory's or setter's own exception is
            // reported.
            throw new IllegalArgumentException("cannot build " + className, ex.getCause());
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // A NumberFormatException from convert lands here, so "abc" for an int property fails
            // as IllegalArgumentException.
            throw new IllegalArgumentException("cannot build " + className, ex);
        }
    }

    /**
     * 查找参数类型可以转换的公共单参数setter。
     */
    private static Method findSetter(Class<?> clazz, String name) throws NoSuchMethodException {
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == 1 && isSupported(method.getParameterTypes()[0])) {
                return method;
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + name);
    }

    /**
     * 判断是否支持转换为指定类型。
     */
    private static boolean isSupported(Class<?> type) {
        return type == String.class
                || type == int.class || type == Integer.class
                || type == boolean.class || type == Boolean.class;
    }

    /**
     * 将文本转换为指定类型。
     */
    private static Object convert(String text, Class<?> type) {
        if (type == String.class) {
            return text;
        } else if (type == int.class || type == Integer.class) {
            // The text is trimmed before parsing: " 42 " gives 42.
            return Integer.valueOf(text.trim());
        } else {
            // Any text other than "true" (ignoring case) gives false, so "yes" becomes false.
            return Boolean.valueOf(text.trim());
        }
    }
}
