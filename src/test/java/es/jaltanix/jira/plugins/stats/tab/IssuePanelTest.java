/*
 * Tests the issue panel that splits an issue's logged work by author, and the panel's check on the
 * plugin licence. Each test gets a fresh StandInJira with two users and one Task issue, and a
 * panel built on a new PluginLicenseManager and an empty PluginSettingsFactory; the second test
 * shows that this licence manager reports no licence. One test checks the report map and how the
 * issue-panel Velocity template renders it. The other checks that the context map carries no
 * report when there is no licence.
 */
package es.jaltanix.jira.plugins.stats.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import standin.StandInJira;

public class IssuePanelTest {

    private StandInJira jira;
    private IssuePanel panel;
    private ApplicationUser ann;
    private ApplicationUser ben;
    private Issue issue;

    @Before
    public void setUp() {
        jira = new StandInJira().install();
        panel = new IssuePanel(new PluginLicenseManager(), new PluginSettingsFactory());
        ann = jira.addUser("ann", "Ann Analyst");
        ben = jira.addUser("ben", "Ben Builder");
        final Project project = jira.addProject("TTS", "Time tracking", ann);
        issue = jira.addIssue(project, jira.addIssueType("Task"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void reportsEachUsersTimeSpentAndShare() throws Exception {
        final Date yesterday = new Date(System.currentTimeMillis() - 86400000L);
        jira.addWorklog(issue, ann.getKey(), 3600, yesterday);
        jira.addWorklog(issue, ann.getKey(), 1800, yesterday);
        jira.addWorklog(issue, ben.getKey(), 10800, yesterday);
        // No user has this author key, so its time goes to unknownUser rather than into the users
        // list.
        jira.addWorklog(issue, "JIRAUSER99999", 1800, yesterday);

        // The totals are ann 3600 + 1800 = 5400 s, ben 10800 s and the unknown author 1800 s,
        // 18000 s in all, so the shares are 30%, 60% and 10%.
        final Map<String, Object> report = panel.generateReportObjects(issue);

        final List<Map<String, Object>> users = (List<Map<String, Object>>) report.get("users");
        // Only the two known users get rows.
        assertEquals(2, users.size());
        // ben, with the most time, comes first; 10800 s is formatted as 3h, and the avatar is
        // compared by its string form.
        assertEquals(Arrays.asList(ben, "3h", "60%", "/secure/useravatar?size=medium&ownerId=ben"), Arrays.asList(
                users.get(0).get("object"), users.get(0).get("timespent"), users.get(0).get("percent"),
                users.get(0).get("avatar").toString()));
        // 5400 s reads as 1h 30m.
        assertEquals(Arrays.asList(ann, "1h 30m", "30%"), Arrays.asList(users.get(1).get("object"),
                users.get(1).get("timespent"), users.get(1).get("percent")));
        final Map<String, Object> unknown = (Map<String, Object>) report.get("unknownUser");
        assertEquals(Arrays.asList("30m", "10%"), Arrays.asList(unknown.get("timespent"), unknown.get("percent")));

        // The context carries the keys the template reads, with the report under issue and an
        // empty error message.
        final Map<String, Object> context = new HashMap<>();
        context.put("licensed", true);
        context.put("licenseHasError", false);
        context.put("issue", report);
        context.put("errorMessage", "");
        final StringWriter html = new StringWriter();
        new TemplateRenderer().render("templates/issue-panel.vm", context, html);
        // A rendered row lists name, time and share in that order, and the unknown author renders
        // as Unknown user.
        assertTrue(html.toString(), html.toString().contains("<td>Ben Builder</td><td>3h</td><td>60%</td>"));
        assertTrue(html.toString(), html.toString().contains("<td>Unknown user</td><td>30m</td><td>10%</td>"));
    }

    @Test
    public void withoutALicenceThePanelBuildsNoReport() {
        // The issue reaches the panel through the JiraHelper context under the key issue.
        final Map<String, Object> context = panel.getContextMap(ann,
                new JiraHelper(Collections.<String, Object>singletonMap("issue", issue)));

        assertEquals(false, context.get("licensed"));
        assertEquals(false, context.get("licenseIsValid"));
        assertFalse(context.containsKey("issue"));
    }
}
