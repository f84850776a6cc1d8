/*
 * Renders the time-tracking stats administration page for one project. doGet reads the projectKey
 * request parameter and sends users who cannot administer that project back to where they came
 * from. For other users it builds a Velocity context and renders templates/project-admin.vm into
 * the response. The context holds the project, its id, a sorted id-to-name map of selectable
 * fields and a sorted id-to-name map of the project's components. Each helper looks the project up
 * again by its key, and the servlet keeps no state apart from the injected renderer.
 */
package es.jaltanix.jira.plugins.stats.admin;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Time tracking stats configuration servlet
 *
 */
public class ProjectConfigServlet extends HttpServlet {

	private static final long serialVersionUID = -7950640411169509010L;

	private static final Logger log = Logger.getLogger(ProjectConfigServlet.class);

	/**
	 * HttpServlet is Serializable, and marking the renderer transient keeps this injected
	 * collaborator out of any serialized form of the servlet.
	 */
	private final transient TemplateRenderer renderer;

	public ProjectConfigServlet(final TemplateRenderer renderer) {
		this.renderer = renderer;
	}

	@Override
	public void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
		final String projectKey = req.getParameter("projectKey");

		// A missing projectKey fails this check as well, so a request without the parameter is
		// redirected instead of rendered.
		if (!userIsProjectAdmin(projectKey)) {
			redirectToPrevious(req, resp);
			return;
		}

		final Map<String, Object> context = new HashMap<>();
		final Project project =
				ComponentAccessor.getProjectManager().getProjectObjByKey(projectKey);
		final Long projectId = project.getId();
		context.put("project", project);
		context.put("projectId", projectId);
		context.put("fields", getCustomFields(projectKey));
		context.put("components", getComponents(projectKey));

		// The charset has to be set before getWriter is called, or the writer would not encode the
		// page as UTF-8.
		resp.setContentType("text/html;charset=utf-8");
		renderer.render("templates/project-admin.vm", context, resp.getWriter());
	}

	private void redirectToPrevious(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
		// The Referer header returns the user to the page they came from; without it the redirect
		// goes to the context root, e.g. "/jira" becomes "/jira/".
		final String referer = req.getHeader("referer");
		resp.sendRedirect(referer != null ? referer : req.getContextPath() + "/");
	}

	private boolean userIsProjectAdmin(final String projectKey) {
		if (projectKey == null) {
			return false;
		}
		final ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		final Project project =
				ComponentAccessor.getProjectManager().getProjectObjByKey(projectKey);
		final PermissionManager permissionManager = ComponentAccessor.getComponent(PermissionManager.class);
		// The check needs the ADMINISTER_PROJECTS permission on the project that the key resolves
		// to, for the user who is logged in.
		return permissionManager.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, project, user);
	}

	@SuppressWarnings({"unchecked"})
	private Map<String, String> getCustomFields(final String projectKey) {
		// The TreeMap orders entries by field id string, so for example "customfield_10000" is
		// listed before "priority".
		final Map<String, String> valuesResult = new TreeMap<>();
		if (projectKey != null) {
			final Project project =
					ComponentAccessor.getProjectManager().getProjectObjByKey(projectKey);

			// Nothing ever adds to this list, so the custom field lookup below is made with an
			// empty issue type list.
			final List<String> issuetypeIds = new ArrayList<>();

			Set<NavigableField> fields = null;
			try {
				final FieldManager fieldManager = ComponentAccessor.getFieldManager();
				fields = fieldManager.getAllAvailableNavigableFields();
				if (fields != null) {
					for (final NavigableField navigableField : fields) {
						final String nameKey = navigableField.getNameKey();
						// Only five system fields are offered, chosen by their i18n name key but
						// stored under their field id with the display name.
						if ("issue.field.resolution".equals(nameKey) || "issue.field.creator".equals(nameKey)
						|| "issue.field.reporter".equals(nameKey) || "issue.field.priority".equals(nameKey)
						|| "issue.field.environment".equals(nameKey)) {
							valuesResult.put(navigableField.getId(), navigableField.getName());
						}
					}
				}
			} catch (final FieldException e) {
				log.warn("Error while reading navigable fields: " + e.getLocalizedMessage(), e);
			}

			final List<CustomField> customFields = ComponentAccessor.getCustomFieldManager().getCustomFieldObjects(
					project.getId(), issuetypeIds);
			// Custom fields go into the same map as the system fields, so the template receives a
			// single list of both kinds in id order.
			for (final CustomField cf : customFields) {
				valuesResult.put(cf.getId(), cf.getName());
			}
		}

		return valuesResult;
	}

	@SuppressWarnings({"unchecked"})
	private Map<Long, String> getComponents(final String projectKey) {
		// The TreeMap orders components by ascending numeric id, whatever order the component
		// manager returns them in.
		final Map<Long, String> valuesResult = new TreeMap<>();
		final ProjectComponentManager projectComponentManager = ComponentAccessor.getProjectComponentManager();

		if (projectKey != null) {
			final Collection<ProjectComponent> components =
					projectComponentManager.findAllForProject(ComponentAccessor.getProjectManager().getProjectObjByKey(
							projectKey).getId());
			for (final ProjectComponent component : components) {
				log.debug("component: " + component.getName());
				valuesResult.put(component.getId(), component.getName());
			}
		}

		return valuesResult;
	}
}
