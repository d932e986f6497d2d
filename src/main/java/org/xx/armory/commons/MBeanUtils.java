package org.xx.armory.commons;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.lang3.StringUtils;

/**
 * MBean注册工具。
 */
public final class MBeanUtils {
    private MBeanUtils() {
    }

    /**
     * 在平台MBean服务器上注册MBean。
     *
     * @param object MBean对象。
     * @param domain 域。
     * @param type   类型。
     * @param name   名称，为空时不加入对象名。
     * @throws JMException 注册失败时抛出。
     */
    public static void registerMBean(Object object, String domain, String type, String name) throws JMException {
        // Registering a name that already exists throws.
        ManagementFactory.getPlatformMBeanServer().registerMBean(object, objectName(domain, type, name));
    }

    /**
     * 从平台MBean服务器上注销MBean，未注册时不做任何事。
     *
     * @param domain 域。
     * @param type   类型。
     * @param name   名称，为空时不加入对象名。
     * @throws JMException 注销失败时抛出。
     */
    public static void unregisterMBean(String domain, String type, String name) throws JMException {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName objectName = objectName(domain, type, name);
        // The check makes repeated unregistering harmless.
        if (server.isRegistered(objectName)) {
            server.unregisterMBean(objectName);
        }
    }

    /**
     * 构造对象名。
     */
    private static ObjectName objectName(String domain, String type, String name) throws JMException {
        // Parts are not quoted, so a type or name containing ',', '=' or ':' gives a malformed
        // name. For example, domain d, type RpcHandler and name example give
        // "d:type=RpcHandler,name=example".
        String text = domain + ":type=" + type;
        if (StringUtils.isNotBlank(name)) {
            text += ",name=" + name;
        }
        return new ObjectName(text);
    }
}
