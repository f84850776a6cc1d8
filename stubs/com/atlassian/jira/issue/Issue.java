// Stand-in for the JIRA platform (stubs/): not part of the plugin. See README.md.
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the JIRA platform: an issue. Times are in seconds; the time spent is the sum of the
 * issue's worklogs, kept up to date as work is logged.
 */
public class Issue {

    private final String key;
    private final Project project;
    private final IssueType issueType;
    private ApplicationUser assignee;
    private ApplicationUser creator;
    private ApplicationUser reporter;
    private Priority priority;
    private Resolution resolution;
    private Date resolutionDate;
    private String environment;
    private Long originalEstimate;
    private Long estimate;
    private Long timeSpent;
    private Collection<Version> fixVersions = new ArrayList<>();
    private Collection<ProjectComponent> components = new ArrayList<>();
    private final Map<String, Object> customFieldValues = new HashMap<>();

    public Issue(final String key, final Project project, final IssueType issueType) {
        this.key = key;
        this.project = project;
        this.issueType = issueType;
    }

    public String getKey() {
        return key;
    }

    public Project getProjectObject() {
        return project;
    }

    public IssueType getIssueType() {
        return issueType;
    }

    public ApplicationUser getAssigneeUser() {
        return assignee;
    }

    public void setAssignee(final ApplicationUser assignee) {
        this.assignee = assignee;
    }

    public ApplicationUser getCreator() {
        return creator;
    }

    public void setCreator(final ApplicationUser creator) {
        this.creator = creator;
    }

    public ApplicationUser getReporter() {
        return reporter;
    }

    public void setReporter(final ApplicationUser reporter) {
        this.reporter = reporter;
    }

    public Priority getPriority() {
        return priority;
    }

    public void setPriority(final Priority priority) {
        this.priority = priority;
    }

    public Resolution getResolution() {
        return resolution;
    }

    public Date getResolutionDate() {
        return resolutionDate;
    }

    /** Resolves the issue: the resolution and the date it was resolved on. */
    public void setResolution(final Resolution resolution, final Date resolutionDate) {
        // One call sets both the resolution and its date in this stub, whereas JIRA's mutable
        // issue sets them with separate setResolution and setResolutionDate calls.
        this.resolution = resolution;
        this.resolutionDate = resolutionDate;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(final String environment) {
        this.environment = environment;
    }

    public Long getOriginalEstimate() {
        return originalEstimate;
    }

    public void setOriginalEstimate(final Long originalEstimate) {
        this.originalEstimate = originalEstimate;
    }

    /** The remaining estimate. */
    public Long getEstimate() {
        return estimate;
    }

    public void setEstimate(final Long estimate) {
        this.estimate = estimate;
    }

    /** Null while no work is logged, as in JIRA. */
    public Long getTimeSpent() {
        return timeSpent;
    }

    public void setTimeSpent(final Long timeSpent) {
        this.timeSpent = timeSpent;
    }

    public Collection<Version> getFixVersions() {
        return fixVersions;
    }

    public void setFixVersions(final Version... fixVersions) {
        this.fixVersions = Arrays.asList(fixVersions);
    }

    public Collection<ProjectComponent> getComponents() {
        return components;
    }

    public void setComponents(final ProjectComponent... components) {
        this.components = Arrays.asList(components);
    }

    public Object getCustomFieldValue(final CustomField field) {
        return customFieldValues.get(field.getId());
    }

    public void setCustomFieldValue(final CustomField field, final Object value) {
        customFieldValues.put(field.getId(), value);
    }
}
