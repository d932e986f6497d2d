/*
 * Runs four test methods on three dialects. Each starts from provider(dialect), which prepares
 * that dialect's database, wires the matching provider and seeds fixed data. In that data, alice
 * is enabled with three properties and role admin, bob is disabled, and carol is enabled but holds
 * only the disabled role ghost. Admin holds permissions 7 and 8, and ghost holds 9. The tests then
 * check login validation, loading, filtered and paged searches, permission checks, and updates and
 * removals.
 */
package org.xx.armory.service.security.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.xx.armory.Databases;
import org.xx.armory.commons.NameObject;
import org.xx.armory.commons.NameObjectBag;
import org.xx.armory.security.Role;
import org.xx.armory.security.User;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The user, role and permission providers of PostgreSQL, MariaDB (MySQL) and HSQLDB (for Oracle).
 */
public class UserPermProvidersTest {

    @BeforeAll
    public static void configure() {
        Databases.configure("databases");
    }

    /**
     * Any dialect other than postgres or mysql falls to the Oracle provider. The seeding also
     * asserts some return values, so a failure during setup is reported from here.
     */
    private static AbstractDbUserPermProvider provider(String dialect) throws Exception {
        Databases.prepare(dialect, dialect);
        AbstractDbUserPermProvider provider;
        switch (dialect) {
            case "postgres":
                provider = new PostgresUserPermProvider();
                break;
            case "mysql":
                provider = new MySqlUserPermProvider();
                break;
            default:
                provider = new OracleUserPermProvider();
                break;
        }
        provider = Databases.wire(provider, dialect, dialect);

        NameObjectBag props = new NameObjectBag();
        props.putString("dept", "sales");
        props.putLong("age", 30);
        props.putBoolean("vip", true);
        // addUser returns the new user's initial password. The properties are a string, a long and
        // a boolean.
        assertEquals("init-123", provider.addUser(new User("alice", null, null, true, null, props)));
        provider.addUser(new User("bob", null, null, false, null, null));
        provider.addUser(new User("carol", null, null, true, null, null));
        assertEquals(1, provider.addRole(new Role("admin", "Administrators", "all", true)));
        provider.addRole(new Role("ghost", "Ghosts", "disabled", false));
        // Returns 1 for four names given, so the blank and null role names are skipped.
        assertEquals(1, provider.assignRoles("alice", "admin", " ", null));
        provider.assignRoles("carol", "ghost", "admin");
        // Replaces carol's earlier ghost-and-admin assignment: findRolesByUser later gives only
        // ghost, and findUsersByRole("admin") only alice.
        provider.assignRoles("carol", "ghost");
        // Returns the count of permissions assigned, 2 here.
        assertEquals(2, provider.assignPerms("admin", 7, 8));
        provider.assignPerms("ghost", 9);
        return provider;
    }

    private static List<String> names(List<User> users) {
        return users.stream().map(User::getName).collect(Collectors.toList());
    }

