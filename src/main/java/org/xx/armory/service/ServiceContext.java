package org.xx.armory.service;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.xx.armory.bindings.BoundParam;
import org.xx.armory.bindings.BoundParamCollection;
import org.xx.armory.commons.AbstractLifeCycle;
import org.xx.armory.commons.LifeCycle;
import org.xx.armory.commons.Validators;
import org.xx.armory.security.AuthenticationToken;

/**
 * The {@code ServiceContext} contains contextual data which is passed to
 * underline stack of service components.
 *
 */

public final class ServiceContext extends AbstractLifeCycle implements LifeCycle
{
    /**
     * Reserved names start with "__". The parameter dump in log skips bound parameters whose names
     * start that way.
     */
    public static final String TOKEN_ID_KEY = "__token_id__";
    public static final String ROUTE_KEY = "__route__";
    /**
     * Any value stored under this key must be a BoundParamCollection, because log casts it.
     */
    public static final String PARAMS_KEY = "__params__";
    
    private static final Marker TASK_LOGGER_MARKER =
            MarkerFactory.getMarker("Task");
    private static final String LOG_DETAIL_SEPARATOR = "\n\n";
    
    /** Used for logging. */
    
    private final Logger logger = LoggerFactory.getLogger(ServiceContext.class);
    
    /** The data store. */
    
    private final Map<String, Object> data = new TreeMap<>();

    /** Authentication token. */
    
    private AuthenticationToken token = null;
    
    /**
     * Get the user authentication entity.
     * 
     * @return
     *            The authentication entity, won't be null.
     */
    
    public AuthenticationToken getToken()
    {
        this.assertInitialized();
        
        AuthenticationToken token = this.token;
        // A missing token is replaced by a guest and kept, so after setToken(null) the next call
        // yields a new guest.
        if (token == null) this.token = token = AuthenticationToken.guest();
        return token;
    }

    /**
     * Set or remove the authentication entity.
     * 
     * @param token
     *            The authentication entity, if null, log out user.
     */
    
    public void setToken(AuthenticationToken token)
    {
        this.assertInitialized();
        
        if (token == this.token) return;
        this.token = token;
    }
    
    /**
     * Get the key set.
     * 
     * @return
     *            The key set.
     */
    
    public final Set<String> keySet() {
        return new TreeSet<>(this.data.keySet());
    }
    
    /**
     * Put a context value. A {@code null} value should remove this value
     * from context.
     * 
     * @param key
     *            The value key, shall not be blank.
     * 
     * @param value
     *            The value object.
     * 
     * @return
     *            The old value.
     */
    
    public final Object put(String key, Object value)
    {
        Validators.notBlank(key, "key");

        // A null value removes the key. The map therefore never holds null, and get returning null
        // always means absent.
        if (value != null) {
            return this.data.put(key, value);
        }
        else {
            return this.data.remove(key);
        }
    }
    
    /**
     * Get a context value.
     * 
     * @param key
     *            The value key, shall not be blank.
     * 
     * @return
     *            The value object, could be null.
     */
    
    public final Object get(String key)
    {
        Validators.notBlank(key, "key");
        return this.data.get(key);
    }
    
    /**
     * If value associated with key is not presented, calls the supplier
     * and put the return value to context.
     * 
     * @param key
     *            The value key, shall not be blank.
     * 
     * @param supplier
     *            The parameter-less function to provide a default value,
     *            if null value returned, nothing will be put into context.
     *            
     * @return
     *            The value object, could be null.
     */
    
    public final Object computeIfAbsent(String key, Supplier<?> supplier)
    {
        Validators.notBlank(key, "key");
        
        Object value = this.get(key);
        if (value == null) {
            // The supplier runs only when the key is absent. If it returns null, nothing is stored
            // and it runs again on the next call.
            value = supplier.get();
            this.put(key, value);
        }
        
        return value;
    }
    
    public void log(TaskLogStage stage,
                    String category,
                    String action,
                    String target,
                    String detail)
    {
        this.assertInitialized();
        
        Validators.notNull(stage, "stage");
        category = Validators.notBlank(category, "category").trim();
        action = Validators.notBlank(action, "action").trim();
        target = StringUtils.trimToEmpty(target);
        detail = StringUtils.trimToEmpty(detail);
        
        BoundParamCollection params = (BoundParamCollection)this.get(PARAMS_KEY);
        if (params != null && params.size() > 0) {
            
            // collect parameters
            
            StringBuilder stringBuilder = new StringBuilder("---- parameters ----\n");
            for (BoundParam param : params)
            {
                String name = param.getName();
                Object value = param.getValue();
                // Internal parameters and null values are left out of the dump.
                if (name.startsWith("__")) continue;
                if (value == null) continue;
                
                stringBuilder.append(name).append("=");
                if (value instanceof BigDecimal) {
                    // Plain notation avoids exponents, e.g. 1E+3 prints as 1000.
                    stringBuilder.append(((BigDecimal)value).toPlainString());
                }
                else if (value instanceof Date) {
                    // Parameter dates use the JVM default time zone, while the entry timestamp
                    // below is UTC.
                    stringBuilder.append(
                            DateFormatUtils.format((Date)value, "yyyy-MM-dd HH:mm:ss ZZZ"));
                }
                else if (value instanceof byte[]) {
                    stringBuilder.append("byte[").append(Array.getLength(value)).append("]");
                }
                else if (value.getClass().isArray()) {
                    // Arrays log only their component type and length, never their contents: a
                    // String[] of 3 prints as class java.lang.String[3].
                    stringBuilder.append(value.getClass().getComponentType())
                            .append("[").append(Array.getLength(value)).append("]");
                }
                else if (value instanceof CharSequence) {
                    // Quotes inside the value are not escaped here; escapeJson on the whole detail
                    // handles that.
                    stringBuilder.append("\"").append(value).append("\"");
                }
                else {
                    stringBuilder.append(value.toString());
                }
                stringBuilder.append("\n");
            }
            stringBuilder.append("------------");
            detail += LOG_DETAIL_SEPARATOR + stringBuilder.toString();
        }
        
        Date now = new Date();
        // The JSON line is built by hand, so every string field goes through escapeJson. Stage is
        // written as its toString, unescaped.
        this.logger.info(
                TASK_LOGGER_MARKER,
                "{\"timestamp\":\"{}\",\"stage\":\"{}\",\"category\":\"{}\",\"action\":\"{}\","
                        + "\"user\":\"{}\",\"target\":\"{}\",\"detail\":\"{}\"}",
                DateFormatUtils.formatUTC(now, "yyyy-MM-dd'T'HH:mm:ssZZ"),
                stage,
                StringEscapeUtils.escapeJson(category),
                StringEscapeUtils.escapeJson(action),
                StringEscapeUtils.escapeJson(this.getToken().getUserId()),
                StringEscapeUtils.escapeJson(target),
                StringEscapeUtils.escapeJson(detail));
    }

}
