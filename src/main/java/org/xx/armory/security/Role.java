package org.xx.armory.security;

/**
 * 角色。
 */
public final class Role {

    /**
     * 角色名。
     */
    private final String name;

    /**
     * 标题。
     */
    private final String title;

    /**
     * 描述。
     */
    private final String description;

    /**
     * 是否可用。
     */
    private final boolean enabled;

    /**
     * 构造角色。
     *
     * @param name        角色名。
     * @param title       标题。
     * @param description 描述。
     * @param enabled     是否可用。
     */
    public Role(String name, String title, String description, boolean enabled) {
        // No argument is checked; null name, title or description is stored as given, and enabled
        // is fixed for the life of the object.
        this.name = name;
        this.title = title;
        this.description = description;
        this.enabled = enabled;
    }

    /**
     * 返回角色名。
     *
     * @return 角色名。
     */
    public String getName() {
        return this.name;
    }

    /**
     * 返回标题。
     *
     * @return 标题。
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * 返回描述。
     *
     * @return 描述。
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * 返回是否可用。
     *
     * @return 是否可用。
     */
    public boolean isEnabled() {
        return this.enabled;
    }
}
