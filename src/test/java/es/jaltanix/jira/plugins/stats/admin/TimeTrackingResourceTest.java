/*
 * Exercises the REST resource that stores a project's contracted hours, its extra report field and
 * per-component contracted hours in SAL plugin settings. The resource and the project report share
 * one PluginSettingsFactory instance, so the report and the get methods read back whatever a put
 * wrote. Each test starts from a fresh StandInJira with the project lead logged in and the project
 * id as a string, which is how the resource is addressed. The tests cover defaults before any
 * write, status codes, the permission check on writes, and the values reaching the project tab
 * report.
 */
package es.jaltanix.jira.plugins.stats.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.upm.api.license.PluginLicenseManager;

import es.jaltanix.jira.plugins.stats.tab.ProjectStatsTabPanel;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.junit.Before;
import org.junit.Test;

import standin.StandInJira;

public class TimeTrackingResourceTest {

    /**
     * Kept as a field so the last test can give ProjectStatsTabPanel the same settings store the
     * resource wrote to.
     */
    private final PluginSettingsFactory settings = new PluginSettingsFactory();
    private final TimeTrackingResource resource = new TimeTrackingResource(settings, new TransactionTemplate());
    private StandInJira jira;
    private ApplicationUser lead;
    private Project project;
    private String projectId;

    @Before
    public void setUp() {
        jira = new StandInJira().install();
        lead = jira.addUser("lead", "Lea Lead");
        project = jira.addProject("TTS", "Time tracking", lead);
        projectId = project.getId().toString();
        jira.authenticationContext.setLoggedInUser(lead);
    }

    /**
     * Builds the body of a project put from the contracted hours and the field id.
     */
    private static ConfigurationRepresentation project(final int hours, final String field) {
        final ConfigurationRepresentation config = new ConfigurationRepresentation();
        config.setHours(hours);
        config.setField(field);
        return config;
    }

    /**
     * Builds the body of a component put; the component id in the body and the id in the path are
     * passed separately, and the tests keep them equal.
     */
    private static ComponentConfigurationRepresentation component(final long componentId, final int hours) {
        final ComponentConfigurationRepresentation config = new ComponentConfigurationRepresentation();
        config.setComponentId(componentId);
        config.setHours(hours);
        return config;
    }

    @Test
    public void projectSettingsAreStoredUnderTheProjectId() throws Exception {
        // Before anything is stored, the resource still answers with an entity holding 0 hours and
        // no field, not with an error.
        final ConfigurationRepresentation empty =
                (ConfigurationRepresentation) resource.getResponseForProject(projectId).getEntity();
        assertEquals(0, empty.getHours());
        assertNull(empty.getField());

        // A successful write answers 204 No Content.
        assertEquals(204, resource.put(project(100, "customfield_10000"), projectId).getStatus());

        final Response response = resource.getResponseForProject(projectId);
        assertEquals(200, response.getStatus());
        final ConfigurationRepresentation stored = (ConfigurationRepresentation) response.getEntity();
        assertEquals(100, stored.getHours());
        assertEquals("customfield_10000", stored.getField());
        // An id with nothing stored falls back to the same empty defaults, so values are kept per
        // project id.
        assertNull(((ConfigurationRepresentation) resource.getResponseForProject("99999").getEntity()).getField());
    }

    @Test
    public void componentSettingsAreStoredUnderProjectAndComponent() {
        assertEquals(204, resource.putResponseForComponent(component(10100, 40), projectId, 10100).getStatus());

        final ComponentConfigurationRepresentation stored =
                (ComponentConfigurationRepresentation) resource.getResponseForComponent(projectId, 10100).getEntity();
        assertEquals(10100, stored.getComponentId());
        assertEquals(40, stored.getHours());
        // Another component of the same project reads back 0 hours, so a value stored for one
        // component does not show up for another.
        assertEquals(0, ((ComponentConfigurationRepresentation) resource.getResponseForComponent(projectId, 10101)
                .getEntity()).getHours());
    }

    /**
     * The lead's write succeeds; once another user is logged in, both write methods answer 403.
     */
    @Test
    public void onlyTheProjectsAdminChangesItsSettings() throws Exception {
        resource.put(project(100, "priority"), projectId);
        jira.authenticationContext.setLoggedInUser(jira.addUser("ann", "Ann Analyst"));

        assertEquals(403, resource.put(project(1, null), projectId).getStatus());
        assertEquals(403, resource.putResponseForComponent(component(10100, 1), projectId, 10100).getStatus());
        // The rejected writes leave the stored 100 hours and the component's default of 0
        // untouched.
        assertEquals(100, ((ConfigurationRepresentation) resource.getResponseForProject(projectId).getEntity()).getHours());
        assertEquals(0, ((ComponentConfigurationRepresentation) resource.getResponseForComponent(projectId, 10100)
                .getEntity()).getHours());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theProjectTabShowsWhatTheResourceStored() throws Exception {
        final ProjectComponent api = jira.addComponent(project, "API");
        final CustomField customer = jira.addCustomField("Customer");
        final Issue issue = jira.addIssue(project, jira.addIssueType("Task"));
        issue.setComponents(api);
        issue.setCustomFieldValue(customer, "ACME");
        // 7200 seconds are logged a minute before now, so the work lies before the moment the
        // report is built.
        jira.addWorklog(issue, lead.getKey(), 7200, new Date(System.currentTimeMillis() - 60000));

        resource.put(project(100, customer.getId()), projectId);
        resource.putResponseForComponent(component(api.getId(), 40), projectId, api.getId());
        // Built on the resource's settings instance, the panel sees exactly what the two puts
        // wrote.
        final Map<String, Object> report = new ProjectStatsTabPanel(jira.searchService, jira.worklogManager,
                jira.userManager, settings, new PluginLicenseManager(), jira.issueTypeManager).generateReportObjects(project);

        // Report values are strings, and the contracted deviation is contract minus worked hours:
        // 100 - 2 = 98.
        assertEquals("100", report.get("contractHours"));
        assertEquals("98", report.get("hoursContractedDeviation"));
        assertEquals("40", ((List<Map<String, Object>>) report.get("components")).get(0).get("contracted"));
        assertEquals("Customer", report.get("additionalFieldName"));
        final Map<String, Object> acme = ((List<Map<String, Object>>) report.get("additionalFields")).get(0);
        assertEquals("ACME", acme.get("value"));
        // The 7200 seconds show as "2" hours against the single Customer value.
        assertEquals("2", acme.get("timespent"));
    }
}
