/*
 * Final provider that takes all its behavior from AbstractDbUserPermProvider and adds no members.
 */
package org.xx.armory.service.security.impl;

import org.xx.armory.service.security.UserPermProvider;

public final class OracleUserPermProvider extends AbstractDbUserPermProvider
  implements UserPermProvider {

}
