/*
 * Builds a Log4j2 configuration in code and swaps it into the running logging system. It has one
 * console appender writing to standard output and a root logger whose level comes from the
 * application configuration.
 */
package org.xx.armory.log4j2;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.xx.armory.config.Configuration;

/**
 * 根据配置以编程方式设置 Log4j2。
 */
public final class Log4j2Configurator {
    private static final String APPENDER_NAME = "console";
    /**
     * Prints the date, the padded level, the last segment of the logger name, the message and any
     * stack trace.
     */
    private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss} [%-5level] %logger{1} - %msg%n%throwable";

    private final Configuration configuration;

    private Log4j2Configurator(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * 使用配置创建实例。
     *
     * @param configuration 配置
     * @return 新的实例
     */
    public static Log4j2Configurator newInstance(Configuration configuration) {
        return new Log4j2Configurator(configuration);
    }

    /**
     * 设置一个控制台输出，根日志使用配置的日志级别。
     */
    public void configure() {
        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        builder.setConfigurationName("armory");
        // Limits Log4j2's own status messages to warnings and errors.
        builder.setStatusLevel(Level.WARN);
        builder.add(builder.newAppender(APPENDER_NAME, "Console")
                .addAttribute("target", ConsoleAppender.Target.SYSTEM_OUT)
                .add(builder.newLayout("PatternLayout").addAttribute("pattern", PATTERN)));
        // A missing or unrecognised level name falls back to INFO. For example, "debug" gives
        // DEBUG and "verbose" gives INFO.
        builder.add(builder.newRootLogger(Level.toLevel(this.configuration.getLogLevel(), Level.INFO))
                .add(builder.newAppenderRef(APPENDER_NAME)));
        // Replaces the active configuration, so each call to configure discards whatever setup was
        // in place before.
        Configurator.reconfigure(builder.build());
    }
}
