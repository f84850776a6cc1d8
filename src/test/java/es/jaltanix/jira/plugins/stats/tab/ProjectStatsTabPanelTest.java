/*
 * Checks the project tab report, which breaks a project's logged time, estimates and remaining
 * work down by user, version, component, issue type and a configurable extra field, and also
 * covers its Velocity view and licence check. setUp builds the panel on the StandInJira services
 * and on one PluginSettingsFactory, which the tests fill with contract hours and the extra field
 * directly. seedAndReport builds a fixed project whose numbers the main test and the view test
 * assert; issue creates issues with estimates given in hours. Smaller tests isolate the no-version
 * row, rows without work, the version sums in VersionUtil and the unlicensed tab, and the helpers
 * at the end pull values and rows out of the nested report maps.
 */
package es.jaltanix.jira.plugins.stats.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import es.jaltanix.jira.plugins.stats.admin.ComponentConfigurationRepresentation;
import es.jaltanix.jira.plugins.stats.admin.ConfigurationRepresentation;
import es.jaltanix.jira.plugins.stats.util.VersionUtil;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import standin.StandInJira;

public class ProjectStatsTabPanelTest {

    /**
     * Seconds per hour: estimates and worklogs are given in seconds, while the report shows whole
     * hours.
     */
    private static final long HOUR = 3600;

    /**
     * 24 * HOUR is a long, so the millisecond product cannot overflow an int.
     */
    private final Date yesterday = new Date(System.currentTimeMillis() - 24 * HOUR * 1000);
    /**
     * The panel gets this same instance, so settings put here are the ones the report reads.
     */
    private final PluginSettingsFactory settings = new PluginSettingsFactory();
    private StandInJira jira;
    private ProjectStatsTabPanel panel;
    private Project project;

    @Before
    public void setUp() {
        jira = new StandInJira().install();
        panel = new ProjectStatsTabPanel(jira.searchService, jira.worklogManager, jira.userManager, settings,
                new PluginLicenseManager(), jira.issueTypeManager);
    }

    /**
     * Lead, Ann and Ben; version 1.0 released and 0.9 archived; components API (40 contracted hours)
     * and Docs (no worklogs); Task and Bug; the extra field Customer and 100 contracted hours.
     */
    private Map<String, Object> seedAndReport() throws Exception {
        final ApplicationUser lead = jira.addUser("lead", "Lea Lead");
        final ApplicationUser ann = jira.addUser("ann", "Ann Analyst");
        final ApplicationUser ben = jira.addUser("ben", "Ben Builder");
        project = jira.addProject("TTS", "Time tracking", lead);
        jira.authenticationContext.setLoggedInUser(lead);
        final Version released = jira.addVersion(project, "1.0", null, yesterday, true, false);
        final Version archived = jira.addVersion(project, "0.9", null, null, false, true);
        final ProjectComponent api = jira.addComponent(project, "API");
        final ProjectComponent docs = jira.addComponent(project, "Docs");
        final IssueType task = jira.addIssueType("Task");
        final IssueType bug = jira.addIssueType("Bug");
        final CustomField customer = jira.addCustomField("Customer");
        final String projectKey = project.getId().toString();
        // Project settings are stored under the project id, with property names built from the
        // ConfigurationRepresentation class name; component settings use the project id, a dash
        // and the component id.
        settings.createSettingsForKey(projectKey).put(ConfigurationRepresentation.class.getName() + ".hours", "100");
        settings.createSettingsForKey(projectKey).put(ConfigurationRepresentation.class.getName() + ".field", customer.getId());
        settings.createSettingsForKey(projectKey + "-" + api.getId())
                .put(ComponentConfigurationRepresentation.class.getName() + ".hours", "40");

        // In hours: first (Task, ann) is 10 estimated and 2 remaining in 1.0 and API; second (Bug,
        // ben) is 6 and 4 in 0.9 and API; third (Task, ann) is 4 and 3 with no version, component
        // or Customer value; fourth (Bug, lead) is 2 and 2 in 1.0 and Docs.
        final Issue first = issue(task, ann, 10, 2, released, api, customer, "ACME");
        // Resolving the first issue takes its 2 remaining hours out of every remaining total
        // asserted below.
        first.setResolution(new Resolution("Done"), yesterday);
        final Issue second = issue(bug, ben, 6, 4, archived, api, customer, "ACME");
        final Issue third = issue(task, ann, 4, 3, null, null, customer, null);
        issue(bug, lead, 2, 2, released, docs, customer, "Globex");
        // Work in hours: first has 6 by ann and 2 by ben, second has 5 by ben and 1 by an unknown
        // author, third has 2 by ann and 2 by lead, and fourth has none, 18 in all.
        jira.addWorklog(first, ann.getKey(), 6 * HOUR, yesterday);
        jira.addWorklog(first, ben.getKey(), 2 * HOUR, yesterday);
        jira.addWorklog(second, ben.getKey(), 5 * HOUR, yesterday);
        jira.addWorklog(second, "JIRAUSER99999", HOUR, yesterday);
        jira.addWorklog(third, ann.getKey(), 2 * HOUR, yesterday);
        jira.addWorklog(third, lead.getKey(), 2 * HOUR, yesterday);

        return panel.generateReportObjects(project);
    }

