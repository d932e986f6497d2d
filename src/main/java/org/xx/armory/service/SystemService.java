/*
 * Built-in service that returns every live thread of the JVM as a WorkThreadInfo, ordered by
 * thread ID.
 */
package org.xx.armory.service;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.xx.armory.rpc.WorkThreadInfo;

/**
 * 系统内建服务。
 */
public final class SystemService {

    /**
     * 返回所有存活的线程，按线程ID排序。
     *
     * @param sctx 服务上下文。
     * @return 所有存活线程的信息。
     */
    public List<WorkThreadInfo> threads(ServiceContext sctx) {
        // Thread.getAllStackTraces gives its threads in no set order, so sorting by ID gives the
        // same order for the same set of threads on every call.
        return Thread.getAllStackTraces().keySet().stream()
                .sorted(Comparator.comparingLong(Thread::getId))
                .map(WorkThreadInfo::new)
                .collect(Collectors.toList());
    }
}
