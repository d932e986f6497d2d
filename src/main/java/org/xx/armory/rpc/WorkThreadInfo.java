/*
 * Immutable snapshot of one thread's id, name, thread group name, state and stack trace, all held
 * as plain values. It can be taken from a live Thread, read back from JMX CompositeData, or given
 * field by field, and exposes the values through getters only.
 */
package org.xx.armory.rpc;

import javax.management.openmbean.CompositeData;

import static org.xx.armory.commons.Validators.notNull;

/**
 * 任务线程信息封装对象。
 */
public class WorkThreadInfo {

    /**
     * 线程的唯一 ID。
     */
    private final long id;

    /**
     * 线程名。
     */
    private final String name;

    /**
     * 线程所属线程组的名词。
     */
    private final String groupName;

    /**
     * 线程的状态。
     */
    private final String state;

    /**
     * 线程的堆栈信息。
     */
    private final String stackTrace;

    /**
     * 使用给定的线程对象构造线程数据封装对象。
     *
     * @param thread 给定的线程对象。
     */
    public WorkThreadInfo(Thread thread) {
        notNull(thread, "thread");

        this.id = thread.getId();
        this.name = thread.getName();

        var threadGroup = thread.getThreadGroup();
        // A terminated thread has no thread group, so the group name falls back to the empty
        // string.
        this.groupName = threadGroup != null ? threadGroup.getName() : "";

        // The state is stored as the enum constant's name, e.g. RUNNABLE or WAITING.
        this.state = String.valueOf(thread.getState());

        var stBuilder = new StringBuilder();
        var stackTraceElements = thread.getStackTrace();

        // Frames are written one per line, each followed by a newline, innermost call first; a
        // thread with no frames, such as one not yet started or already finished, gets an empty
        // string.
        if (stackTraceElements.length > 0) {
            stBuilder.append(stackTraceElements[0]).append('\n');
        }

        for (int i = 1; i < stackTraceElements.length; i++) {
            stBuilder.append(stackTraceElements[i]).append('\n');
        }

        this.stackTrace = stBuilder.toString();
    }

    /**
     * 使用线程数据封装的序列化对象构造线程数据封装对象。
     *
     * @param data 线程信息的序列化数据。
     */
    public WorkThreadInfo(CompositeData data) {
        notNull(data, "data");

        // Reads the keys id, name, group, state and stackTrace; id must be stored as a Long or the
        // cast throws ClassCastException, and a key absent from the data's type makes
        // CompositeData.get throw.
        this.id = (long) data.get("id");
        this.name = (String) data.get("name");
        this.groupName = (String) data.get("group");
        this.state = (String) data.get("state");
        this.stackTrace = (String) data.get("stackTrace");
    }

    /**
     * 使用所有属性数据构造线程数据封装对象。
     *
     * @param id         线程的唯一 ID
     * @param name       线程名
     * @param groupName  线程所属线程组的名词
     * @param state      线程的状态
     * @param stackTrace 线程的堆栈信息
     */
    public WorkThreadInfo(long id, String name, String groupName, String state, String stackTrace) {
        // Values are stored exactly as given, without the null checks the other constructors
        // perform.
        this.id = id;
        this.name = name;
        this.groupName = groupName;
        this.state = state;
        this.stackTrace = stackTrace;
    }

    /**
     * 返回线程的唯一 ID。
     *
     * @return 返回线程的唯一 ID。
     */
    public final long getId() {
        return this.id;
    }

    /**
     * 返回线程名。
     *
     * @return 返回线程名。
     */
    public final String getName() {
        return this.name;
    }

    /**
     * 返回线程所属线程组的名词。
     *
     * @return 返回线程所属线程组的名词。
     */
    public final String getGroupName() {
        return this.groupName;
    }

    /**
     * 返回线程的状态。
     *
     * @return 返回线程的状态。
     */
    public final String getState() {
        return this.state;
    }

    /**
     * 返回线程的堆栈信息。
     *
     * @return 返回线程的堆栈信息。
     */
    public final String getStackTrace() {
        return this.stackTrace;
    }
}
