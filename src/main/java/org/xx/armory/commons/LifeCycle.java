package org.xx.armory.commons;

/**
 * 具有初始化和释放过程的对象。
 */
public interface LifeCycle extends AutoCloseable {
    /**
     * 初始化。
     *
     * @throws Exception 初始化失败时抛出。
     */
    void initialize() throws Exception;

    /**
     * 释放资源。
     *
     * @throws Exception 释放失败时抛出。
     */
    void dispose() throws Exception;

    /**
     * 关闭，等同于{@link #dispose()}。
     *
     * @throws Exception 释放失败时抛出。
     */
    @Override
    default void close() throws Exception {
        // Lets try-with-resources dispose the object.
        dispose();
    }
}
