package org.xx.armory.rpc;

/**
 * 将参数文本转换为Java对象的转换器。
 */
@FunctionalInterface
public interface ParamConverter {

    /**
     * 转换参数文本。
     *
     * @param value 参数文本。
     * @return 转换后的对象。
     */
    Object apply(String value);
}
