/*
 * Publishes an RpcHandler's route table, parallelism and worker threads through JMX as open-type
 * data. Each Route or WorkThreadInfo is turned into a CompositeData of five string-or-long items
 * whose fixed CompositeTypes are built once when the class loads. Items that cannot be converted
 * become null and are filtered out, so a JMX client gets only the entries that were built.
 */
package org.xx.armory.mbeans;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import org.apache.commons.lang3.StringUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.rpc.RpcHandler;
import org.xx.armory.rpc.WorkThreadInfo;
import org.xx.armory.rpc.routing.Route;
import org.xx.armory.rpc.routing.RouteTable;

/**
 * A RPC handler proxy to provide information though JMX interface.
 */
public class RpcHandlerProxy implements RpcHandlerProxyMBean {

  /**
   * Item names also serve as the descriptions. Positions must line up with the types array and
   * with the value arrays built in toComposite.
   */
  private static final String[]    ROUTE_ITEM_NAMES        = new String[]{"name", "pattern", "permissions", "verb", "target"};
  private static final String[]    ROUTE_ITEM_DESCRIPTIONS = new String[]{"name", "pattern", "permissions", "verb", "target"};
  private static final OpenType<?>[] ROUTE_ITEM_TYPES = new OpenType[]{SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING};
  private static final String[]    THREAD_ITEM_NAMES        = new String[]{"id", "name", "group", "state", "stackTrace"};
  private static final String[]    THREAD_ITEM_DESCRIPTIONS = new String[]{"id", "name", "group", "state", "stackTrace"};
  private static final OpenType<?>[] THREAD_ITEM_TYPES = new OpenType[]{SimpleType.LONG, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING};
  /**
   * Static fields initialize in textual order, so the name and type arrays above must stay
   * declared before these two fields, or the factories would read nulls.
   */
  private static final CompositeType THREAD_TYPE                = createThreadType();
  private static final CompositeType ROUTE_TYPE                 = createRouteType();

  private final RpcHandler rpcHandler;

  public RpcHandlerProxy ( RpcHandler rpcHandler ) {
    this.rpcHandler = Validators.notNull(rpcHandler, "rpcHandler");
  }

  /**
   * An OpenDataException here is rethrown unchecked, so a malformed type definition fails class
   * initialization instead of being ignored.
   */
  private static CompositeType createRouteType () {
    try {
      return new CompositeType("Route", "Route", ROUTE_ITEM_NAMES, ROUTE_ITEM_DESCRIPTIONS, ROUTE_ITEM_TYPES);
    } catch ( OpenDataException ex ) {
      throw new IllegalStateException(ex);
    }
  }

  private static CompositeType createThreadType () {
    try {
      return new CompositeType("Thread", "Thread", THREAD_ITEM_NAMES, THREAD_ITEM_DESCRIPTIONS, THREAD_ITEM_TYPES);
    } catch ( OpenDataException ex ) {
      throw new IllegalStateException(ex);
    }
  }

  private CompositeData toComposite ( Route route ) {
    if ( route == null ) {
      return null;
    }

    // Permissions are joined with commas, and the target is the class and method joined by a dot,
    // e.g. "UserService.find".
    Object[] values = new Object[]{
        route.getName(),
        route.getPattern(),
        StringUtils.join(route.getPermissions(), ','),
        route.getVerb().toString(),
        route.getClassName() + '.' + route.getMethodName()
    };
    // If a value does not match its declared type, this route becomes null and is dropped by the
    // stream filter.
    try {
      return new CompositeDataSupport(ROUTE_TYPE, ROUTE_ITEM_NAMES, values);
    } catch ( OpenDataException ignored ) {
      return null;
    }
  }

  private CompositeData toComposite ( WorkThreadInfo thread ) {
    if ( thread == null ) {
      return null;
    }

    // Values must match THREAD_ITEM_TYPES in order, with a long id and string fields; otherwise
    // the constructor throws and this thread is left out of the dump.
    Object[] values = new Object[]{
        thread.getId(),
        thread.getName(),
        thread.getGroupName(),
        thread.getState(),
        thread.getStackTrace()
    };
    try {
      return new CompositeDataSupport(THREAD_TYPE, THREAD_ITEM_NAMES, values);
    } catch ( OpenDataException ignored ) {
      return null;
    }
  }

  @Override
  public List<CompositeData> getRouteTable () {
    RouteTable routeTable = this.rpcHandler.getRouteTable();
    // Routes whose conversion failed are dropped, so the list can be shorter than the route table.
    return routeTable.stream().map(this::toComposite).filter(Objects::nonNull).collect(Collectors.toList());
  }

  @Override
  public int getParallelism () {
    return this.rpcHandler.getParallelism();
  }

  @Override
  public List<CompositeData> dumpWorkThreads () {
    return this.rpcHandler.getWorkThreads().stream()
        .map(this::toComposite).filter(Objects::nonNull).collect(Collectors.toList());
  }

}
