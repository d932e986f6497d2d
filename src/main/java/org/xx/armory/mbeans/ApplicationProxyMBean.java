package org.xx.armory.mbeans;

/**
 * An application proxy to provide information though JMX interface.
 */
public interface ApplicationProxyMBean {

  /**
   * As a standard MBean, the getters become attributes Name, Description and Status, and start and
   * shutdown become operations.
   */
  String getName ();

  String getDescription ();

  String getStatus ();

  void start () throws Exception;

  void shutdown () throws Exception;

}
