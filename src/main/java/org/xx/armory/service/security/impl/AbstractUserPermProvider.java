/*
 * Base class for user-permission providers that adds password helpers driven by the security
 * authentication configuration. hashString mixes a configured salt into the input, hashes the
 * result and returns it as Base64 text. newPassword hands out the configured default password, and
 * a subclass may override it.
 */
package org.xx.armory.service.security.impl;

import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.xx.armory.commons.CryptographicUtils;
import org.xx.armory.config.ConfigurationManager;
import org.xx.armory.config.security.AuthenticationSection;
import org.xx.armory.service.AbstractService;
import org.xx.armory.service.security.UserPermProvider;

/**
 * 用户权限信息提供者的抽象基类。
 */
public abstract class AbstractUserPermProvider extends AbstractService
  implements UserPermProvider {

  protected static final int PROP_STRING_TYPE = 0;
  protected static final int PROP_NUMBER_TYPE = 1;
  protected static final int PROP_BOOLEAN_TYPE = 2;

  /**
   * 加盐哈希。
   */
  protected static String hashString(final String s) {
    // trimToEmpty turns a null salt into an empty string and strips surrounding spaces before
    // mixing.
    String salt = StringUtils.trimToEmpty(configuration().getHashSalt());
    return Base64.getEncoder().encodeToString(CryptographicUtils.hash(
      CryptographicUtils.disturb(s, salt)));
  }

  private static String defaultPassword() {
    return configuration().getDefaultPassword();
  }

  /**
   * Looked up again on every call rather than held in a field.
   */
  private static AuthenticationSection configuration() {
    return ConfigurationManager.getConfiguration()
      .getSecurity().getAuthentication();
  }

  protected String newPassword() {
    return defaultPassword();
  }
}
