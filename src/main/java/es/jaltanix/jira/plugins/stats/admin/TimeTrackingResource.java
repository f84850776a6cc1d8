/*
 * A REST resource under /time-tracking-stats that stores settings in SAL plugin settings, one set
 * per project and one per component of a project. Every read and write runs inside a
 * TransactionTemplate callback. Project settings live under the key projectId and component
 * settings under projectId + "-" + componentId. Inside each, an entry is named by the
 * representation's class name plus a field suffix and holds a string. The PUT methods first check
 * that the user may administer the project, parsing the path id as a number, and answer 204 No
 * Content. The GET methods rebuild a representation and leave defaults for any entry that is
 * absent.
 */
package es.jaltanix.jira.plugins.stats.admin;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * Rest Resource del plugin de estadisticas.
 * 
 */
@Path("/time-tracking-stats")
@Produces({ "application/json" })
public class TimeTrackingResource {

   private static final Logger log = Logger.getLogger(TimeTrackingResource.class);

   private final TransactionTemplate transactionTemplate;

   private final PluginSettingsFactory pluginSettingsFactory;

   /**
    * @param pluginSettingsFactory
    * @param txManager
    */
   public TimeTrackingResource(final PluginSettingsFactory pluginSettingsFactory, final TransactionTemplate txManager) {

      // Both collaborators are supplied through the constructor, and every request uses them to
      // open settings inside a transaction.
      this.pluginSettingsFactory = pluginSettingsFactory;
      this.transactionTemplate = txManager;

   }

   /**
    * @param projectId
    */
   @GET
   @Produces({ "application/json" })
   @Path("/project/{projectId}")
   public Response getResponseForProject(@PathParam("projectId") final String projectId) throws SearchException {

      log.info("User request for time-tracking-stats global configuration GET /project/" + projectId);

      // The callback's return value becomes the response entity, and JAX-RS serializes it through
      // its JAXB annotations as the JSON set by @Produces.
      return Response.ok(transactionTemplate.execute(new TransactionCallback() {
         @Override
         public Object doInTransaction() {
            // The raw path string is the settings key, e.g. "10000", which stays apart from
            // component keys such as "10000-5".
            final PluginSettings settings = pluginSettingsFactory.createSettingsForKey(projectId);
            final ConfigurationRepresentation data = new ConfigurationRepresentation();

            // An entry name is the fully qualified class name plus a suffix, e.g.
            // "es.jaltanix.jira.plugins.stats.admin.ConfigurationRepresentation.hours".
            final String hours = (String) settings.get(ConfigurationRepresentation.class.getName() + ".hours");
            final String field = (String) settings.get(ConfigurationRepresentation.class.getName() + ".field");

            // An entry that was never stored leaves hours at 0 and field at null in the returned
            // object.
            if (hours != null) {
               data.setHours(Integer.parseInt(hours));
            }

            if (field != null) {
               data.setField(field);
            }

            return data;
         }
      })).build();
   }

   /**
    * @param config
    * @param projectId
    */
   @PUT
   @Consumes({ "application/json" })
   @Path("/project/{projectId}")
   public Response put(final ConfigurationRepresentation config,
      @PathParam("projectId") final String projectId) {

      log.info("User request for time-tracking-stats global configuration PUT /project/" + projectId);
      // The permission check comes before the transaction, so a forbidden request writes nothing.
      if (!userIsProjectAdmin(projectId)) {
         return Response.status(Response.Status.FORBIDDEN).build();
      }

      transactionTemplate.execute(new TransactionCallback() {
         @Override
         public Object doInTransaction() {
            final PluginSettings settings = pluginSettingsFactory.createSettingsForKey(projectId);
            // Hours are stored as a decimal string, e.g. 8 becomes "8", and the GET method parses
            // it back with Integer.parseInt.
            settings.put(ConfigurationRepresentation.class.getName() + ".hours", Integer.toString(config.getHours()));

            settings.put(ConfigurationRepresentation.class.getName() + ".field", config.getField());
            return null;
         }
      });
      return Response.noContent().build();
   }

   /**
    * Obtiene los valores de configuración del componente especificado.
    * 
    * @param projectId
    * @param componentId
    */
   @GET
   @Produces({ "application/json" })
   @Path("/project/{projectId}/{componentId}")
   public Response getResponseForComponent(@PathParam("projectId") final String projectId,
      @PathParam("componentId") final long componentId) {

      log.info("User request for time-tracking-stats component configuration GET /project/" + projectId + "/"
         + componentId);

      return Response.ok(transactionTemplate.execute(new TransactionCallback() {
         @Override
         public Object doInTransaction() {
            // The per-component key joins the two path values, e.g. project "10000" and component
            // 5 give "10000-5".
            final PluginSettings settings = pluginSettingsFactory.createSettingsForKey(projectId + "-" + componentId);
            final ComponentConfigurationRepresentation data = new ComponentConfigurationRepresentation();

            // The component id is read back from the stored entry rather than taken from the path,
            // and it stays 0 if the entry was never written.
            final String newComponentId =
               (String) settings.get(ComponentConfigurationRepresentation.class.getName() + ".componentId");
            final String hours = (String) settings.get(ComponentConfigurationRepresentation.class.getName() + ".hours");

            if (newComponentId != null) {
               data.setComponentId(Long.parseLong(newComponentId));
            }

            if (hours != null) {
               data.setHours(Integer.parseInt(hours));
            }

            return data;
         }
      })).build();
   }

   /**
    * Guarda los parámetros de configuración de un componente.
    *
    * @param config con la configuración de un componente
    * @param projectId proyecto al que pertenece el componente
    * @param componentId componente al que corresponde la configuración
    * @return {@link Response#noContent()}
    */
   @PUT
   @Consumes({ "application/json" })
   @Path("/project/{projectId}/{componentId}")
   public Response putResponseForComponent(final ComponentConfigurationRepresentation config,
      @PathParam("projectId") final String projectId, @PathParam("componentId") final long componentId) {

      log.info("User request for time-tracking-stats component configuration PUT /project/" + projectId + "/"
         + componentId);
      // This check runs before the write, the same way as in the project-level PUT.
      if (!userIsProjectAdmin(projectId)) {
         return Response.status(Response.Status.FORBIDDEN).build();
      }

      transactionTemplate.execute(new TransactionCallback() {
         @Override
         public Object doInTransaction() {
            final PluginSettings settings = pluginSettingsFactory.createSettingsForKey(projectId + "-" + componentId);
            // The stored component id comes from the request body, not from the path, so a later
            // GET returns whatever id the body sent.
            settings.put(ComponentConfigurationRepresentation.class.getName() + ".componentId",
               Long.toString(config.getComponentId()));
            settings.put(ComponentConfigurationRepresentation.class.getName() + ".hours",
               Integer.toString(config.getHours()));
            return null;
         }
      });
      return Response.noContent().build();
   }

   // The path id is parsed as a Long, e.g. "10000" gives 10000L, and the project is looked up by
   // that id, whereas the servlet looks projects up by key.
   private boolean userIsProjectAdmin(final String projectId) {
      return ComponentAccessor.getComponent(PermissionManager.class).hasPermission(ProjectPermissions.ADMINISTER_PROJECTS,
         ComponentAccessor.getProjectManager().getProjectObj(Long.valueOf(projectId)),
         ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
   }
}
