package org.xx.armory.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;

import org.xx.armory.commons.NameObjectBag;
import org.xx.armory.commons.Validators;

/**
 * <p> 
 * This is a generic entity class that stores user information,
 * user can have its own defined properties by using property
 * set/get-functions defined in {@link NameObjectBag}
 * </p>
 *
 */

public final class User extends NameObjectBag implements Serializable
{
     /** Used for java serialization. */
    
    private static final long serialVersionUID = 1L;
    
    /** The name. */
    
    private final String name;
    
    /** The create time. */
    
    private final Date createDate;
    
    /** The last modified time. */
    
    private final Date lastModifiedDate;
    
    /** Whether the item is enabled. */
    
    private final boolean enabled;
    
    /** User roles. */
    
    private final Collection<String> roles;

    /**
     * Create new instance of type {@code User}, with an empty name.
     */
    
    public User() {
        // This is the only way to get an empty name, since the other constructor rejects a blank
        // one. Dates stay null, and the user is enabled with no roles.
        super(null);
        this.name = "";
        this.createDate = null;
        this.lastModifiedDate = null;
        this.enabled = true;
        this.roles = new ArrayList<>();
    }
    
    /**
     * Create new instance of type {@code User}.
     * 
     * @param name
     *            The item name.
     * 
     * @param createDate
     *            The create time.
     * 
     * @param lastModifiedDate
     *            The last-modified time.
     * 
     * @param enabled
     *            Whether the item is enabled.
     * 
     * @param roles
     *            User roles.
     * 
     * @param values
     *            Additional values.
     */
    
    public User(String name,
                Date createDate,
                Date lastModifiedDate,
                boolean enabled,
                Collection<String> roles,
                NameObjectBag values)
    {
        super(values);
        // The name is required and trimmed. Equals and hashCode rely on it alone.
        this.name = Validators.notBlank(name, "name").trim();
        this.createDate = createDate;
        this.lastModifiedDate = lastModifiedDate;
        this.enabled = enabled;
        // Roles are copied, so later changes to the caller's collection do not reach this user.
        // Null gives an empty list.
        this.roles = roles != null ? new ArrayList<>(roles) : new ArrayList<>();
    }
    
    /**
     * Get the item name. 
     * 
     * @return
     *         The item name.
     */
    
    public final String getName() {
        return this.name;
    }
    
    /**
     * Get the create time.
     * 
     * @return
     *         The create time.
     */
    
    public final Date getCreateDate() {
        return this.createDate;
    }
    
    /**
     * Get the last-modified time.
     * 
     * @return
     *         The last-modified time.
     */
    
    public final Date getLastModifiedDate() {
        return this.lastModifiedDate;
    }
    
    /**
     * Get the user roles.
     * 
     * @return
     *         The roles collection.
     */
    
    public final Collection<String> getRoles() {
        // Callers get a read-only view; adding or removing through it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableCollection(this.roles);
    }
    
    /**
     * Retrieve whether the entity is enabled.
     * 
     * @return
     *         If true, the entity is enabled.
     */
    
    public final boolean isEnabled() {
        return this.enabled;
    }
    
    public void putEnum(String name, Enum<?> value) {
        // Always throws, so enum values can never be stored on a User through this method.
        throw new UnsupportedOperationException();
    }
    
    /* (non-Javadoc)
     * @see org.xx.armory.commons.NameObjectBag#putDate(java.lang.String, java.util.Date)
     */
    
    @Override
    public void putDate(String name, Date value) {
        // Always throws, so dates cannot be stored on a User as bag values.
        throw new UnsupportedOperationException();
    }
    
    /* (non-Javadoc)
     * @see org.xx.armory.commons.NameObjectBag#hashCode()
     */
    
    @Override
    public int hashCode() {
        return this.name.hashCode();
    }
    
    /* (non-Javadoc)
     * @see org.xx.armory.commons.NameObjectBag#equals(java.lang.Object)
     */
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Requires the exact same class, then compares names only. Roles, dates, the enabled flag
        // and bag values play no part.
        if (obj.getClass() != this.getClass()) return false;
        User other = (User)obj;
        return Objects.equals(this.name, other.name);
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    
    @Override
    public String toString() {
        return "User {name: " + this.name + "}";
    }

}
