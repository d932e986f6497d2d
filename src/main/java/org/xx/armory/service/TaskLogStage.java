/*
 * The three stages that a task log entry can be tagged with.
 */
package org.xx.armory.service;

/**
 * 任务日志的阶段。
 */
public enum TaskLogStage {
    BEGIN,
    END,
    ERROR
}