    /**
     * Hours are multiplied into seconds; a null version or component becomes an empty array so the
     * issue has none, and the field value may be null.
     */
    private Issue issue(final IssueType type, final ApplicationUser assignee, final long estimated, final long remaining,
            final Version version, final ProjectComponent component, final CustomField field, final String value) {
        final Issue issue = jira.addIssue(project, type);
        issue.setAssignee(assignee);
        issue.setOriginalEstimate(estimated * HOUR);
        issue.setEstimate(remaining * HOUR);
        issue.setFixVersions(version == null ? new Version[0] : new Version[] {version});
        issue.setComponents(component == null ? new ProjectComponent[0] : new ProjectComponent[] {component});
        issue.setCustomFieldValue(field, value);
        return issue;
    }

    @Test
    public void reportsTheProjectPerUserVersionComponentIssueTypeAndExtraField() throws Exception {
        final Map<String, Object> report = seedAndReport();

        assertEquals(4, report.get("totalissues"));
        // Estimated is 10 + 6 + 4 + 2 = 22, worked is 18, and remaining is 4 + 3 + 2 = 9 without
        // the resolved issue; full estimate is 18 + 9 = 27, current deviation 22 - 18 = 4,
        // expected deviation 22 - 27 = -5 and contracted deviation 100 - 18 = 82.
        assertEquals(Arrays.asList("22", "18", "9", "27", "4", "-5", "100", "82"), values(report, "hoursEstimated",
                "hoursWorked", "hoursRemaining", "hoursFullEstimated", "hoursCurrentDeviation", "hoursExpectedDeviation",
                "contractHours", "hoursContractedDeviation"));

        // As the rows below show, expected is timespent plus remaining and estimatedDeviation is
        // estimated minus timespent.
        final String[] columns = {"timespent", "estimated", "remaining", "percent", "expected", "estimatedDeviation"};
        final List<Map<String, Object>> users = list(report, "users");
        assertEquals(Arrays.asList("Ann Analyst", "Ben Builder", "Lea Lead"), displayNames(users));
        // ann worked 6 + 2 = 8 against assigned estimates of 10 + 4 = 14, with 3 remaining from
        // the open third issue only; 8 / 18 rounds to 44%, expected is 8 + 3 = 11 and the
        // deviation is 14 - 8 = 6.
        assertEquals(Arrays.asList("8", "14", "3", "44%", "11", "6"), values(users.get(0), columns));
        // ben worked 5 + 2 = 7 against 6 estimated, so the deviation is -1, and 7 / 18 rounds to
        // 39%.
        assertEquals(Arrays.asList("7", "6", "4", "39%", "11", "-1"), values(users.get(1), columns));
        assertEquals(Arrays.asList("2", "2", "2", "11%", "4", "0"), values(users.get(2), columns));
        // The unknown author is assigned no issues, so both estimates are 0, and 1 / 18 rounds to
        // 6%.
        assertEquals(Arrays.asList("1", "0", "0", "6%"), values(map(report, "unknownUser"), "timespent", "estimated",
                "remaining", "percent"));

        final List<Map<String, Object>> versions = list(report, "versions");
        assertEquals(2, versions.size());
        // Version 1.0 holds the first and fourth issues: 8 worked, 10 + 2 = 12 estimated, 2
        // remaining from the open fourth issue, expected 10 and deviation 4.
        assertEquals(Arrays.asList("8", "12", "2", "44%", "10", "4"), values(row(versions, "name", "1.0"), columns));
        // The archived version 0.9 still gets a row with the second issue's 5 + 1 = 6 hours, and 6
        // / 18 is 33%.
        assertEquals(Arrays.asList("6", "6", "4", "33%", "10", "0"), values(row(versions, "name", "0.9"), columns));
        // Only the third issue has no version; its row is named None and holds 4 of the 18 hours,
        // 22%.
        assertEquals(Arrays.asList("None", "4", "4", "3", "22%"), values(map(report, "unknownVersion"), "name",
                "timespent", "estimated", "remaining", "percent"));
        // Sums come back as strings and counts as integers; there is no unreleased version, so
        // that total is 0, and allVersionsNumber counts the released and the archived version.
        assertEquals(Arrays.asList("8", "0", "6", "4", 1, 0, 1, 2), values(report, "totalReleasedTimespent",
                "totalUnreleasedTimespent", "totalArchivedTimespent", "totalNoVersionTimespent", "releasedVersionsNumber",
                "unreleasedVersionsNumber", "archivedVersionsNumber", "allVersionsNumber"));

        final List<Map<String, Object>> components = list(report, "components");
        assertEquals(2, components.size());
        // API holds the first and second issues: 8 + 6 = 14 worked, 10 + 6 = 16 estimated, 4
        // remaining from the open second issue, 14 / 18 rounding to 78%, and 40 contracted from
        // the component setting.
        assertEquals(Arrays.asList("40", "14", "16", "4", "78%"), values(row(components, "name", "API"), "contracted",
                "timespent", "estimated", "remaining", "percent"));
        // Docs has no setting and no work, so contracted and worked are 0, while its open issue
        // still adds 2 estimated and 2 remaining.
        assertEquals(Arrays.asList("0", "0", "2", "2", "0%"), values(row(components, "name", "Docs"), "contracted",
                "timespent", "estimated", "remaining", "percent"));
        assertEquals(Arrays.asList("None", "4", "4", "3"), values(map(report, "unknownComponent"), "name", "timespent",
                "estimated", "remaining"));
        // The two totals add up to the 18 hours worked.
        assertEquals(Arrays.asList("14", "4"), values(report, "totalComponentsTimespent", "totalNoComponentTimespent"));

        final List<Map<String, Object>> issueTypes = list(report, "issueTypes");
        // Task holds the first and third issues: 8 + 4 = 12 worked, 10 + 4 = 14 estimated and 3
        // remaining; the chart value is the same 12 as a Long rather than a string.
        assertEquals(Arrays.asList("12", "14", "3", "67%", 12L), values(row(issueTypes, "name", "Task"), "timespent",
                "estimated", "remaining", "percent", "timespent-chart"));
        // Bug has 6 worked, 6 + 2 = 8 estimated and 4 + 2 = 6 remaining, and 6 / 18 is 33%.
        assertEquals(Arrays.asList("6", "8", "6", "33%"), values(row(issueTypes, "name", "Bug"), "timespent", "estimated",
                "remaining", "percent"));
        assertEquals("18", report.get("totalIssueTypesTimespent"));

        assertEquals("Customer", report.get("additionalFieldName"));
        final List<Map<String, Object>> customers = list(report, "additionalFields");
        // There is one row per distinct value, and the third issue's null value shows as a dash.
        assertEquals(3, customers.size());
        assertEquals(Arrays.asList("14", "16", "4", "78%"), values(row(customers, "value", "ACME"), "timespent",
                "estimated", "remaining", "percent"));
        assertEquals(Arrays.asList("4", "4", "3"), values(row(customers, "value", "-"), "timespent", "estimated",
                "remaining"));
        // A value with no logged work still gets a row with its estimate and remaining.
        assertEquals(Arrays.asList("0", "2", "2"), values(row(customers, "value", "Globex"), "timespent", "estimated",
                "remaining"));
    }

