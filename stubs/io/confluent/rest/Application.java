/*
 * Stand-in for the REST framework's Application (io.confluent.rest), which no package registry
 * serves: a Jetty 9.4 server with one Jersey 2 servlet, on the URLs of the "listeners" setting.
 */
package io.confluent.rest;

import java.net.URI;

import javax.ws.rs.core.Configurable;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

public abstract class Application<T extends RestConfig> {

  protected final T config;
  private Server server;

  public Application(T config) {
    this.config = config;
  }

  /**
   * Registers the application's resources and providers.
   */
  public abstract void setupResources(Configurable<?> config, T appConfig);

  public void start() throws Exception {
    server = new Server();
    for (String listener : config.getList(RestConfig.LISTENERS_CONFIG)) {
      URI uri = URI.create(listener);
      // This stub accepts only http listeners and throws on any other scheme, whereas the
      // rest-utils Application also serves https listeners through its ssl settings.
      if (!"http".equals(uri.getScheme())) {
        throw new IllegalArgumentException("Only http listeners are served: " + listener);
      }
      ServerConnector connector = new ServerConnector(server);
      connector.setHost(uri.getHost());
      connector.setPort(uri.getPort());
      connector.setIdleTimeout(config.getLong(RestConfig.IDLE_TIMEOUT_MS_CONFIG));
      server.addConnector(connector);
    }
    ResourceConfig resourceConfig = new ResourceConfig();
    // The stub registers nothing beyond what setupResources adds, unlike rest-utils, which also
    // registers its own JSON provider and exception mappers.
    setupResources(resourceConfig, config);
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(new ServletHolder(new ServletContainer(resourceConfig)), "/*");
    server.setHandler(context);
    server.start();
  }

  public void join() throws InterruptedException {
    server.join();
  }

  public void stop() throws Exception {
    server.stop();
  }
}
