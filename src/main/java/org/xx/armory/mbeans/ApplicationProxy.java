/*
 * Adapts an Application to the ApplicationProxyMBean interface that Application.initialize
 * registers, passing every JMX read and operation straight to the wrapped instance.
 */
package org.xx.armory.mbeans;

import org.xx.armory.Application;
import org.xx.armory.commons.Validators;

/**
 * An application proxy to provide information though JMX interface.
 */
public class ApplicationProxy implements ApplicationProxyMBean {

  public static final String JMX_DOMAIN = "org.xx.armory";

  private final Application application;

  public ApplicationProxy ( Application application ) {
    this.application = Validators.notNull(application, "application");
  }

  @Override
  public String getName () {
    return this.application.getName();
  }

  @Override
  public String getDescription () {
    return this.application.getDescription();
  }

  @Override
  public String getStatus () {
    return this.application.getStatus();
  }

  @Override
  public void start () throws Exception {
    // Invoking start or shutdown from a JMX console runs the application's own hook, and any
    // exception from it is propagated to the caller.
    this.application.start();
  }

  @Override
  public void shutdown () throws Exception {
    this.application.shutdown();
  }

}
