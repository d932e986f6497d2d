package org.xx.armory.service.security;

import java.util.List;
import java.util.Optional;

import org.xx.armory.security.Role;
import org.xx.armory.security.User;

/**
 * 用户权限信息提供者接口。
 */
public interface UserPermProvider {

  /**
   * 根据用户名/密码验证用户。
   */
  boolean validateUser(final String userName, final String password);

  /**
   * 根据用户名加载用户。
   */
  Optional<User> loadUserByName(final String userName);

  /**
   * 根据角色名加载角色。
   */
  Optional<Role> loadRoleByName(final String roleName);

  /**
   * 检索用户。
   */
  List<User> findUsers(
    final String deptId, final String userName, final Boolean enabled,
    final int startRow, final int rows);

  /**
   * 检索用户数量。
   */
  int findUsersCount(
    final String deptId, final String keyword, final Boolean enabled);

  /**
   * 检索所有用户。
   */
  List<User> findAllUsers();

  /**
   * 检索角色。
   */
  List<Role> findRoles(
    final String keyword, final Boolean enabled, final int startRow, final int rows);

  /**
   * 检索角色数量。
   */
  int findRolesCount(final String keyword, final Boolean enabled);

  /**
   * 检索目标用户的角色。
   */
  List<String> findRolesByUser(final String userName);

  /**
   * 检索目标角色内的用户。
   */
  List<String> findUsersByRole(final String roleName);

  /**
   * 检索目标角色对应的权限。
   */
  List<Long> findPermsByRole(final String roleName);

  /**
   * 测试目标用户是否在目标角色内。
   */
  boolean isUserInRole(final String userName, final String roleName);

  /**
   * 测试目标用户是否有目标权限。
   */
  boolean isPermitted(final String userName, final int[] perms);

  /**
   * 测试用户是否存在。
   */
  boolean isUserExists(final String userName);

  /**
   * 测试角色是否存在。
   */
  boolean isRoleExists(final String roleName);

  /**
   * 添加新用户。
   *
   * @return 新用户的用户名。
   */
  String addUser(final User user);

  /**
   * 删除用户。
   */
  int removeUser(final String userName);

  /**
   * 更新用户的属性。
   */
  int updateUser(final User user);

  /**
   * 更新用户密码。
   */
  int updatePassword(final String user, final String newPassword);

  /**
   * 添加新角色。
   */
  int addRole(final Role role);

  /**
   * 删除角色。
   */
  int removeRole(final String roleName);

  /**
   * 更新角色的属性。
   */
  int updateRole(final Role role);

  /**
   * 重置目标用户的密码。
   */
  String resetPassword(final String userName);

  /**
   * 为目标用户指定角色。
   */
  int assignRoles(final String userName, final String... roles);

  /**
   * 为目标角色指定权限。
   */
  int assignPerms(final String roleName, final long... perms);
}
