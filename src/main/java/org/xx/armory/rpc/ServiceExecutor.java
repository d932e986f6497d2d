/*
 * Fixed-size thread pool that runs RPC requests and records the pool threads that have started
 * tasks, so they can be listed for diagnostics. Each task start updates the record under a private
 * lock, and getWorkThreads copies it under the same lock.
 */
package org.xx.armory.rpc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ServiceExecutor extends ThreadPoolExecutor {

    /**
     * 执行任务时的线程同步锁对象
     */
    private final Object workingThreadLock;

    /**
     * 执行任务的工作线程列表
     */
    private final List<Thread> workingThreads;

    /**
     * 构造线程池
     *
     * @param parallelism 并行请求的线程数量
     */
    public ServiceExecutor(int parallelism) {
        // Core and maximum size are both parallelism and the queue is unbounded, so extra requests
        // wait in the queue rather than creating threads or being rejected.
        super(parallelism, parallelism, 0, TimeUnit.MICROSECONDS, new LinkedBlockingQueue<>());

        this.workingThreadLock = new Object();
        this.workingThreads = new ArrayList<>(32);
    }

    /**
     * 在任务启动前记录执行任务的线程，并清理已结束的线程。
     *
     * @param t the thread that will run task {@code r}
     * @param r the task that will be executed
     */
    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);

        // Walks the list up to the current thread, dropping dead threads it passes, and appends
        // the thread if it was not found; dead threads after the current one stay until a later
        // scan reaches them.
        synchronized (this.workingThreadLock) {
            var iterator = this.workingThreads.listIterator();

            boolean found = false;

            while (iterator.hasNext()) {
                Thread c = iterator.next();

                if (!c.isAlive()) {
                    iterator.remove();
                    continue;
                }

                if (c.equals(t)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                iterator.add(t);
            }
        }
    }

    /**
     * 返回正在执行服务调用的线程。
     *
     * @return 返回正在处理调用的线程的只读列表。
     */
    public List<Thread> getWorkThreads() {
        synchronized (this.workingThreadLock) {
            // Returns a read-only copy, so callers can iterate it without holding the lock while
            // the pool keeps changing the list.
            return Collections.unmodifiableList(new ArrayList<>(this.workingThreads));
        }
    }
}
