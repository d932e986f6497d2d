package org.xx.armory;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import com.zaxxer.hikari.HikariDataSource;
import org.xx.armory.config.ConfigurationManager;
import org.xx.armory.config.XmlFileConfigurationProvider;
import org.xx.armory.db.DataSourceStorage;

/**
 * Test helper: registers a test configuration, and loads the schema of a dialect into a data source.
 */
public final class Databases {

    private Databases() {
    }

    /**
     * Registers src/test/resources/{name}.xml (conf/armory.xml for "armory") as the configuration.
     */
    public static void configure(String name) {
        String path = "armory".equals(name) ? "conf/armory.xml" : name + ".xml";
        ConfigurationManager.register(new XmlFileConfigurationProvider("src/test/resources/" + path));
    }

    /**
     * Loads src/main/resources/sql/{dialect}.sql when its tables are missing, then empties them.
     */
    public static void prepare(String dataSourceName, String dialect) throws Exception {
        try (HikariDataSource ds = (HikariDataSource) DataSourceStorage.getDataSource(dataSourceName);
             Connection connection = ds.getConnection();
             Statement statement = connection.createStatement()) {
            try {
                statement.executeQuery("SELECT COUNT(*) FROM MY_USER").close();
            } catch (SQLException ex) {
                try (InputStream input = Databases.class.getResourceAsStream("/sql/" + dialect + ".sql")) {
                    for (String sql : new String(input.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                        if (!sql.replaceAll("--.*", "").isBlank()) {
                            statement.execute(sql);
                        }
                    }
                }
            }
            statement.executeUpdate("DELETE FROM MY_USER");
            statement.executeUpdate("DELETE FROM MY_ROLE");
            if (!"postgres".equals(dialect)) {
                statement.executeUpdate("DELETE FROM MY_DICT");
            }
        }
    }
}