    @Test
    public void withNoWorkLoggedOutsideVersionsTheNoVersionRowStillHoldsTheirEstimates() throws Exception {
        final ApplicationUser lead = jira.addUser("lead", "Lea Lead");
        project = jira.addProject("TTS", "Time tracking", lead);
        jira.authenticationContext.setLoggedInUser(lead);
        final IssueType task = jira.addIssueType("Task");
        final CustomField customer = jira.addCustomField("Customer");
        // One unreleased version holds an issue estimated at 3 hours with 2 remaining and one hour
        // worked; a second issue has no version, is estimated at 5 with 4 remaining, and has no
        // work.
        final Version version = jira.addVersion(project, "1.0", null, null, false, false);
        jira.addWorklog(issue(task, lead, 3, 2, version, null, customer, null), lead.getKey(), HOUR, yesterday);
        issue(task, lead, 5, 4, null, null, customer, null);

        final Map<String, Object> report = panel.generateReportObjects(project);

        assertEquals(1, list(report, "versions").size());
        // The versionless row still appears with its 5 estimated and 4 remaining, though no work
        // was logged against it, and its share is 0%.
        assertEquals(Arrays.asList("None", "0", "5", "4", "0%"), values(map(report, "unknownVersion"), "name",
                "timespent", "estimated", "remaining", "percent"));
        // The one worked hour counts as unreleased because the version is neither released nor
        // archived.
        assertEquals(Arrays.asList("1", "0"), values(report, "totalUnreleasedTimespent", "totalNoVersionTimespent"));
    }

