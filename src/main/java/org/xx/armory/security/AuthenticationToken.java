package org.xx.armory.security;

import java.io.Serializable;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.xx.armory.commons.NameObject;
import org.xx.armory.commons.NameObjectBag;
import org.xx.armory.commons.Validators;

/**
 * <p>This is a generic entity class that stores authenticated user
 * information, which is usually passed as argument down through system.</p>
 *
 */

public class AuthenticationToken extends NameObjectBag implements Serializable
{
    /** Used for java serialization. */
    private static final long serialVersionUID = 1L;

    /** The user id. */
    private final String userId;

    /** Whether is guest. */
    private final boolean guest;

    /** If true, token shall be persisted in cookie. */
    private final boolean persist;

    /**
     * Create new instance of type {@code AuthenticationToken}. 
     * 
     * <p>This constructor will create a token object which shall not be
     * persisted.</p>
     * 
     * @param userId
     *         The user id.
     */

    public AuthenticationToken(String userId)
    {
        this(userId, false);
    }

    /**
     * Create new instance of type {@code AuthenticationToken}.
     * 
     * @param userId
     *         The user id.
     *         
     * @param persist
     *         If true, token shall be persisted in cookie.
     */

    public AuthenticationToken(String userId, boolean persist)
    {
        this.userId = StringUtils.trimToEmpty(userId);
        // Tested on the raw argument: null, empty or whitespace-only ids all make a guest, and the
        // stored id is then the empty string.
        this.guest = StringUtils.isBlank(userId);
        this.persist = persist;
    }

    public static AuthenticationToken guest() {
        return new GuestAuthenticationToken();
    }

    /**
     * Get the user id.
     * 
     * <p>If user id is not presented, this function shall return empty string.
     * Please avoid use it in conditional check methods, e.g. {@code
     * StringUtil.isEmpty}, use {@link #isGuest} instead.</p>
     * 
     * @return
     *         The user id value.
     */

    public final String getUserId() {
        return this.userId;
    }

    /**
     * Get whether shall be persisted in cookie.
     * 
     * @return
     *         If is true, token shall be persisted in cookie.
     */

    public final boolean isPersist() {
        return this.persist;
    }

    /**
     * Retrieve whether current user is guest.
     * 
     * @return
     *         True for guest.
     */

    public final boolean isGuest() {
        return this.guest;
    }

    /**
     * Clear entries by key prefix value.
     * 
     * @param prefix
     *         The key prefix value, shall not empty.
     */

    public final void clearByPrefix(String prefix)
    {
        // A blank prefix is rejected rather than matching every entry. The match is
        // case-sensitive: prefix " cart." removes "cart.items" but not "Cart.items".
        final String trimmedPrefix = Validators.notBlank(prefix, "prefix").trim();
        // Matching names are copied into an array first, so the bag is not changed while its
        // spliterator is still being walked.
        String[] keys = StreamSupport.stream(this.spliterator(), false)
                .map(NameObject::getName)
                .filter(name -> name.startsWith(trimmedPrefix))
                .toArray(String[]::new);
        for (String key : keys) {
            this.remove(key);
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */

    @Override
    public final int hashCode()
    {
        return this.userId == null ? 0 : this.userId.hashCode();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */

    @Override
    public final boolean equals(Object obj)
    {
        // Equality and hashCode use the user id alone. Persist, the guest flag and bag entries are
        // ignored, so all tokens with an empty id compare equal.
        if (this == obj) return true;
        if (obj == null) return false;
        if (!(obj instanceof AuthenticationToken)) return false;
        AuthenticationToken other = (AuthenticationToken)obj;
        if (this.userId == null) return other.userId == null;
        else return this.userId.equals(other.userId);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */

    @Override
    public String toString() {
        // Uses the runtime class name, so subclasses show their own name.
        return this.getClass().getSimpleName()
                + "{user-id=" + this.userId + ", "
                + (this.persist ? "persist," : "")
                + "size=" + this.size() + "}";
    }

}
