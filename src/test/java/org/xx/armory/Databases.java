/*
 * Test helper used in three steps: configure registers an XML configuration with
 * ConfigurationManager, prepare makes sure the dialect's tables exist in a named data source and
 * empties them, and wire gives an AbstractService a ready session factory. The tests call
 * configure first, because prepare and wire look up data sources by name through
 * DataSourceStorage. Data sources used by wire are cached by name. The session factory and
 * transaction manager are new on each wire call.
 */
package org.xx.armory;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import com.zaxxer.hikari.HikariDataSource;
import org.xx.armory.config.ConfigurationManager;
import org.xx.armory.config.XmlFileConfigurationProvider;
import org.xx.armory.db.DataSourceStorage;
import org.xx.armory.db.SessionFactories;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.TransactionManager;
import org.xx.armory.db.TransactionProperties;
import org.xx.armory.db.impl.ThreadContextTransactionManager;
import org.xx.armory.service.AbstractService;

/**
 * Test helper: registers a test configuration, and loads the schema of a dialect into a data source.
 */
public final class Databases {

    /**
     * Keeps one DataSource per name, so repeated wire calls for the same name share one source.
     * ConcurrentHashMap lets tests on different threads fill the cache.
     */
    private static final Map<String, DataSource> DATA_SOURCES = new ConcurrentHashMap<>();

    private Databases() {
    }

    /**
     * Registers src/test/resources/{name}.xml (conf/armory.xml for "armory") as the configuration.
     */
    public static void configure(String name) {
        // Only "armory" maps to conf/armory.xml. Any other name, for example "other", resolves to
        // src/test/resources/other.xml.
        String path = "armory".equals(name) ? "conf/armory.xml" : name + ".xml";
        ConfigurationManager.register(new XmlFileConfigurationProvider("src/test/resources/" + path));
    }

    /**
     * Loads src/main/resources/sql/{dialect}.sql when its tables are missing, then empties them.
     */
    public static void prepare(String dataSourceName, String dialect) throws Exception {
        // The cast requires the configured source to be a HikariDataSource. The data source is a
        // resource of this block, so it is closed together with the connection and statement.
        try (HikariDataSource ds = (HikariDataSource) DataSourceStorage.getDataSource(dataSourceName);
             Connection connection = ds.getConnection();
             Statement statement = connection.createStatement()) {
            try {
                // The table probe: if querying MY_USER throws SQLException, the schema is taken to
                // be missing and the script runs. The result set is closed at once because only
                // success matters.
                statement.executeQuery("SELECT COUNT(*) FROM MY_USER").close();
            } catch (SQLException ex) {
                try (InputStream input = Databases.class.getResourceAsStream("/sql/" + dialect + ".sql")) {
                    // Each piece between semicolons runs as its own statement. For example,
                    // "CREATE TABLE A (X INT);\n-- end\n" splits into the CREATE statement and a
                    // piece that holds only a comment.
                    for (String sql : new String(input.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                        // The "--" comments are removed only for the blank test, one line at a
                        // time, because "." does not match a newline. A piece that holds nothing
                        // but comments and whitespace is skipped, and an executed piece keeps its
                        // comments.
                        if (!sql.replaceAll("--.*", "").isBlank()) {
                            statement.execute(sql);
                        }
                    }
                }
            }
            // The tables are emptied on every call, whether the schema was just created or already
            // existed, so each test class starts with no users or roles.
            statement.executeUpdate("DELETE FROM MY_USER");
            statement.executeUpdate("DELETE FROM MY_ROLE");
            // MY_DICT is left alone for the "postgres" dialect and emptied for every other
            // dialect.
            if (!"postgres".equals(dialect)) {
                statement.executeUpdate("DELETE FROM MY_DICT");
            }
        }
    }

    /**
     * Wires a service the way a library caller does: the dialect's session factory over a per-thread
     * transaction manager that commits each statement.
     */
    public static <T extends AbstractService> T wire(T service, String dataSourceName, String dialect) throws Exception {
        // Only the data source is shared between wire calls. Each call gets its own transaction
        // manager and session factory.
        TransactionManager transactionManager = new ThreadContextTransactionManager();
        transactionManager.setDataSource(DATA_SOURCES.computeIfAbsent(dataSourceName, DataSourceStorage::getDataSource));
        transactionManager.setProperties(new TransactionProperties(true, false, false));
        SessionFactory sessionFactory = SessionFactories.createFactory(dialect);
        sessionFactory.setTransactionManager(transactionManager);
        // initialize runs only after the transaction manager is set, and the service receives the
        // factory only after it is initialized.
        sessionFactory.initialize();
        service.setSessionFactory(sessionFactory);
        return service;
    }
}
