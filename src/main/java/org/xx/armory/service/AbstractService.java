package org.xx.armory.service;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.CryptographicException;
import org.xx.armory.commons.CryptographicUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbContext;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.security.KeyStorage;

/**
 * This is used to represent a service component.
 *
 */

public abstract class AbstractService implements DbContext
{
    /** The sensitive key name. */
    
    private static final String SENSITIVE_KEY_NAME = "sensitive";
    
    /** Used for logging. */
    
    private final Logger logger = LoggerFactory.getLogger(AbstractService.class);
    
    /** The object cache. */
    
    private final ConcurrentMap<Class<?>, Object> objectCache =
            new ConcurrentHashMap<>();
    
    /** The session factory. */
    
    private SessionFactory sessionFactory;
    
    /** 
     * Create new instance of type {@code AbstractService}. 
     */
    
    protected AbstractService() {}
    
    public final SessionFactory getSessionFactory() {
        return this.sessionFactory;
    }
    
    /* (non-Javadoc)
     * @see org.xx.armory.db.DbContext#setSessionFactory(org.xx.armory.db.SessionFactory)
     */
    
    @Override
    final public void setSessionFactory(SessionFactory sessionFactory) {
        // Null is rejected. The factory is read by createObject when getObject builds cached
        // objects.
        this.sessionFactory = Validators.notNull(sessionFactory, "sessionFactory");
    }
    
    protected final <T> T getObject(Class<T> clazz) {
        Validators.notNull(clazz, "clazz");
        // One instance per class per service, created on first request and then shared by every
        // caller and thread. createObject runs inside computeIfAbsent, so it must not call
        // getObject on this service.
        return clazz.cast(this.objectCache.computeIfAbsent(clazz, this::createObject));
    }
    
    private Object createObject(Class<?> clazz) {
        
        Validators.notNull(clazz, "clazz");
        try {
            // call default constructor
            
            Constructor<?> constructor = clazz.getConstructor();
            if (constructor == null)
                throw new IllegalArgumentException(
                        "cannot find default constructor " + clazz + ".<init>(V)");
            // getConstructor finds only a public no-argument constructor. Any other case throws
            // NoSuchMethodException, reported below as IllegalArgumentException.
            Object obj = constructor.newInstance();
            
            // The factory is copied once, at creation. Objects cached before setSessionFactory is
            // called keep whatever value it had then.
            if (obj instanceof DbContext) {
                ((DbContext)obj).setSessionFactory(this.getSessionFactory());
            }
            
            return obj;
        }
        catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException(
                    "cannot create object " + clazz, ex);
        }
    }
    
    /**
     * Encrypt a plain text to cipher text.
     * 
     * @param plainText
     *            The plain text.
     * 
     * @return
     *            The cipher text.
     */
    
    protected final String encryptSensitive(String plainText)
    {
        // Null and empty both map to the empty string without loading any key.
        if (plainText == null || plainText.isEmpty()) return "";
        return CryptographicUtils.encryptWithBase64(
                plainText, StandardCharsets.UTF_8,
                KeyStorage.getInstance().getAESKey(SENSITIVE_KEY_NAME));
    }
    
    /**
     * Dencrypt a cipher text to plain text.
     * 
     * @param cipherText
     *            The cipher text.
     * 
     * @return
     *            The plain text.
     */
    
    protected final String decryptSensitive(String cipherText)
    {
        if (cipherText == null || cipherText.isEmpty()) return "";
        try {
            // AES is tried first; only a CryptographicException leads to the DES attempt.
            try {
                return CryptographicUtils.decryptWithBase64(
                        cipherText, StandardCharsets.UTF_8,
                        KeyStorage.getInstance().getAESKey(SENSITIVE_KEY_NAME));
            }
            catch (CryptographicException ex) {
                // a value stored with DES before
                return CryptographicUtils.decryptWithBase64(
                        cipherText, StandardCharsets.UTF_8,
                        KeyStorage.getInstance().getDESKey(SENSITIVE_KEY_NAME));
            }
        }
        catch (Exception ex) {
            // Any failure, including the DES attempt, yields a fixed placeholder instead of an
            // exception.
            this.logger.warn("cannot decrypt sensitive data", ex);
            return "*** hidden ***";
        }
    }
    
    /**
     * Use reflector to set a bean instance property value.
     * 
     * @param bean
     *            The bean instance.
     * 
     * @param propertyName
     *            The property name.
     * 
     * @param propertyValue
     *            The property value.
     */
    
    protected final void setBeanProperty(Object bean, String propertyName, Object propertyValue)
    {
        if (bean == null) return;
        propertyName = Validators.notBlank(propertyName, "propertyName").trim();
        Class<?> clazz = bean.getClass();
        try {
            this.logger.debug("set \"{}\" to {}@{}",
                    propertyValue, clazz.getSimpleName(),
                    Integer.toHexString(System.identityHashCode(bean)));
            // getDeclaredField searches only the bean's own class, so a field inherited from a
            // superclass is not found. setAccessible lets private fields be written.
            Field field = clazz.getDeclaredField(propertyName);
            field.setAccessible(true);
            field.set(bean, propertyValue);
        }
        catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("cannot set property " + propertyName, ex);
        }
    }

}
