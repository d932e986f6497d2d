/*
 * Holds the four sections that XmlFileConfigurationProvider.load builds from one XML file. It is
 * built through a package-private constructor, and every field is final, so a loaded Configuration
 * never changes.
 */
package org.xx.armory.config;

/**
 * 全局配置。
 */
public final class Configuration {
    /**
     * Trimmed level attribute of the logging element, which the provider sets to an empty string
     * rather than null when it is absent.
     */
    private final String logLevel;
    private final ServiceSection service;
    private final DataSection data;
    private final SecuritySection security;

    Configuration(String logLevel, ServiceSection service, DataSection data, SecuritySection security) {
        this.logLevel = logLevel;
        this.service = service;
        this.data = data;
        this.security = security;
    }

    /**
     * 返回服务配置节。
     *
     * @return 服务配置节
     */
    public ServiceSection getService() {
        return this.service;
    }

    /**
     * 返回数据配置节。
     *
     * @return 数据配置节
     */
    public DataSection getData() {
        return this.data;
    }

    /**
     * 返回安全配置节。
     *
     * @return 安全配置节
     */
    public SecuritySection getSecurity() {
        return this.security;
    }

    /**
     * 返回日志级别，未配置时为空字符串。
     *
     * @return 日志级别
     */
    public String getLogLevel() {
        return this.logLevel;
    }
}
