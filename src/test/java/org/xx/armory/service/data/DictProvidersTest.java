/*
 * Runs one put/get/delete sequence against the MySQL and Oracle dictionary providers. Each
 * provider is wired to a database prepared for its dialect from the "databases" configuration. The
 * assertions show that keys are trimmed and matched without regard to case, that getAll lists one
 * group sorted by key, and that a delete moves the group's last write time.
 */
package org.xx.armory.service.data;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.xx.armory.Databases;
import org.xx.armory.commons.DateTimeUtils;
import org.xx.armory.service.AbstractService;
import org.xx.armory.service.data.mysql.MySqlDictProvider;
import org.xx.armory.service.data.oracle.OracleDictProvider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The dictionary providers of MariaDB (MySQL) and HSQLDB (for Oracle).
 */
public class DictProvidersTest {

    @BeforeAll
    public static void configure() {
        Databases.configure("databases");
    }

    @ParameterizedTest
    @ValueSource(strings = {"mysql", "oracle"})
    public void putsGetsAndDeletes(String dialect) throws Exception {
        Databases.prepare(dialect, dialect);
        AbstractService service = "mysql".equals(dialect) ? new MySqlDictProvider() : new OracleDictProvider();
        DictProvider provider = (DictProvider) Databases.wire(service, dialect, dialect);

        // The key " Red " is found later as "Red" and deleted as "RED", so keys are trimmed and
        // compared without case. The assertions lowercase keys because the stored case is not
        // fixed.
        provider.put(1, new DictItem(" Red ", "\u7ea2", null));
        provider.put(1, new DictItem("blue", "\u84dd", "red"));
        provider.put(2, new DictItem("green", "\u7eff", null));

        DictItem red = provider.get(1, "Red").orElseThrow();
        assertEquals("red", red.getKey().toLowerCase());
        assertEquals("\u7ea2", red.getValue());
        assertNull(red.getParentKey());
        // Only group 1 is listed, with blue before red; group 2's entry is left out.
        assertEquals(List.of("blue", "red"), provider.getAll(1).stream().map(item -> item.getKey().toLowerCase())
                .collect(Collectors.toList()));

        // The pause puts the timestamp taken next after the puts' writes, so the check below can
        // only pass if the delete itself moved the last write time.
        Thread.sleep(5);
        long deleting = System.currentTimeMillis();
        provider.delete(1, "RED");
        assertFalse(provider.get(1, "red").isPresent());
        assertEquals(1, provider.getAll(1).size());
        assertTrue(provider.getLastWriteTime(1).getTime() >= deleting);
        // Group 3 was never written, so its last write time is the minimum date value.
        assertEquals(DateTimeUtils.minValue(), provider.getLastWriteTime(3));
    }
}
