/*
 * Picks a paging format for each dialect name and wraps it in a DefaultSessionFactory. Each format
 * receives the SQL, the start row and the maximum rows as arguments 1, 2 and 3.
 */
package org.xx.armory.db;

import java.util.Locale;

import org.xx.armory.db.impl.DefaultSessionFactory;

/**
 * 按数据库方言创建会话工厂。
 */
public final class SessionFactories {
    private SessionFactories() {
    }

    /**
     * 创建会话工厂，支持postgres、mysql和oracle（不区分大小写）。
     *
     * @param name 方言名称。
     * @return 新创建的会话工厂。
     * @throws IllegalArgumentException 如果方言不受支持。
     */
    public static SessionFactory createFactory(String name) {
        switch (name.toLowerCase(Locale.ROOT)) {
            case "postgres":
                return new DefaultSessionFactory("%s LIMIT %3$d OFFSET %2$d");
            case "mysql":
                // This LIMIT takes the offset first, so start 20 with max 10 gives LIMIT 20, 10.
                return new DefaultSessionFactory("%s LIMIT %2$d, %3$d");
            case "oracle":
                return new DefaultSessionFactory("%s OFFSET %2$d ROWS FETCH NEXT %3$d ROWS ONLY");
            default:
                throw new IllegalArgumentException("unknown session factory: " + name);
        }
    }
}
