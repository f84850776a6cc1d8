// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package standin;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.JiraDurationUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the JIRA platform: an in-memory JIRA. It holds the data that the host seeds (users,
 * projects, versions, components, issue types, custom fields, issues and worklogs) and the
 * services that answer from it.
 */
public final class StandInJira {

    public final List<ApplicationUser> users = new ArrayList<>();
    public final List<Project> projects = new ArrayList<>();
    public final List<Version> versions = new ArrayList<>();
    public final List<ProjectComponent> components = new ArrayList<>();
    public final List<IssueType> issueTypes = new ArrayList<>();
    public final List<CustomField> customFields = new ArrayList<>();
    public final List<Issue> issues = new ArrayList<>();
    public final List<Worklog> worklogs = new ArrayList<>();

    public final JiraAuthenticationContext authenticationContext = new JiraAuthenticationContext();
    public final UserManager userManager = new UserManager(this);
    public final ProjectManager projectManager = new ProjectManager(this);
    public final VersionManager versionManager = new VersionManager(this);
    public final ProjectComponentManager projectComponentManager = new ProjectComponentManager(this);
    public final IssueTypeManager issueTypeManager = new IssueTypeManager(this);
    public final IssueTypeSchemeManager issueTypeSchemeManager = new IssueTypeSchemeManager(this);
    public final CustomFieldManager customFieldManager = new CustomFieldManager(this);
    public final FieldManager fieldManager = new FieldManager(this);
    public final WorklogManager worklogManager = new WorklogManager(this);
    public final SearchService searchService = new SearchService(this);
    public final PermissionManager permissionManager = new PermissionManager();

    /**
     * One counter numbers every kind of entity, unlike JIRA, which keeps a sequence for each kind.
     * So the demo's admin, bob and carol get keys JIRAUSER10000 to JIRAUSER10002, and the project
     * seeded next gets id 10003.
     */
    private long nextId = 10000;

    /** Puts this JIRA's services behind ComponentAccessor. */
    public StandInJira install() {
        ComponentAccessor.install(authenticationContext, userManager, projectManager, versionManager,
                projectComponentManager, issueTypeManager, issueTypeSchemeManager, customFieldManager, fieldManager,
                worklogManager, searchService, permissionManager, new AvatarService(), new JiraDurationUtils());
        return this;
    }

    /** A user whose key, such as JIRAUSER10000, differs from its name. */
    public ApplicationUser addUser(final String name, final String displayName) {
        return add(users, new ApplicationUser("JIRAUSER" + nextId++, name, displayName));
    }

    public Project addProject(final String key, final String name, final ApplicationUser lead) {
        return add(projects, new Project(nextId++, key, name, lead));
    }

    public Version addVersion(final Project project, final String name, final Date startDate, final Date releaseDate,
            final boolean released, final boolean archived) {
        return add(versions, new Version(nextId++, project.getId(), name, startDate, releaseDate, released, archived));
    }

    public ProjectComponent addComponent(final Project project, final String name) {
        return add(components, new ProjectComponent(nextId++, project.getId(), name));
    }

    public IssueType addIssueType(final String name) {
        return add(issueTypes, new IssueType(String.valueOf(nextId++), name));
    }

    public CustomField addCustomField(final String name) {
        return add(customFields, new CustomField("customfield_" + nextId++, name));
    }

    /** A new issue of the project, keyed KEY-n. */
    public Issue addIssue(final Project project, final IssueType issueType) {
        // The number is one more than the project's issues already in the list, so the demo's
        // fourth issue is DEMO-4. JIRA takes it from a counter kept on the project instead.
        final long number = issues.stream().filter(issue -> issue.getProjectObject() == project).count() + 1;
        return add(issues, new Issue(project.getKey() + "-" + number, project, issueType));
    }

    /** Logs work on the issue, which adds it to the issue's time spent. */
    public Worklog addWorklog(final Issue issue, final String authorKey, final long seconds, final Date updated) {
        final Long spent = issue.getTimeSpent();
        issue.setTimeSpent(spent == null ? seconds : spent + seconds);
        return add(worklogs, new Worklog(nextId++, issue, authorKey, seconds, updated));
    }

    private static <T> T add(final List<T> list, final T item) {
        list.add(item);
        return item;
    }
}
