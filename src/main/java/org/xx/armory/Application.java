/*
 * Bootstraps a terminal application and exposes it over JMX. The static main registers a shutdown
 * hook, lets parseArguments consume the options it knows, then calls initialize and executeMain in
 * that order. initialize loads conf/armory.xml under the application home, configures Log4j2 from
 * it and registers an ApplicationProxy MBean. executeMain starts an RMI registry and a JMX
 * connector that accept only local peers. dispose undoes the MBean and the connector. Subclasses
 * override the name, description, status, start, shutdown and parsing hooks.
 */
package org.xx.armory;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.JMException;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.AbstractLifeCycle;
import org.xx.armory.commons.LifeCycle;
import org.xx.armory.commons.MBeanUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.config.ConfigurationManager;
import org.xx.armory.config.XmlFileConfigurationProvider;
import org.xx.armory.log4j2.Log4j2Configurator;
import org.xx.armory.mbeans.ApplicationProxy;

/**
 * An application that run in the terminal.
 */
public abstract class Application extends AbstractLifeCycle implements LifeCycle {

  /**
   * Levels accepted by log, from 1 (trace) to 5 (error); any other value makes log throw
   * IllegalArgumentException.
   */
  protected static final int    LOG_TRACE         = 1;
  protected static final int    LOG_DEBUG         = 2;
  protected static final int    LOG_INFO          = 3;
  protected static final int    LOG_WARN          = 4;
  protected static final int    LOG_ERROR         = 5;
  /**
   * Default registry port; the connector itself listens one port higher, so 9090 also occupies
   * 9091.
   */
  protected static final int    DEFAULT_JXM_RMI_PORT = 9090;

  /**
   * JMX has no authentication here, so only clients on this host may connect.
   */
  private static final RMIServerSocketFactory JMX_SOCKET_FACTORY = port -> new ServerSocket(port) {
    // A peer passes if its address is loopback or belongs to one of this host's network
    // interfaces, which is what getByInetAddress returning non-null shows.
    @Override
    public Socket accept () throws IOException {
      // The socket is already accepted, so a rejected peer must be closed here before throwing, or
      // the connection would stay open.
      Socket socket = super.accept();
      if ( !socket.getInetAddress().isLoopbackAddress() && NetworkInterface.getByInetAddress(socket.getInetAddress()) == null ) {
        socket.close();
        throw new IOException("jmx refuses remote client: " + socket.getInetAddress());
      }
      return socket;
    }
  };

  /**
   * Empty means not yet resolved; getAppHome fills it once and reads it through this volatile
   * field.
   */
  private volatile String appHome = "";
  private int           jmxrmiPort  = DEFAULT_JXM_RMI_PORT;
  private Registry      jmxRegistry;
  private JMXConnectorServer jmxServer;

  protected Application () {
  }

