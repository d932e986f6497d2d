package org.xx.armory.config.data;

/**
 * 关系数据库数据源配置。
 */
public final class DataSourceSection {
    private final String url;
    private final String user;
    private final String password;

    /**
     * 构造数据源配置。
     *
     * @param url      JDBC URL
     * @param user     用户名
     * @param password 密码
     */
    public DataSourceSection(String url, String user, String password) {
        // Stored as given; from the provider these are trimmed strings, empty when the attribute
        // is missing.
        this.url = url;
        this.user = user;
        // Returned unchanged to DataSourceStorage, which passes it to the pool configuration.
        this.password = password;
    }

    /**
     * 返回 JDBC URL。
     *
     * @return JDBC URL
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * 返回用户名。
     *
     * @return 用户名
     */
    public String getUser() {
        return this.user;
    }

    /**
     * 返回密码。
     *
     * @return 密码
     */
    public String getPassword() {
        return this.password;
    }
}
