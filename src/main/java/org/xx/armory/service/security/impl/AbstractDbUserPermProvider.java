/*
 * Implements user, role and permission storage and checks against the MY_USER, MY_USER_PROP,
 * MY_ROLE, MY_USER_ROLE and MY_ROLE_PERM tables. Each public method opens its own Session from
 * getSessionFactory(), binds named #...# parameters, runs one or more SQL statements and wraps any
 * failure in a ServiceException. Passwords are hashed with hashString before they are compared or
 * stored. Users are read through UserMapper, which combines the user columns with role names from
 * a left join on MY_USER_ROLE. User properties go through insertUserProps and mapToUserProp, which
 * encode and decode a value together with a type code. Write methods that rewrite a relation
 * delete the old rows first and then insert the new set in the same session.
 */
package org.xx.armory.service.security.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.bindings.Param;
import org.xx.armory.commons.NameObject;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbRow;
import org.xx.armory.db.ManyToOneMapper;
import org.xx.armory.db.Mapper;
import org.xx.armory.db.MatchType;
import org.xx.armory.db.ParameterType;
import org.xx.armory.db.Session;
import org.xx.armory.db.SqlStringBuilder;
import org.xx.armory.rpc.Transactional;
import org.xx.armory.security.Role;
import org.xx.armory.security.User;
import org.xx.armory.service.ServiceException;
import org.xx.armory.service.security.UserPermProvider;

/**
 * <code>AbstractDbUserPermProvider</code> can be used to create a {@link UserPermProvider} that loads user and
 * permission from database.
 * <p>
 * Plain passwords are hashed before persisting.
 * </p>
 * <p>
 * <code>AbstractDbUserPermProvider</code> uses these database tables:
 * </p>
 * <ol>
 * <li><code>MY_USER</code>: user data.</li>
 * <li><code>MY_USER_PROP</code>: user property data.</li>
 * <li><code>MY_ROLE</code>: role data.</li>
 * <li><code>MY_USER_ROLE</code>: relation between a user and a role.</li>
 * <li><code>MY_ROLE_PERM</code>: relation between a role and a permission.</li>
 * </ol>
 */
public abstract class AbstractDbUserPermProvider extends AbstractUserPermProvider implements UserPermProvider {

    /**
     * Instance logger, used by mapToUserProp when a stored numeric property cannot be parsed.
     */
    private final Logger logger = LoggerFactory.getLogger(AbstractDbUserPermProvider.class);