    @Test
    public void rowsWithoutWorkExpectTheirRemainingAndDeviateByTheirEstimate() throws Exception {
        final ApplicationUser lead = jira.addUser("lead", "Lea Lead");
        project = jira.addProject("TTS", "Time tracking", lead);
        jira.authenticationContext.setLoggedInUser(lead);
        final CustomField customer = jira.addCustomField("Customer");
        settings.createSettingsForKey(project.getId().toString())
                .put(ConfigurationRepresentation.class.getName() + ".field", customer.getId());
        // Neither issue has an assignee or worklogs: the Task has 5 estimated and 3 remaining in
        // 1.0, API and the first Customer value; the Bug has 4 and 1 and nothing else set.
        issue(jira.addIssueType("Task"), null, 5, 3, jira.addVersion(project, "1.0", null, null, false, false),
                jira.addComponent(project, "API"), customer, "ACME");
        issue(jira.addIssueType("Bug"), null, 4, 1, null, null, customer, null);

        final Map<String, Object> report = panel.generateReportObjects(project);

        final String[] columns = {"expected", "estimatedDeviation"};
        // Both issues fall under unknownUser, so expected is 0 + 3 + 1 = 4 and the deviation is 5
        // + 4 - 0 = 9.
        assertEquals(Arrays.asList("4", "9"), values(map(report, "unknownUser"), columns));
        // Each named row below holds only the Task, so expected is its 3 remaining hours and the
        // deviation its 5 estimated hours.
        assertEquals(Arrays.asList("3", "5"), values(row(list(report, "versions"), "name", "1.0"), columns));
        // The Bug alone has no version, so expected is 1 and the deviation 4.
        assertEquals(Arrays.asList("1", "4"), values(map(report, "unknownVersion"), columns));
        assertEquals(Arrays.asList("3", "5"), values(row(list(report, "components"), "name", "API"), columns));
        assertEquals(Arrays.asList("3", "5"), values(row(list(report, "issueTypes"), "name", "Task"), columns));
        assertEquals(Arrays.asList("3", "5"), values(row(list(report, "additionalFields"), "value", "ACME"), columns));
    }

