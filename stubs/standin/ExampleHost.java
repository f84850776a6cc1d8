// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package standin;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import es.jaltanix.jira.plugins.stats.admin.ProjectConfigServlet;
import es.jaltanix.jira.plugins.stats.admin.TimeTrackingResource;
import es.jaltanix.jira.plugins.stats.tab.IssuePanel;
import es.jaltanix.jira.plugins.stats.tab.ProjectStatsTabPanel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * Stand-in for the JIRA platform: the example host. It seeds a small demo JIRA, creates the
 * plugin's classes with the stand-in services as JIRA injects them, logs in the project's lead and
 * serves the plugin on localhost. The port is the argument, 2990 when none is given.
 */
public final class ExampleHost {

    private static final long HOUR = 3600;

    private ExampleHost() {
    }

    public static void main(final String[] args) throws Exception {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 2990;
        final StandInJira jira = new StandInJira().install();
        final ApplicationUser lead = seed(jira);
        // The host logs in this one user for every request it serves, whereas JIRA's
        // authentication context holds the user of each request.
        jira.authenticationContext.setLoggedInUser(lead);

        final PluginSettingsFactory pluginSettingsFactory = new PluginSettingsFactory();
        final PluginLicenseManager licenseManager = new PluginLicenseManager();
        final TemplateRenderer renderer = new TemplateRenderer();
        final ProjectStatsTabPanel tab = new ProjectStatsTabPanel(jira.searchService, jira.worklogManager,
                jira.userManager, pluginSettingsFactory, licenseManager, jira.issueTypeManager);
        final IssuePanel issuePanel = new IssuePanel(licenseManager, pluginSettingsFactory);

        final ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new ProjectConfigServlet(renderer)), "/plugins/servlet/time-tracking-stats/config");
        final ResourceConfig rest = new ResourceConfig()
                .register(new TimeTrackingResource(pluginSettingsFactory, new TransactionTemplate()))
                .register(JacksonFeature.class);
        context.addServlet(new ServletHolder(new ServletContainer(rest)), "/rest/time-tracking-stats/1.0/*");
        context.addServlet(new ServletHolder(new HttpServlet() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
                final String key = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
                final Project project = jira.projectManager.getProjectObjByKey(key);
                resp.setContentType("text/html;charset=utf-8");
                if (project != null) {
                    renderer.render("templates/project-tab.vm", tab.createVelocityParams(new BrowseContext(project)),
                            resp.getWriter());
                    return;
                }
                for (final Issue issue : jira.issues) {
                    if (issue.getKey().equals(key)) {
                        final Map<String, Object> params = Collections.<String, Object>singletonMap("issue", issue);
                        renderer.render("templates/issue-panel.vm", issuePanel.getContextMap(lead, new JiraHelper(params)),
                                resp.getWriter());
                        return;
                    }
                }
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }), "/browse/*");

        final Server server = new Server(new InetSocketAddress("localhost", port));
        server.setHandler(context);
        server.start();
        System.out.println("Demo JIRA on http://localhost:" + port + "/: project DEMO, issues DEMO-1 to DEMO-4");
        server.join();
    }

    /** A project with a lead, users, versions, components, issue types, a custom field, issues and work. */
    private static ApplicationUser seed(final StandInJira jira) {
        final ApplicationUser lead = jira.addUser("admin", "Ada Admin");
        final ApplicationUser bob = jira.addUser("bob", "Bob Builder");
        final ApplicationUser carol = jira.addUser("carol", "Carol Coder");
        final Project project = jira.addProject("DEMO", "Demo project", lead);
        final Date now = new Date();
        final Version released = jira.addVersion(project, "1.0", null, now, true, false);
        final Version next = jira.addVersion(project, "2.0", now, null, false, false);
        final ProjectComponent backend = jira.addComponent(project, "Backend");
        final ProjectComponent frontend = jira.addComponent(project, "Frontend");
        final IssueType task = jira.addIssueType("Task");
        final IssueType bug = jira.addIssueType("Bug");
        final CustomField customer = jira.addCustomField("Customer");

        final Issue first = issue(jira, project, task, bob, 10, 0, released, backend);
        first.setCustomFieldValue(customer, "ACME");
        first.setResolution(new Resolution("Done"), now);
        first.setEnvironment("Production");
        final Issue second = issue(jira, project, task, carol, 16, 6, next, frontend);
        second.setCustomFieldValue(customer, "Globex");
        final Issue third = issue(jira, project, bug, bob, 4, 2, next, backend);
        third.setPriority(new Priority("High"));
        final Issue fourth = issue(jira, project, bug, lead, 2, 2, null, null);

        jira.addWorklog(first, bob.getKey(), 9 * HOUR, now);
        jira.addWorklog(first, carol.getKey(), 2 * HOUR, now);
        jira.addWorklog(second, carol.getKey(), 8 * HOUR, now);
        jira.addWorklog(third, bob.getKey(), 3 * HOUR, now);
        jira.addWorklog(fourth, "JIRAUSER99999", HOUR, now);
        return lead;
    }

    private static Issue issue(final StandInJira jira, final Project project, final IssueType type,
            final ApplicationUser assignee, final long estimatedHours, final long remainingHours, final Version version,
            final ProjectComponent component) {
        final Issue issue = jira.addIssue(project, type);
        issue.setAssignee(assignee);
        issue.setReporter(project.getProjectLead());
        issue.setCreator(project.getProjectLead());
        issue.setOriginalEstimate(estimatedHours * HOUR);
        issue.setEstimate(remainingHours * HOUR);
        if (version != null) {
            issue.setFixVersions(version);
        }
        if (component != null) {
            issue.setComponents(component);
        }
        return issue;
    }
}