    /**
     * Returns true only if a user row matches the trimmed name, the hash of the trimmed password,
     * and U_ENABLED = true. The EXISTS query yields exactly one row holding 1 or 0, and orElse(0)
     * turns a missing row into false. A disabled user with the right password is therefore
     * rejected the same way as a wrong password.
     */
    @Transactional
    @Override
    public final boolean validateUser(
            @Param("user-name") String userName,
            @Param("password") String password) {

        // Trimming here must match the trimming in updatePassword, or a hash stored from one form
        // of the password would never match the hash of the other.
        userName = StringUtils.trimToEmpty(userName);
        password = StringUtils.trimToEmpty(password);

        try (Session session = getSessionFactory().newSession()) {
            // The password is hashed before binding and compared with U_PWD, so hashString must
            // give the same output for the same input across calls.
            return session.newParameter("u_name").setSize(100).setValue(userName).then()
                    .newParameter("u_password").setSize(100).setValue(hashString(password)).then()
                    .newParameter("u_enabled").setValue(true).then()
                    .querySingle("SELECT CASE WHEN EXISTS(SELECT * FROM MY_USER WHERE U_NAME = #u_name# AND U_PWD = #u_password# AND U_ENABLED = #u_enabled#) THEN 1 ELSE 0 END FROM DUAL",
                            Mapper::toInt).orElse(0) != 0;
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Loads one user with its roles and properties, or an empty Optional when no MY_USER row has
     * this exact name. The name is not trimmed here, unlike in validateUser.
     */
    @Transactional
    @Override
    public final Optional<User> loadUserByName(
            @Param("user-name") String userName) {

        try (Session session = getSessionFactory().newSession()) {
            SqlStringBuilder sql = new SqlStringBuilder("\n");
            sql.append("SELECT U_NAME, U.U_CREATE_DATE, U.U_LAST_MODIFIED_DATE, U.U_ENABLED, UR.R_NAME");
            sql.append("FROM MY_USER U");
            sql.append("LEFT JOIN MY_USER_ROLE UR USING (U_NAME)");
            sql.append("WHERE U_NAME = #u_name#");
            // The left join gives one row per role, or a single row with a null R_NAME when the
            // user has no role. UserMapper folds these rows into User objects, and findFirst keeps
            // the first one.
            Optional<User> result = session.newParameter("u_name").setSize(100).setValue(userName).then().
                    query(sql.build(), new UserMapper()).stream().findFirst();
            // load user props
            result.ifPresent(u ->
                    session.newParameter("u_name").setSize(100).setValue(userName).then()
                            .query("SELECT P_KEY, P_TYPE, P_VALUE FROM MY_USER_PROP WHERE U_NAME = #u_name#",
                                    this::mapToUserProp).stream()
                            .filter(Objects::nonNull).forEach(u::add));
            // The property query runs in the same open session and only when a user was found.
            // Rows that mapToUserProp cannot decode come back as null and are dropped before they
            // are added to the User.
            return result;
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Returns the role whose R_NAME equals the given name, mapped by mapToRole, or empty when
     * there is none. The name is used as given, without trimming.
     */
    @Transactional
    @Override
    public Optional<Role> loadRoleByName(
            @Param("role-name") String roleName) {

        try (Session session = getSessionFactory().newSession()) {
            return session.newParameter("r_name").setSize(100).setValue(roleName).then()
                    .querySingle("SELECT R_NAME, R_TITLE, R_DESCRIPTION, R_ENABLED FROM MY_ROLE WHERE R_NAME = #r_name#",
                            this::mapToRole);
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Returns one page of users matching the optional filters, ordered by name. An empty keyword
     * or role name and a null enabled flag each drop their own filter, so with all three absent
     * every user is listed.
     */
    @Transactional
    @Override
    public List<User> findUsers(
            @Param("keyword") String keyword,
            @Param("role-name") String roleName,
            @Param("enabled") Boolean enabled,
            @Param("start-row-index") int startRowIndex,
            @Param("maximum-rows") int maximumRows) {

        // Trimming null to "" lets createFindUsersSqlCriteria test these filters with isEmpty
        // alone.
        keyword = StringUtils.trimToEmpty(keyword);
        roleName = StringUtils.trimToEmpty(roleName);
        try (Session session = getSessionFactory().newSession()) {
            SqlStringBuilder sql = new SqlStringBuilder("\n");
            sql.append("SELECT U_NAME, U.U_CREATE_DATE, U.U_LAST_MODIFIED_DATE, U.U_ENABLED, UR.R_NAME");
            sql.append("FROM MY_USER U");
            sql.append("LEFT JOIN MY_USER_ROLE UR USING (U_NAME)");
            // Adds a WHERE clause only for the filters that are present. The SELECT, FROM and JOIN
            // lines above must stay in this order so that the clause lands after the join.
            createFindUsersSqlCriteria(sql, keyword, roleName, enabled);
            sql.append("ORDER BY U_NAME");
            // All three parameters are bound even when their placeholders are absent from the SQL.
            // The keyword is bound with CONTAINS matching and the role name with EXACT matching.
            // Paging is set on the session, and the mapped list is copied into an ArrayList.
            return new ArrayList<>(
                    session.newParameter("keyword").setSize(100).setMatch(MatchType.CONTAINS).setValue(keyword).then()
                            .newParameter("r_name").setSize(100).setMatch(MatchType.EXACT).setValue(roleName).then()
                            .newParameter("u_enabled").setValue(enabled).then()
                            .setStartRowIndex(startRowIndex)
                            .setMaximumRows(maximumRows)
                            .query(sql.build(), new UserMapper())
            );
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Counts users with the same filters as findUsers, so the two together can drive a paged list.
     * It returns 0 when the query yields no row.
     */
    @Transactional
    @Override
    public int findUsersCount(
            @Param("keyword") String keyword,
            @Param("role-name") String roleName,
            @Param("enabled") Boolean enabled) {

        keyword = StringUtils.trimToEmpty(keyword);
        roleName = StringUtils.trimToEmpty(roleName);
        try (Session session = getSessionFactory().newSession()) {
            SqlStringBuilder sql = new SqlStringBuilder("\n");
            // DISTINCT is needed because of the joins: a user with 2 roles and 3 properties
            // produces 2 × 3 = 6 joined rows but must be counted once.
            sql.append("SELECT COUNT(DISTINCT(U_NAME))");
            sql.append("FROM MY_USER U");
            sql.append("LEFT JOIN MY_USER_ROLE UR USING (U_NAME)");
            sql.append("LEFT JOIN MY_USER_PROP UP USING (U_NAME)");
            createFindUsersSqlCriteria(sql, keyword, roleName, enabled);

            return session.newParameter("keyword").setSize(100).setMatch(MatchType.CONTAINS).setValue(keyword).then()
                    .newParameter("r_name").setSize(100).setMatch(MatchType.EXACT).setValue(roleName).then()
                    .newParameter("u_enabled").setValue(enabled).then()
                    .querySingle(sql.build(), Mapper::toInt).orElse(0);
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Returns every user with its roles, ordered by name, with no filtering or paging. Each user's
     * properties are not loaded here.
     */
    @Transactional
    @Override
    public List<User> findAllUsers() {
        try (Session session = getSessionFactory().newSession()) {
            String sql = "SELECT U_NAME, U.U_CREATE_DATE, U.U_LAST_MODIFIED_DATE, U.U_ENABLED, UR.R_NAME\n" +
                    " FROM MY_USER U\n" +
                    " LEFT JOIN MY_USER_ROLE UR USING (U_NAME)\n" +
                    " ORDER BY U_NAME\n";
            return session.query(sql, new UserMapper());
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Returns one page of roles ordered by name. A null or empty keyword is matched against name,
     * title and description, and a non-null enabled flag filters on R_ENABLED. The keyword is used
     * as given, without trimming.
     */
    @Transactional
    @Override
    public List<Role> findRoles(
            @Param("keyword") String keyword,
            @Param("enabled") Boolean enabled,
            @Param("start-row-index") int startRowIndex,
            @Param("maximum-rows") int maximumRows) {

        try (Session session = getSessionFactory().newSession()) {
            StringBuilder sql = new StringBuilder("SELECT R_NAME, R_TITLE, R_DESCRIPTION, R_ENABLED FROM MY_ROLE\n");
            StringBuilder sqlCriteria = new StringBuilder();

            // Each criterion ends with a newline. The second criterion is prefixed with " AND "
            // only when a first one was already written.
            if ((keyword != null) && (keyword.length() != 0)) {
                sqlCriteria.append("(R_NAME LIKE #keyword# OR R_TITLE LIKE #keyword# OR R_DESCRIPTION LIKE #keyword#)\n");
            }
            if (enabled != null) {
                if (sqlCriteria.length() != 0) {
                    sqlCriteria.append(" AND ");
                }
                sqlCriteria.append("R_ENABLED = #r_enabled#\n");
            }
            // For keyword "adm" and enabled true this builds "SELECT ... FROM MY_ROLE WHERE
            // (R_NAME LIKE #keyword# OR ...) AND R_ENABLED = #r_enabled# ORDER BY R_NAME". With
            // neither filter set, no WHERE is added and ORDER BY follows the FROM line directly.
            if (sqlCriteria.length() != 0) {
                sql.append(" WHERE ");
            }
            sql.append(sqlCriteria.toString());
            sql.append("  ORDER BY R_NAME");

            // Both parameters are bound whether or not their placeholders were written into the
            // SQL.
            return session.newParameter("keyword").setSize(100).setMatch(MatchType.CONTAINS).setValue(keyword).then()
                    .newParameter("r_enabled").setValue(enabled).then()
                    .setStartRowIndex(startRowIndex)
                    .setMaximumRows(maximumRows)
                    .query(sql.toString(), this::mapToRole);
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Counts the roles that findRoles would list for the same keyword and enabled filter, built
     * with the same criteria logic but without ordering or paging. It returns 0 when no row comes
     * back.
     */
    @Transactional
    @Override
    public int findRolesCount(
            @Param("keyword") String keyword,
            @Param("enabled") Boolean enabled) {

        try (Session session = getSessionFactory().newSession()) {
            StringBuilder sql = new StringBuilder("SELECT COUNT(R_NAME) FROM MY_ROLE\n");
            StringBuilder sqlCriteria = new StringBuilder();

            if ((keyword != null) && (keyword.length() != 0)) {
                sqlCriteria.append("(R_NAME LIKE #keyword# OR R_TITLE LIKE #keyword# OR R_DESCRIPTION LIKE #keyword#)\n");
            }
            if (enabled != null) {
                if (sqlCriteria.length() != 0) {
                    sqlCriteria.append(" AND ");
                }
                sqlCriteria.append("R_ENABLED = #r_enabled#\n");
            }
            if (sqlCriteria.length() != 0) {
                sql.append(" WHERE ");
            }
            sql.append(sqlCriteria.toString());

            return session.newParameter("keyword").setSize(100).setMatch(MatchType.CONTAINS).setValue(keyword).then()
                    .newParameter("r_enabled").setValue(enabled).then()
                    .querySingle(sql.toString(), Mapper::toInt).orElse(0);
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Returns the role names linked to the user in MY_USER_ROLE, sorted by name. It does not check
     * whether those roles exist in MY_ROLE or are enabled.
     */
    @Transactional
    @Override
    public List<String> findRolesByUser(
            @Param("user-name") String userName) {

        try (Session session = getSessionFactory().newSession()) {
            return session.newParameter("u_name").setSize(100).setValue(userName).then()
                    .query("SELECT R_NAME FROM MY_USER_ROLE WHERE U_NAME = #u_name# ORDER BY R_NAME", Mapper::toStr);
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Returns the user names linked to the role in MY_USER_ROLE, sorted by name. It reads only the
     * link table.
     */
    @Transactional
    @Override
    public List<String> findUsersByRole(
            @Param("role-name") String roleName) {

        try (Session session = getSessionFactory().newSession()) {
            return session.newParameter("r_name").setSize(100).setValue(roleName).then()
                    .query("SELECT U_NAME FROM MY_USER_ROLE WHERE R_NAME = #r_name# ORDER BY U_NAME", Mapper::toStr);
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Returns the permission ids stored for the role in MY_ROLE_PERM, in whatever order the
     * database returns them.
     */
    @Transactional
    @Override
    public List<Long> findPermsByRole(
            @Param("role-name") String roleName) {

        try (Session session = getSessionFactory().newSession()) {
            return session.newParameter("r_name").setSize(100).setValue(roleName).then()
                    .query("SELECT PERM_ID FROM MY_ROLE_PERM WHERE R_NAME = #r_name#", Mapper::toLong);
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Tests for a direct link row between this user and this role. It ignores whether the role is
     * enabled or the user exists in MY_USER.
     */
    @Transactional
    @Override
    public boolean isUserInRole(
            @Param("user-name") String userName,
            @Param("role-name") String roleName) {

        try (Session session = getSessionFactory().newSession()) {
            return session.newParameter("u_name").setSize(100).setValue(userName).then()
                    .newParameter("r_name").setSize(100).setValue(roleName).then()
                    .querySingle("SELECT CASE WHEN EXISTS(SELECT U_NAME FROM MY_USER_ROLE WHERE U_NAME = #u_name# AND R_NAME = #r_name#) THEN 1 ELSE 0 END FROM DUAL",
                            Mapper::toInt).orElse(0) != 0;
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Returns true if any enabled role of the user grants at least one of the given permission
     * ids. Holding one id from the list is enough; the user does not need all of them.
     */
    @Transactional
    @Override
    public boolean isPermitted(
            @Param("user-name") String userName,
            @Param("permissions") int[] permissions) {

        // A null or empty permission list asks for nothing, so it is granted without touching the
        // database.
        if ((permissions == null) || (permissions.length == 0)) {
            return true;
        }

        try (Session session = getSessionFactory().newSession()) {
            // The ids are joined with commas, so {3, 7} becomes "3,7", and that text fills the
            // $perms$ slot of the IN list. The #...# values are bound as named parameters. Only
            // roles with R_ENABLED = true count, and the enabled state of the user is not checked
            // here.
            return session.newParameter("u_name").setSize(100).setValue(userName).then()
                    .newParameter("perms").setValue(StringUtils.join(permissions, ',')).then()
                    .newParameter("r_enabled").setValue(true).then()
                    .querySingle("SELECT CASE WHEN EXISTS\n(SELECT U_NAME FROM MY_USER_ROLE UR\n  INNER JOIN MY_ROLE R ON R.R_NAME = UR.R_NAME  INNER JOIN MY_ROLE_PERM RP ON RP.R_NAME = UR.R_NAME\nWHERE UR.U_NAME = #u_name# AND R.R_ENABLED = #r_enabled#\nAND RP.PERM_ID IN ($perms$)) \nTHEN 1 ELSE 0 END FROM DUAL",
                            Mapper::toInt).orElse(0) != 0;
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Returns true if a MY_USER row has exactly this name, whether the user is enabled or not.
     */
    @Transactional
    @Override
    public boolean isUserExists(
            @Param("user-name") String userName) {

        try (Session session = getSessionFactory().newSession()) {
            return session.newParameter("u_name").setSize(100).setValue(userName).then()
                    .querySingle("SELECT CASE WHEN EXISTS(SELECT U_NAME FROM MY_USER WHERE U_NAME = #u_name#) THEN 1 ELSE 0 END FROM DUAL",
                            Mapper::toInt).orElse(0) != 0;
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Returns true if a MY_ROLE row has exactly this name, whether the role is enabled or not.
     */
    @Transactional
    @Override
    public boolean isRoleExists(
            @Param("role-name") String roleName) {

        try (Session session = getSessionFactory().newSession()) {
            return session.newParameter("r_name").setSize(100).setValue(roleName).then()
                    .querySingle("SELECT CASE WHEN EXISTS(SELECT R_NAME FROM MY_ROLE WHERE R_NAME = #r_name#) THEN 1 ELSE 0 END FROM DUAL",
                            Mapper::toInt).orElse(0) != 0;
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Inserts the user with a freshly generated password and returns that plain password so it can
     * be handed to the user. Only its hash is stored. The creation and last-modified dates are
     * both set to the same current time, and the user's properties are inserted after the user
     * row.
     */
    @Transactional(readOnly = false)
    @Override
    public String addUser(User user) {
        Validators.notNull(user, "user");
        // The password is generated before the session opens. It is returned in plain form and
        // stored only as hashString(password).
        String password = newPassword();

        try (Session session = getSessionFactory().newSession()) {
            final Date now = new Date();
            int c = session.newParameter("u_name").setSize(100).setValue(user.getName()).then()
                    .newParameter("u_password").setSize(100).setValue(hashString(password)).then()
                    .newParameter("u_create_date").setValue(now).then()
                    .newParameter("u_last_modified_date").setValue(now).then()
                    .newParameter("u_enabled").setValue(user.isEnabled()).then()
                    .update("INSERT INTO MY_USER (U_NAME, U_PWD, U_CREATE_DATE, U_LAST_MODIFIED_DATE, U_ENABLED) VALUES (#u_name#, #u_password#, #u_create_date#, #u_last_modified_date#, #u_enabled#)");
            // When the insert affects no row, no properties are written and "" is returned in
            // place of a password.
            if (c == 0) {
                return "";
            }
            insertUserProps(session, user);
            return password;
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Deletes the MY_USER row with this name and returns the number of rows deleted. The name is
     * used as given, without trimming.
     */
    @Transactional(readOnly = false)
    @Override
    public int removeUser(String userName) {
        try (Session session = getSessionFactory().newSession()) {
            return session.newParameter("u_name").setValue(userName).setSize(100).then()
                    .update("DELETE FROM MY_USER WHERE U_NAME = #u_name#");
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Updates the enabled flag and the last-modified time, then replaces all of the user's
     * properties with those currently held by the User. It returns the number of user rows
     * updated.
     */
    @Transactional(readOnly = false)
    @Override
    public int updateUser(User user) {
        Validators.notNull(user, "user");

        try (Session session = getSessionFactory().newSession()) {
            final Date now = new Date();
            int c = session.newParameter("u_name").setValue(user.getName()).setSize(100).then()
                    .newParameter("u_enabled").setValue(user.isEnabled()).then()
                    .newParameter("u_last_modified_date").setValue(now).then()
                    .update("UPDATE MY_USER SET U_ENABLED = #u_enabled#, U_LAST_MODIFIED_DATE = #u_last_modified_date# WHERE U_NAME = #u_name#");
            // When no user row matched, the property tables are left untouched and 0 is returned.
            if (c == 0) {
                return c;
            }
            // Properties are replaced outright. All existing rows are deleted, then the current
            // set is inserted, so a property removed from the User is removed from the table.
            session.newParameter("u_name").setValue(user.getName()).setSize(100).then()
                    .update("DELETE FROM MY_USER_PROP WHERE U_NAME = #u_name#");
            insertUserProps(session, user);
            return c;
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Stores the hash of the trimmed new password and returns the number of rows updated, which is
     * 0 when no user has the trimmed name.
     */
    @Transactional(readOnly = false)
    @Override
    public int updatePassword(String userName, String newPassword) {
        // Both values are trimmed before hashing, as validateUser trims them, so a password with
        // leading or trailing spaces is stored and checked as its trimmed form.
        userName = StringUtils.trimToEmpty(userName);
        newPassword = StringUtils.trimToEmpty(newPassword);

        try (Session session = getSessionFactory().newSession()) {
            return session.newParameter("u_name").setSize(100).setValue(userName).then()
                    .newParameter("u_password").setSize(100).setValue(hashString(newPassword)).then()
                    .update("UPDATE MY_USER SET U_PWD = #u_password# WHERE U_NAME = #u_name#");
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Inserts a role with the given name, title, description and enabled flag, and returns the
     * insert count. The parameter sizes are 100 for the name, 200 for the title and 2000 for the
     * description.
     */
    @Transactional(readOnly = false)
    @Override
    public int addRole(Role role) {
        Validators.notNull(role, "role");

        try (Session session = getSessionFactory().newSession()) {
            return session.newParameter("r_name").setValue(role.getName()).setSize(100).then()
                    .newParameter("r_title").setValue(role.getTitle()).setSize(200).then()
                    .newParameter("r_description").setValue(role.getDescription()).setSize(2000).then()
                    .newParameter("r_enabled").setValue(role.isEnabled()).then()
                    .update("INSERT INTO MY_ROLE (R_NAME, R_TITLE, R_DESCRIPTION, R_ENABLED)\nVALUES (#r_name#, #r_title#, #r_description#, #r_enabled#)");
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Trims the name, then deletes the matching MY_ROLE row and returns the count. Link rows in
     * MY_USER_ROLE and MY_ROLE_PERM are not touched by this statement.
     */
    @Transactional(readOnly = false)
    @Override
    public int removeRole(String roleName) {
        roleName = StringUtils.trimToEmpty(roleName);

        try (Session session = getSessionFactory().newSession()) {
            return session.newParameter("r_name").setValue(roleName).setSize(100).then()
                    .update("DELETE FROM MY_ROLE WHERE R_NAME = #r_name#");
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Rewrites the title, description and enabled flag of the role named by role.getName(). It
     * returns 0 when no role has that name.
     */
    @Transactional(readOnly = false)
    @Override
    public int updateRole(Role role) {
        Validators.notNull(role, "role");

        try (Session session = getSessionFactory().newSession()) {
            return session.newParameter("r_name").setValue(role.getName()).setSize(100).then()
                    .newParameter("r_title").setValue(role.getTitle()).setSize(200).then()
                    .newParameter("r_description").setValue(role.getDescription()).setSize(2000).then()
                    .newParameter("r_enabled").setValue(role.isEnabled()).then()
                    .update("UPDATE MY_ROLE SET R_TITLE = #r_title#, R_DESCRIPTION = #r_description#, R_ENABLED = #r_enabled# WHERE R_NAME = #r_name#");
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Generates a new password and stores it through updatePassword, which trims it and hashes it.
     */
    @Transactional(readOnly = false)
    @Override
    public String resetPassword(String userName) {
        String newPassword = newPassword();
        int c = updatePassword(userName, newPassword);
        // The plain password is returned only when a user row was updated; for an unknown user the
        // result is "".
        return (c != 0) ? newPassword : "";
    }

    /**
     * Replaces the user's whole role set: existing links are deleted, then one link is inserted
     * per usable name. It returns the number of links inserted.
     */
    @Transactional(readOnly = false)
    @Override
    public int assignRoles(String userName, String... roleNames) {
        // notBlank rejects a null or blank user name before any SQL runs, and the name is then
        // trimmed for every statement below.
        userName = Validators.notBlank(userName, "userName").trim();

        try (Session session = getSessionFactory().newSession()) {
            final Date now = new Date();
            // remove all roles of user
            session.newParameter("u_name").setValue(userName).setSize(100).then()
                    .update("DELETE FROM MY_USER_ROLE WHERE U_NAME = #u_name#");
            // add new roles
            int c = 0;
            if ((roleNames != null) && (roleNames.length != 0)) {
                for (String roleName : roleNames) {
                    // Null and whitespace-only entries are skipped. For {"admin", " ", null,
                    // "editor"} two rows are inserted and 2 is returned. Names are inserted
                    // untrimmed.
                    if ((roleName == null) || StringUtils.isWhitespace(roleName)) {
                        continue;
                    }
                    c += session.newParameter("u_name").setValue(userName).setSize(100).then()
                            .newParameter("r_name").setSize(100).setValue(roleName).then()
                            .update("INSERT INTO MY_USER_ROLE (U_NAME, R_NAME) VALUES (#u_name#, #r_name#)");
                }
            }
            // update last modified property
            session.newParameter("u_name").setValue(userName).setSize(100).then()
                    .newParameter("u_last_modified_date").setValue(now).then()
                    .update("UPDATE MY_USER SET U_LAST_MODIFIED_DATE = #u_last_modified_date# WHERE U_NAME = #u_name#");
            // The last-modified update runs even when no role was given. In that case the call
            // simply clears all roles and returns 0.
            return c;
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Replaces the role's permission set: existing MY_ROLE_PERM rows for the role are deleted,
     * then one row is inserted per id. For {1, 2} two rows are written and 2 is returned, and an
     * empty or null array only clears the set and returns 0.
     */
    @Transactional(readOnly = false)
    @Override
    public int assignPerms(
            String roleName,
            long... permissions) {

        // A null or blank role name is rejected before anything is deleted. The trimmed name is
        // used for both the delete and the inserts.
        roleName = Validators.notBlank(roleName, "roleName").trim();

        try (Session session = getSessionFactory().newSession()) {
            // remove all perms of role
            session.newParameter("r_name").setSize(100).setValue(roleName).then()
                    .update("DELETE FROM MY_ROLE_PERM WHERE R_NAME = #r_name#");
            // add new perms
            int c = 0;
            if ((permissions != null) && (permissions.length != 0)) {
                for (long perm : permissions) {
                    c += session.newParameter("r_name").setValue(roleName).setSize(100).then()
                            .newParameter("perm").setValue(perm).then()
                            .update("INSERT INTO MY_ROLE_PERM (R_NAME, PERM_ID) VALUES (#r_name#, #perm#)");
                }
            }
            return c;
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    // private methods //////////////////////////////////////////////////////////////////////////////////////////
    private void createFindUsersSqlCriteria(
            SqlStringBuilder sql, String keyword, String roleName, Boolean enabled) {

        // Each appended criterion is joined to the previous one by the separator given here, so
        // for a keyword plus enabled=true the result is "WHERE (U_NAME LIKE ... ) AND U.U_ENABLED
        // = #u_enabled#". The keyword matches either the user name or any of the user's property
        // values through the subquery.
        SqlStringBuilder sqlCriteria = new SqlStringBuilder("\n  AND ");
        if (!keyword.isEmpty()) {
            sqlCriteria.append("(U_NAME LIKE #keyword# OR " +
                    "U_NAME IN (SELECT UP.U_NAME FROM MY_USER_PROP UP" +
                    " WHERE UP.P_VALUE LIKE #keyword#))");
        }
        if (!roleName.isEmpty()) {
            sqlCriteria.append("UR.R_NAME = #r_name#");
        }
        if (enabled != null) {
            sqlCriteria.append("U.U_ENABLED = #u_enabled#");
        }
        // With no criteria nothing is appended, so the query covers all users. keyword and
        // roleName must be non-null here, which is why the callers trim them to "" first.
        if (!sqlCriteria.isEmpty()) {
            sql.append("WHERE " + sqlCriteria.build());
        }
    }

    /**
     * Writes one MY_USER_PROP row per entry of the User, recording a type code alongside the text
     * form of the value so that mapToUserProp can rebuild the Java type on load.
     */
    private void insertUserProps(
            Session session, User user) {

        Validators.notNull(session, "session");
        Validators.notNull(user, "user");

        // Iterating the User yields its name/object pairs. An entry whose object is null would
        // fail at toString in the final branch.
        for (NameObject item : user) {
            String pKey = item.getName();

            final String pValue;
            final int pType;
            final Object object = item.getObject();
            // note: must check BigDecimal first
            if (object instanceof BigDecimal) {
                // BigDecimal is itself a Number, so the general Number branch would catch it first
                // and use toString, which can produce exponent notation.
                pType = PROP_NUMBER_TYPE;
                // toPlainString avoids exponents. For new BigDecimal("1E+3"), toString gives
                // "1E+3" while toPlainString gives "1000".
                pValue = ((BigDecimal) object).toPlainString();
            } else if (object instanceof Number) {
                pType = PROP_NUMBER_TYPE;
                pValue = object.toString();
            } else if (object instanceof Boolean) {
                pType = PROP_BOOLEAN_TYPE;
                pValue = object.toString();
            } else {
                pType = PROP_STRING_TYPE;
                pValue = object.toString();
            }
            // The key and the value are bound with size 100, and the type code is bound explicitly
            // as an INTEGER.
            session.newParameter("u_name").setSize(100).setValue(user.getName()).then()
                    .newParameter("p_key").setSize(100).setValue(pKey).then()
                    .newParameter("p_value").setSize(100).setValue(pValue).then()
                    .newParameter("p_type").setType(ParameterType.INTEGER).setValue(pType).then()
                    .update("INSERT INTO MY_USER_PROP (U_NAME, P_KEY, P_VALUE, P_TYPE) VALUES (#u_name#, #p_key#, #p_value#, #p_type#)");
        }
    }

    /**
     * Turns one MY_USER_PROP row (key, type, value) back into a name/object pair. It returns null
     * for any row it cannot use, and loadUserByName filters those nulls out.
     */
    private NameObject mapToUserProp(DbRow row) {
        String key = StringUtils.trimToEmpty(row.getString(0));
        int type = row.getInteger(1);
        String value = row.getString(2);
        // Rows with a blank key or an empty value are dropped rather than raising an error.
        if (key.isEmpty()) {
            return null;
        }
        if ((value == null) || value.isEmpty()) {
            return null;
        }

        // Strings are kept as they are, and numbers come back as BigDecimal whatever Number type
        // was saved. Booleans are parsed with Boolean.parseBoolean, so any text other than "true"
        // (in any case) yields false.
        switch (type) {
            case PROP_STRING_TYPE:
                return new NameObject(key, value);
            case PROP_NUMBER_TYPE:
                try {
                    return new NameObject(key, new BigDecimal(value));
                } catch (NumberFormatException ex) {
                    logger.warn("cannot read decimal: " + value, ex);
                    return null;
                }
            case PROP_BOOLEAN_TYPE:
                return new NameObject(key, Boolean.parseBoolean(value));
            // An unknown type code is logged through the UserPermProvider logger, and the row is
            // then dropped by the null return below.
            default:
                LoggerFactory.getLogger(UserPermProvider.class).warn("illegal property type: " + type);
                break;
        }
        return null;
    }

    /**
     * Maps the columns R_NAME, R_TITLE, R_DESCRIPTION and R_ENABLED by position, so the SELECT
     * lists in loadRoleByName and findRoles must keep this column order.
     */
    private Role mapToRole(DbRow row) {
        Validators.notNull(row, "row");
        return new Role(
                row.getString(0),
                row.getString(1),
                row.getString(2),
                row.getBoolean(3));
    }

    /**
     * Reads rows with the column layout U_NAME, create date, last-modified date, enabled, R_NAME.
     * The key comes from column 0, the other values from columns 1 to 3, and the child role name
     * from column 4, and these are combined into one User per key.
     */
    private static class UserMapper extends ManyToOneMapper<String, String, User> {

        @Override
        protected User createResult(String key, Object[] other, Collection<String> children) {
            // Builds the User from the dates and the enabled flag in the order getOthers stores
            // them, with the collected role names and no properties; loadUserByName adds the
            // properties separately.
            return new User(key, (Date) other[0], (Date) other[1], (boolean) other[2], children, null);
        }

        @Override
        protected String getKey(DbRow row) {
            return row.getString(0);
        }

        /**
         * The array order (create date, last-modified date, enabled) is the order createResult
         * reads by index, so the two must change together.
         */
        protected Object[] getOthers(DbRow row) {
            return new Object[] {
                    row.getDate(1),
                    row.getDate(2),
                    row.getBoolean(3)
            };
        }

        @Override
        protected String getChild(DbRow row) {
            // A user with no role still yields one joined row, and this column then holds null.
            return row.getString(4);
        }
    }
}
