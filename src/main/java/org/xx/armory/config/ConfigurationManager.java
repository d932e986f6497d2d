/*
 * Keeps one process-wide Configuration: register loads it eagerly and replaces the previous one,
 * and getConfiguration returns the latest, failing until register has run.
 */
package org.xx.armory.config;

/**
 * 配置管理器，保存当前的全局配置。
 */
public final class ConfigurationManager {
    private static volatile Configuration configuration;

    private ConfigurationManager() {
    }

    /**
     * 注册配置提供者，立即加载配置并替换当前配置。
     *
     * @param provider 配置提供者
     */
    public static void register(XmlFileConfigurationProvider provider) {
        configuration = provider.load();
    }

    /**
     * 返回当前配置。
     *
     * @return 当前配置
     * @throws ConfigurationException 如果尚未注册配置提供者
     */
    public static Configuration getConfiguration() {
        // Read once into a local so the null check and the return see the same instance even if
        // register runs concurrently.
        Configuration result = configuration;
        if (result == null) {
            throw new ConfigurationException("no configuration registered");
        }
        return result;
    }
}