    @Test
    public void versionSumsLeaveOutTheNoVersionRow() {
        jira.authenticationContext.setLoggedInUser(jira.addUser("lead", "Lea Lead"));
        project = jira.addProject("TTS", "Time tracking", jira.authenticationContext.getLoggedInUser());
        // Keys are version ids as strings, with a dash for work outside any version; values are in
        // seconds.
        final Map<String, Long> timespent = new HashMap<>();
        timespent.put("-", 2 * HOUR);
        timespent.put(jira.addVersion(project, "1.0", null, null, false, false).getId().toString(), 3 * HOUR);

        // With no issues passed, only the timespent map feeds the rows; 5 * HOUR is passed as the
        // total.
        final List<Map<String, Object>> versions = VersionUtil.generateVersionObjects(timespent, new Issue[0], 5 * HOUR, project);

        // Released is 0, unreleased 3 and archived 0: the dash entry's 2 hours fall into none of
        // the sums, which come back as Long hours.
        assertEquals(Arrays.asList(0L, 3L, 0L), Arrays.asList(VersionUtil.getTotalTimespentForVersions(versions, true),
                VersionUtil.getTotalTimespentForVersions(versions, false), VersionUtil.getTotalTimespentForArchivedVersions(versions)));
    }

    @Test
    public void theViewRendersTheReport() throws Exception {
        final Map<String, Object> context = new HashMap<>();
        context.put("licensed", true);
        context.put("licenseHasError", false);
        context.put("project", seedAndReport());
        context.put("errorMessage", "");

        final String html = render(context);

        // ann's row renders her estimate before her worked hours; the no-version row leaves two
        // cells blank before its 4 and 4; value 12 matches the Task chart value; version names
        // carry their state.
        for (final String expected : new String[] {"<h2>", "Time tracking</h2>", "<td>Ann Analyst</td><td>14</td><td>8</td>",
            "<td>Unknown user</td><td>0</td><td>1</td>", "<td>1.0 (released)</td>", "<td>0.9 (archived)</td>",
            "<td>No version</td><td></td><td></td><td>4</td><td>4</td>", "<td>API</td><td>40</td>",
            "<td>No component</td>", "value=\"12\"", "<h3>Customer</h3>", "<td>ACME</td><td>16</td><td>14</td>"}) {
            assertTrue(expected + " in " + html, html.contains(expected));
        }
        // A dollar sign left in the output would be a template reference that did not resolve.
        assertFalse(html, html.contains("$"));
    }

    @Test
    public void withoutALicenceTheTabBuildsNoReport() throws Exception {
        project = jira.addProject("TTS", "Time tracking", jira.addUser("lead", "Lea Lead"));

        // No licence and no settings are set up, and the params come from a BrowseContext for the
        // project.
        final Map<String, Object> params = panel.createVelocityParams(new BrowseContext(project));

        assertEquals(false, params.get("licensed"));
        assertEquals(false, params.get("licenseIsValid"));
        assertFalse(params.containsKey("project"));
        // The licence entry is null, and the rendered view then shows its no-licence text.
        assertNull(params.get("pluginLicense"));
        assertTrue(render(params).contains("has no licence"));
    }

    private static String render(final Map<String, Object> context) throws Exception {
        final StringWriter html = new StringWriter();
        new TemplateRenderer().render("templates/project-tab.vm", context, html);
        return html.toString();
    }

    /**
     * Returns the values in the order of keys, with null for a missing key, so one list comparison
     * catches both wrong and absent values.
     */
    private static List<Object> values(final Map<String, Object> map, final String... keys) {
        final List<Object> values = new ArrayList<>();
        for (final String key : keys) {
            values.add(map.get(key));
        }
        return values;
    }

    /**
     * Reads the display name of the user stored under object in each row, keeping the report's
     * order.
     */
    private static List<String> displayNames(final List<Map<String, Object>> users) {
        final List<String> names = new ArrayList<>();
        for (final Map<String, Object> user : users) {
            names.add(((ApplicationUser) user.get("object")).getDisplayName());
        }
        return names;
    }

    /**
     * Returns the first row whose key equals value; when there is none it throws with all rows
     * listed, so a test cannot go on with a missing row.
     */
    private static Map<String, Object> row(final List<Map<String, Object>> rows, final String key, final String value) {
        for (final Map<String, Object> row : rows) {
            if (value.equals(row.get(key))) {
                return row;
            }
        }
        throw new AssertionError("no row with " + key + " " + value + " in " + rows);
    }

    /**
     * The nested maps and lists come out of the report typed as Object, so these casts are
     * unchecked.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(final Map<String, Object> report, final String key) {
        return (Map<String, Object>) report.get(key);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(final Map<String, Object> report, final String key) {
        return (List<Map<String, Object>>) report.get(key);
    }
}
