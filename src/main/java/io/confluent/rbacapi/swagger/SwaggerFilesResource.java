/*
 * Serves the API's documentation at runtime. openApi reads the registered instances whose classes
 * carry @Path and renders an OpenAPI description from them on every request. The doc page loads
 * Swagger UI's bundle and stylesheet through swaggerUiFile and points it at openapi.json, all by
 * URLs relative to the page. Swagger UI files are read from the webjar on the classpath, in a
 * directory fixed once from the webjar's own version file.
 */
package io.confluent.rbacapi.swagger;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.swagger.v3.core.util.Json;
import io.swagger.v3.jaxrs2.Reader;
import io.swagger.v3.oas.integration.SwaggerConfiguration;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The API's documentation: its OpenAPI description, built from the registered resources, and a
 * page that shows it with Swagger UI (served from the Swagger UI webjar).
 */
@Path("/security/1.0")
public class SwaggerFilesResource {

  /**
   * This is resolved once at class load, and an IOException while reading the version file fails
   * class initialization, so no endpoint of this class can run.
   */
  private static final String WEBJAR =
      "META-INF/resources/webjars/swagger-ui/" + webjarVersion() + "/";
  /**
   * The relative URLs resolve against /security/1.0/doc, so they reach /security/1.0/openapi.json
   * and /security/1.0/swagger-ui/... on this same resource.
   */
  private static final String PAGE = "<!DOCTYPE html>\n<html>\n<head>\n"
      + "<meta charset=\"UTF-8\"><title>RBAC REST API</title>\n"
      + "<link rel=\"stylesheet\" href=\"swagger-ui/swagger-ui.css\">\n</head>\n<body>\n"
      + "<div id=\"swagger-ui\"></div>\n<script src=\"swagger-ui/swagger-ui-bundle.js\"></script>\n"
      + "<script>SwaggerUIBundle({url: \"openapi.json\", dom_id: \"#swagger-ui\"});</script>\n"
      + "</body>\n</html>\n";

  @Context
  private Configuration configuration;

  @GET
  @Path("openapi.json")
  @Produces(MediaType.APPLICATION_JSON)
  public String openApi() throws JsonProcessingException {
    // Only classes of instances registered with the application are read, and only those carrying
    // @Path.
    Set<Class<?>> resources = configuration.getInstances().stream().map(Object::getClass)
        .filter(type -> type.isAnnotationPresent(Path.class)).collect(Collectors.toSet());
    OpenAPI openApi = new Reader(new SwaggerConfiguration()
        .openAPI(new OpenAPI().info(new Info().title("RBAC REST API").version("1.0"))))
        .read(resources);
    return Json.pretty().writeValueAsString(openApi);
  }

  @GET
  @Path("doc")
  @Produces(MediaType.TEXT_HTML)
  public String page() {
    return PAGE;
  }

  @GET
  @Path("swagger-ui/{file: [\\w.-]+}")
  public Response swaggerUiFile(@PathParam("file") String file) {
    InputStream in = getClass().getClassLoader()
        .getResourceAsStream(WEBJAR + file);
    if (in == null) {
      throw new NotFoundException(file + " not found");
    }
    // The content type comes from the extension, and anything other than .css or .js goes out as
    // octet-stream.
    String type = file.endsWith(".css") ? "text/css"
        : file.endsWith(".js") ? "application/javascript" : MediaType.APPLICATION_OCTET_STREAM;
    return Response.ok(in, type).build();
  }

  private static String webjarVersion() {
    try (InputStream in = SwaggerFilesResource.class.getClassLoader()
        .getResourceAsStream("META-INF/maven/org.webjars/swagger-ui/pom.properties")) {
      Properties properties = new Properties();
      properties.load(in);
      return properties.getProperty("version");
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