    @ParameterizedTest
    @ValueSource(strings = {"postgres", "mysql", "oracle"})
    public void addsAssignsAndLoads(String dialect) throws Exception {
        AbstractDbUserPermProvider provider = provider(dialect);

        assertTrue(provider.validateUser("alice", "init-123"));
        assertFalse(provider.validateUser("alice", "wrong"));
        // bob is refused the same password alice uses, since bob is disabled.
        assertFalse(provider.validateUser("bob", "init-123"));

        User alice = provider.loadUserByName("alice").orElseThrow();
        assertTrue(alice.isEnabled());
        assertEquals(List.of("admin"), List.copyOf(alice.getRoles()));
        // Properties come back with their values, the long age printing as 30.
        assertEquals(Set.of("dept=sales", "age=30", "vip=true"), StreamSupport.stream(alice.spliterator(), false)
                .map(p -> p.getName() + "=" + p.getObject()).collect(Collectors.toSet()));
        assertNotNull(alice.getCreateDate());
        assertFalse(provider.loadUserByName("nobody").isPresent());
        assertFalse(provider.isUserExists(new User().getName()));
        assertFalse(provider.loadRoleByName("ghost").orElseThrow().isEnabled());

        assertEquals(List.of("ghost"), provider.findRolesByUser("carol"));
        assertEquals(List.of("alice"), provider.findUsersByRole("admin"));
        assertEquals(List.of(7L, 8L), provider.findPermsByRole("admin").stream().sorted().collect(Collectors.toList()));
        assertTrue(provider.isUserInRole("alice", "admin"));
        assertTrue(provider.isUserExists("bob"));
        assertFalse(provider.isRoleExists("nobody"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"postgres", "mysql", "oracle"})
    public void findsAndCounts(String dialect) throws Exception {
        AbstractDbUserPermProvider provider = provider(dialect);

        assertEquals(List.of("alice", "bob", "carol"), names(provider.findAllUsers()));
        // Paging arguments of 0, 0 return every match.
        assertEquals(List.of("alice", "bob", "carol"), names(provider.findUsers("", "", null, 0, 0)));
        // The text filter matches user names: "ar" hits only carol and "li" only alice.
        assertEquals(List.of("carol"), names(provider.findUsers("ar", "", null, 0, 0)));
        assertEquals(List.of("bob"), names(provider.findUsers("", "", false, 0, 0)));
        // The role filter and the enabled flag together leave alice alone.
        assertEquals(List.of("alice"), names(provider.findUsers("", "admin", true, 0, 0)));
        // Offset 1, limit 1 on alice, bob, carol leaves bob, which is consistent with the role
        // case below.
        assertEquals(List.of("bob"), names(provider.findUsers("", "", null, 1, 1)));
        // Two users are enabled: alice and carol.
        assertEquals(2, provider.findUsersCount("", "", true));
        assertEquals(1, provider.findUsersCount("li", "", null));
        // "sale" matches alice through her dept=sales property, so the text filter also searches
        // property values.
        assertEquals(List.of("alice"), names(provider.findUsers("sale", "", null, 0, 0)));
        assertEquals(1, provider.findUsersCount("sale", "", null));

        assertEquals(List.of("admin"), provider.findRoles("dmi", null, 0, 0).stream().map(Role::getName)
                .collect(Collectors.toList()));
        assertEquals(List.of("ghost"), provider.findRoles(null, false, 0, 0).stream().map(Role::getName)
                .collect(Collectors.toList()));
        // Offset 1 skips admin and a limit of 5 leaves ghost.
        assertEquals(List.of("ghost"), provider.findRoles("", null, 1, 5).stream().map(Role::getName)
                .collect(Collectors.toList()));
        assertEquals(2, provider.findRolesCount(null, null));
        assertEquals(1, provider.findRolesCount("host", false));
    }

    @ParameterizedTest
    @ValueSource(strings = {"postgres", "mysql", "oracle"})
    public void permitsThroughEnabledRolesOnly(String dialect) throws Exception {
        AbstractDbUserPermProvider provider = provider(dialect);

        // Holding any one listed permission is enough: alice has 7 but not 1.
        assertTrue(provider.isPermitted("alice", new int[]{1, 7}));
        assertFalse(provider.isPermitted("alice", new int[]{9}));
        // carol's ghost role holds 9 but is disabled, so the permission does not count.
        assertFalse(provider.isPermitted("carol", new int[]{9}));
        assertFalse(provider.isPermitted("", new int[]{7}));
        // An empty permission list is granted even to a caller with no user name.
        assertTrue(provider.isPermitted("", new int[0]));
    }

    @ParameterizedTest
    @ValueSource(strings = {"postgres", "mysql", "oracle"})
    public void updatesResetsAndRemoves(String dialect) throws Exception {
        AbstractDbUserPermProvider provider = provider(dialect);

        // The password " s3cret " is stored trimmed: "s3cret" validates, and so do " alice " with
        // " s3cret ", so validation trims both values.
        assertEquals(1, provider.updatePassword("alice", " s3cret "));
        assertTrue(provider.validateUser("alice", "s3cret"));
        assertTrue(provider.validateUser(" alice ", " s3cret "));
        assertEquals("init-123", provider.resetPassword("alice"));
        assertTrue(provider.validateUser("alice", "init-123"));
        // An unknown user's reset returns the empty string.
        assertEquals("", provider.resetPassword("nobody"));

        NameObjectBag props = new NameObjectBag();
        props.putDecimal("score", new BigDecimal("2.50"));
        // An unknown user updates 0 rows.
        assertEquals(0, provider.updateUser(new User("nobody", null, null, true, null, props)));
        assertEquals(1, provider.updateUser(new User("alice", null, null, false, null, props)));
        User alice = provider.loadUserByName("alice").orElseThrow();
        assertFalse(alice.isEnabled());
        // The update replaced alice's three properties with the single score property.
        assertEquals(1, alice.size());
        NameObject score = alice.iterator().next();
        assertEquals("score", score.getName());
        // BigDecimal.equals compares scale, so this proves the stored value kept "2.50" and did
        // not become 2.5.
        assertEquals(new BigDecimal("2.50"), score.getObject());

        assertEquals(1, provider.updateRole(new Role("ghost", "Ghosts", "back", true)));
        // Re-enabling ghost opens carol's path to permission 9.
        assertTrue(provider.isPermitted("carol", new int[]{9}));
        assertEquals(1, provider.removeRole("ghost"));
        // Removing the role also removes carol's assignment to it.
        assertEquals(List.of(), provider.findRolesByUser("carol"));
        assertEquals(1, provider.removeUser("bob"));
        assertFalse(provider.isUserExists("bob"));
    }
}