  /**
   * The hook runs shutdown then close on JVM exit, and any exception there is swallowed so the
   * exit is not disturbed.
   */
  public static void main ( Application app, String[] args ) throws Exception {
    Validators.notNull(app, "app");

    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        app.shutdown();
        app.close();
      } catch ( Exception ignored ) {
      }
    }));

    // The arguments are copied into a mutable list because parseArguments clears it and refills it
    // with the tokens it did not consume; a null array becomes an empty list.
    List<String> argList;
    if ( args != null ) {
      argList = new ArrayList<>(args.length);
      argList.addAll(Arrays.asList(args));
    } else {
      argList = new ArrayList<>();
    }

    // If parsing fails, help has been printed and the process does nothing further; if initialize
    // throws, the error is logged and executeMain never runs.
    if ( app.parseArguments(argList) ) {
      try {
        app.initialize();
      } catch ( Exception ex ) {
        app.log(LOG_ERROR, "cannot initialize application", ex);
        return;
      }
      app.executeMain();
    }
  }

  public String getName () {
    return "app";
  }

  public String getDescription () {
    return "Application";
  }

  public String getStatus () {
    return "";
  }

  public void start () throws Exception {
  }

  public void shutdown () throws Exception {
  }

  public synchronized final int getJMXRMIPort () {
    return this.jmxrmiPort;
  }

  public synchronized final void setJMXRMIPort ( int jmxPort ) {
    this.jmxrmiPort = jmxPort;
  }

  /**
   * Hook for adding arguments.
   *
   * @param args The CLI arguments.
   *
   * @return {@code true} if application have to continue, or {@code false}.
   */
  protected boolean parseArguments ( List<String> args ) {
    Options opts = new Options()
        .addOption(StringUtils.EMPTY, "jmxrmi-port", true, "port of JMX RMI");

    try {
      // With stopAtNonOption set to true, parsing stops at the first token that is not an option,
      // and that token and the rest stay in the leftover list.
      CommandLine commandLine = new DefaultParser().parse(opts, args.toArray(new String[0]), null, true);

      // toInt falls back to the current port when the option is missing or not numeric, so
      // "--jmxrmi-port abc" keeps 9090.
      int jmxrmiPort = NumberUtils.toInt(commandLine.getOptionValue("jmxrmi-port"), getJMXRMIPort());
      setJMXRMIPort(jmxrmiPort);

      // After this, callers see only the unparsed arguments, so an overriding subclass can parse
      // what remains.
      args.clear();
      args.addAll(commandLine.getArgList());
      return true;
    } catch ( ParseException | IllegalArgumentException ex ) {
      new HelpFormatter().printHelp(getName() + " [options] ...", StringUtils.EMPTY, opts, StringUtils.EMPTY, true);
      return false;
    }
  }

  @Override
  public void initialize () throws Exception {
    super.initialize();

    // The provider must be registered before getConfiguration is read on the next line. With
    // APP_HOME=/opt/app, the file is /opt/app/conf/armory.xml.
    ConfigurationManager.register(new XmlFileConfigurationProvider(getConfigurationUrl("armory.xml")));
    Log4j2Configurator.newInstance(ConfigurationManager.getConfiguration()).configure();
    // The MBean is keyed by this class's simple name; dispose unregisters it with the same key.
    MBeanUtils.registerMBean(new ApplicationProxy(this), ApplicationProxy.JMX_DOMAIN, getClass().getSimpleName(), StringUtils.EMPTY);
  }

  @Override
  public void dispose () throws Exception {
    MBeanUtils.unregisterMBean(ApplicationProxy.JMX_DOMAIN, getClass().getSimpleName(), StringUtils.EMPTY);
    if ( jmxServer != null ) {
      jmxServer.stop();
      // The true flag unexports the registry even while calls are in progress.
      UnicastRemoteObject.unexportObject(jmxRegistry, true);
      jmxServer = null;
    }
  }

  /**
   * A blank name yields the conf directory itself. normalize collapses dot segments, so "../x.xml"
   * resolves to x.xml directly under the home.
   */
  protected final String getConfigurationUrl ( String name ) {
    name = StringUtils.trimToEmpty(name);

    Path rootPath = Paths.get(getAppHome()).resolve("conf");
    if ( !name.isEmpty() ) {
      return rootPath.resolve(name).normalize().toString();
    } else {
      return rootPath.normalize().toString();
    }
  }

  /**
   * Double-checked locking: the lock is taken only while the field is still empty, and the value
   * is rechecked inside. APP_HOME wins when it is non-blank, otherwise the working directory is
   * used.
   */
  private String getAppHome () {
    String appHome_ = appHome;
    if ( appHome_.isEmpty() ) {
      synchronized ( this ) {
        appHome_ = appHome;
        if ( appHome_.isEmpty() ) {
          appHome_ = StringUtils.trimToEmpty(System.getenv("APP_HOME"));
          if ( appHome_.isEmpty() ) {
            appHome_ = System.getProperty("user.dir");
          }
        }
        appHome = StringUtils.trimToEmpty(appHome_);
      }
    }
    return appHome;
  }

  protected void executeMain () throws Exception {
    startJMXServer();
  }

  private void startJMXServer () throws IOException, JMException {
    int jmxrmiPort = getJMXRMIPort();
    // A port of zero or less disables JMX entirely, and no registry or connector is created.
    if ( jmxrmiPort <= 0 ) {
      return;
    }

    int jmxsrvPort = jmxrmiPort + 1;
    String host = "0.0.0.0";

    // The same filtering factory backs both the registry and the connector below, so both refuse
    // peers that are not local.
    jmxRegistry = LocateRegistry.createRegistry(jmxrmiPort, null, JMX_SOCKET_FACTORY);
    String jmxsrvAddr = host + ":" + jmxsrvPort;
    String jmxrmiAddr = host + ":" + jmxrmiPort;

    // The URL binds the connector to jmxrmiPort+1 and names its stub "jmxrmi" in the registry on
    // jmxrmiPort, so clients can connect with a fixed, known pair of ports.
    JMXServiceURL jmxUrl = new JMXServiceURL("service:jmx:rmi://" + jmxsrvAddr + "/jndi/rmi://" + jmxrmiAddr + "/jmxrmi");
    Map<String, Object> environment = new HashMap<>();
    environment.put("com.sun.management.jmxremote.authenticate", false);
    environment.put("com.sun.management.jmxremote.ssl", false);
    environment.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, JMX_SOCKET_FACTORY);

    jmxServer = JMXConnectorServerFactory.newJMXConnectorServer(jmxUrl, environment, ManagementFactory.getPlatformMBeanServer());
    jmxServer.start();

    log(LOG_INFO, "jmx server url: " + jmxUrl);
  }

  protected final void log ( int level, String msg ) {
    log(level, msg, null);
  }

  protected final void log ( int level, String msg, Throwable throwable ) {
    // While isActive() is false, output goes to the console; otherwise it goes to SLF4J. On the
    // console, only warn and error print the throwable, to stderr.
    if ( !isActive() ) {
      Date now = new Date();
      switch ( level ) {
        case LOG_TRACE:
          System.out.printf("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS [TRACE] %2$s%n", now, msg);
          break;
        case LOG_DEBUG:
          System.out.printf("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS [DEBUG] %2$s%n", now, msg);
          break;
        case LOG_INFO:
          System.out.printf("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS [INFO ] %2$s%n", now, msg);
          break;
        case LOG_WARN:
          System.err.printf("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS [WARN ] %2$s%n", now, msg);
          if ( throwable != null ) {
            throwable.printStackTrace(System.err);
          }
          break;
        case LOG_ERROR:
          System.err.printf("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS [ERROR] %2$s%n", now, msg);
          if ( throwable != null ) {
            throwable.printStackTrace(System.err);
          }
          break;
        default:
          throw new IllegalArgumentException("illegal level: " + level);
      }
    } else {
      Logger logger = LoggerFactory.getLogger(Application.class);
      switch ( level ) {
        case LOG_TRACE:
          logger.trace(msg);
          break;
        case LOG_DEBUG:
          logger.debug(msg);
          break;
        case LOG_INFO:
          logger.info(msg);
          break;
        case LOG_WARN:
          logger.warn(msg, throwable);
          break;
        case LOG_ERROR:
          logger.error(msg, throwable);
          break;
        default:
          throw new IllegalArgumentException("illegal level: " + level);
      }
    }
  }

}
