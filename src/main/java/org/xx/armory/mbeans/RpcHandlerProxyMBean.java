package org.xx.armory.mbeans;

import java.util.List;

import javax.management.openmbean.CompositeData;

/**
 * A RPC handler proxy to provide information though JMX interface.
 */
public interface RpcHandlerProxyMBean {

  /**
   * CompositeData keeps results readable by generic JMX clients that lack the rpc classes.
   */
  List<CompositeData> getRouteTable ();

  int getParallelism ();

  List<CompositeData> dumpWorkThreads ();

}
