/*
 * Tracks two volatile flags that initialize and dispose set. Subclasses call super in both and use
 * the assert helpers to guard their methods: active means initialized and not yet disposed.
 */
package org.xx.armory.commons;

/**
 * {@link LifeCycle}的基类，记录初始化和释放的状态。
 */
public abstract class AbstractLifeCycle implements LifeCycle {
    /**
     * 是否已初始化。
     */
    private volatile boolean initialized;

    /**
     * 是否已释放。
     */
    private volatile boolean disposed;

    /**
     * 初始化，标记为已初始化。
     *
     * @throws Exception 初始化失败时抛出。
     */
    @Override
    public void initialize() throws Exception {
        this.initialized = true;
    }

    /**
     * 释放资源，标记为已释放。
     *
     * @throws Exception 释放失败时抛出。
     */
    @Override
    public void dispose() throws Exception {
        this.disposed = true;
    }

    /**
     * 判断是否处于可用状态。
     *
     * @return 已初始化且未释放时返回{@code true}。
     */
    public final boolean isActive() {
        // Neither flag is ever reset, so after dispose this stays false even if initialize runs
        // again.
        return this.initialized && !this.disposed;
    }

    /**
     * 确认处于可用状态。
     *
     * @throws IllegalStateException 未初始化或已释放时抛出。
     */
    protected final void assertInitialized() {
        if (!isActive()) {
            throw new IllegalStateException(getClass().getName() + " is not active");
        }
    }

    /**
     * 确认尚未初始化。
     *
     * @throws IllegalStateException 已初始化时抛出。
     */
    protected final void assertNotInitialized() {
        // Only the initialized flag is checked, so an object disposed without being initialized
        // still passes.
        if (this.initialized) {
            throw new IllegalStateException(getClass().getName() + " is already initialized");
        }
    }
}
