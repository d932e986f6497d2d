package org.xx.armory.security;

import javax.crypto.SecretKey;

import org.xx.armory.commons.CryptographicUtils;
import org.xx.armory.config.ConfigurationException;
import org.xx.armory.config.ConfigurationManager;

/**
 * 从配置中读取密钥。
 */
public final class KeyStorage {
    /**
     * 唯一实例。
     */
    private static final KeyStorage INSTANCE = new KeyStorage();

    private KeyStorage() {
    }

    /**
     * 返回唯一实例。
     *
     * @return 唯一实例。
     */
    public static KeyStorage getInstance() {
        return INSTANCE;
    }

    /**
     * 返回指定名称的DES密钥。
     *
     * @param name 密钥名。
     * @return DES密钥。
     * @throws ConfigurationException 找不到密钥时抛出。
     */
    public SecretKey getDESKey(String name) {
        // Only a missing key is reported here. How the text becomes a key is up to
        // CryptographicUtils.
        return CryptographicUtils.desKey(getKeyText(name));
    }

    /**
     * 返回指定名称的AES密钥。
     *
     * @param name 密钥名。
     * @return AES密钥。
     * @throws ConfigurationException 找不到密钥时抛出。
     */
    public SecretKey getAESKey(String name) {
        return CryptographicUtils.aesKey(getKeyText(name));
    }

    /**
     * 返回配置中指定名称的密钥文本。
     *
     * @param name 密钥名。
     * @return 密钥文本。
     * @throws ConfigurationException 找不到密钥时抛出。
     */
    private String getKeyText(String name) {
        // The configuration is read on every call, so the key is not cached here.
        String text = ConfigurationManager.getConfiguration().getSecurity().getKey(name);
        // Only null counts as missing. Any other text, however malformed, is passed on to build
        // the key.
        if (text == null) {
            throw new ConfigurationException("cannot find key: " + name);
        }
        return text;
    }
}
