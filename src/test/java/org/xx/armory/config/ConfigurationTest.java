/*
 * Checks that conf/armory.xml is read into the expected values. It also checks that loading a
 * provider for a file that does not exist throws ConfigurationException.
 */
package org.xx.armory.config;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.xx.armory.Databases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class ConfigurationTest {

    @Test
    public void readsTheXmlFile() {
        // After configure registers the file, ConfigurationManager.getConfiguration returns the
        // values parsed from it.
        Databases.configure("armory");
        Configuration configuration = ConfigurationManager.getConfiguration();

        assertEquals("info", configuration.getLogLevel());
        List<DecoratorSection> decorators = configuration.getService().getDecorators();
        // Exactly one decorator is expected, with an empty factory name and one property,
        // dataSourceName, set to "oracle".
        assertEquals(1, decorators.size());
        assertEquals("org.xx.armory.rpc.decorators.OracleAuthorizationDecorator", decorators.get(0).getClassName());
        assertEquals("", decorators.get(0).getFactoryName());
        assertEquals(Map.of("dataSourceName", "oracle"), decorators.get(0).properties());
        assertEquals("SA", configuration.getData().getDataSource("oracle").getUser());
        // Looking up a redis entry that is not configured gives null, not an exception.
        assertNull(configuration.getData().getRedis("token"));
        assertEquals("pepper", configuration.getSecurity().getAuthentication().getHashSalt());
        assertEquals("init-123", configuration.getSecurity().getAuthentication().getDefaultPassword());
        assertEquals("token-key-1", configuration.getSecurity().getKey("default"));
    }

    @Test
    public void refusesAMissingFile() {
        // The exception is expected from load, which reads the file. Only constructing the
        // provider for the missing path is not asserted to fail.
        assertThrows(ConfigurationException.class,
                () -> new XmlFileConfigurationProvider("src/test/resources/none.xml").load());
    }
}
