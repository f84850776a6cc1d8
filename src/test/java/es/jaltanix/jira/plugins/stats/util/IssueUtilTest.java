/*
 * Tests the static helpers in IssueUtil that total worklogs and issue times and read field values.
 * getTimespentFromWorklogs takes worklogs, a time window, the user manager and an optional field
 * id, and returns maps of seconds per user, per version and per field value. getTotalIssueTime
 * sums estimates and remaining work, for one version or over all issues, and getFieldValue returns
 * the shown value for a field id. Each test starts from a fresh StandInJira with one user, one
 * project and one Task issue.
 */
package es.jaltanix.jira.plugins.stats.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import standin.StandInJira;

public class IssueUtilTest {

    private StandInJira jira;
    private ApplicationUser ann;
    private Project project;
    private Issue issue;

    @Before
    public void setUp() {
        jira = new StandInJira().install();
        ann = jira.addUser("ann", "Ann Analyst");
        project = jira.addProject("TTS", "Time tracking", ann);
        issue = jira.addIssue(project, jira.addIssueType("Task"));
    }

    @Test
    public void worklogsCountOnlyStrictlyInsideTheWindowAndUnknownAuthorsAsADash() {
        // Times are milliseconds since the epoch, so the window runs from 1,000,000 to 2,000,000.
        final Date from = new Date(1000000L);
        final Date until = new Date(2000000L);
        // The worklogs dated exactly at from and at until are both left out, while the ones 1 ms
        // inside count: 240 s for ann and 480 s for the unknown author.
        jira.addWorklog(issue, ann.getKey(), 60, from);
        jira.addWorklog(issue, ann.getKey(), 120, until);
        jira.addWorklog(issue, ann.getKey(), 240, new Date(from.getTime() + 1));
        jira.addWorklog(issue, "JIRAUSER99999", 480, new Date(until.getTime() - 1));

        final Map<String, Object> timespent = IssueUtil.getTimespentFromWorklogs(
                jira.worklogs.toArray(new Worklog[0]), from, until, jira.userManager, null);

        final Map<String, Long> users = new HashMap<>();
        // Raw seconds come back, keyed ann for the known author and a dash for an author with no
        // matching user.
        users.put("ann", 240L);
        users.put("-", 480L);
        assertEquals(users, timespent.get("users"));
        // The issue has no fix version, so both counted worklogs land under the dash: 240 + 480 =
        // 720.
        assertEquals(Collections.singletonMap("-", 720L), timespent.get("versions"));
        assertTrue(((Map<?, ?>) timespent.get("additionalField")).isEmpty());
    }

    @Test
    public void anIssueCountsTowardEachOfItsVersionsAndOnlyOpenIssuesKeepRemaining() {
        final Version first = jira.addVersion(project, "1.0", null, null, false, false);
        final Version second = jira.addVersion(project, "2.0", null, null, false, false);
        // issue is in both versions with 7200 s estimated and 3600 s remaining; the resolved issue
        // is in first only, with 1800 s and 900 s.
        issue.setFixVersions(first, second);
        issue.setOriginalEstimate(7200L);
        issue.setEstimate(3600L);
        final Issue resolved = jira.addIssue(project, issue.getIssueType());
        resolved.setFixVersions(first);
        resolved.setOriginalEstimate(1800L);
        resolved.setEstimate(900L);
        resolved.setResolution(new Resolution("Done"), new Date());
        jira.addWorklog(issue, ann.getKey(), 600, new Date());
        final Issue[] issues = {issue, resolved};

        // For first, estimates are 7200 + 1800 = 9000, and remaining is 3600 only, because the
        // resolved issue's 900 is dropped.
        assertArrayEquals(new Long[] {9000L, 3600L}, IssueUtil.getTotalIssueTime(issues, first));
        // Only the open issue is in second.
        assertArrayEquals(new Long[] {7200L, 3600L}, IssueUtil.getTotalIssueTime(issues, second));
        // Every issue has a version, so a null version matches none and both sums are 0.
        assertArrayEquals(new Long[] {0L, 0L}, IssueUtil.getTotalIssueTime(issues, (Version) null));
        // Over all issues there are three sums: estimated 9000, worked 600 and remaining 3600.
        assertArrayEquals(new Long[] {9000L, 600L, 3600L}, IssueUtil.getTotalIssueTime(issues));
        final Map<String, Long> versions = new HashMap<>();
        versions.put(first.getId().toString(), 600L);
        // The single 600-second worklog is credited in full to each fix version of its issue, so
        // the version totals add up to more than the work logged.
        versions.put(second.getId().toString(), 600L);
        // The window runs from the epoch to a minute ahead, so it takes in the worklog dated now.
        assertEquals(versions, IssueUtil.getTimespentFromWorklogs(jira.worklogs.toArray(new Worklog[0]), new Date(0),
                new Date(System.currentTimeMillis() + 60000), jira.userManager, null).get("versions"));
    }

    @Test
    public void fieldValuesAreReadByKindAndFallBackToADash() {
        final CustomField customer = jira.addCustomField("Customer");
        issue.setPriority(new Priority("High"));
        issue.setReporter(ann);
        issue.setCustomFieldValue(customer, "ACME");

        // Priority yields its name, reporter the user's display name, and a custom field id the
        // stored value.
        assertEquals("High", IssueUtil.getFieldValue("priority", issue));
        assertEquals("Ann Analyst", IssueUtil.getFieldValue("reporter", issue));
        assertEquals("ACME", IssueUtil.getFieldValue(customer.getId(), issue));
        // An unset creator, an unset environment, the summary id and a cleared custom field all
        // come back as a dash.
        assertEquals("-", IssueUtil.getFieldValue("creator", issue));
        assertEquals("-", IssueUtil.getFieldValue("environment", issue));
        assertEquals("-", IssueUtil.getFieldValue("summary", issue));
        issue.setCustomFieldValue(customer, null);
        assertEquals("-", IssueUtil.getFieldValue(customer.getId(), issue));
    }
}
