package es.jaltanix.jira.plugins.stats.util;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.bean.PagerFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Issue utility class.
 * 
 * Include methods to get issues from project JQL and all data about the issues that are needed.
 */
public final class IssueUtil {

	/** The Constant SECONDS_PER_HOUR. */
	public static final int SECONDS_PER_HOUR = 3600;

	/** The Constant LOG. */
	private static final Logger LOG = Logger.getLogger(IssueUtil.class);

	/**
	 * Private constructor for constant class.
	 */
	private IssueUtil() {
	}

	/**
	 * Get all issues of a given project.
	 * 
	 * @param user
	 *            User to search issues. It is important because JIRA filter issues user can view.
	 * @param projectKey
	 *            The project key to search.
	 * @param searchService
	 *            The {@link SearchService} to search JIRA issues for the project key.
	 * @return An {@link Issue} array.
	 * @throws SearchException
	 *             the search exception
	 */
	public static Issue[] getProjectIssues(ApplicationUser user, String projectKey, SearchService searchService)
			throws SearchException {
		JqlQueryBuilder jqlQuery = JqlQueryBuilder.newBuilder();
		// The query matches every issue in the project. The unlimited pager returns all matches in
		// one page instead of a default page size, and the search returns only issues the given
		// user may view.
		com.atlassian.query.Query query = jqlQuery.where().project(projectKey).buildQuery();
		SearchResults issueList = searchService.search(user, query, PagerFilter.getUnlimitedFilter());

		// The array is sized from the reported total. toArray fills it in result order and leaves
		// any slot past the last result null, which is why the grouped totals below skip null
		// entries.
		return issueList.getResults().toArray(new Issue[issueList.getTotal()]);
	}

	/**
	 * Get total time from all issues taking that of user as assignee.
	 * 
	 * Get total of estimated (original estimate) and remaining time for all issues assigned to a user. Users are compared by name.
	 * 
	 * @param issues
	 *            Issue array with all issues.
	 * @param user
	 *            The user assigned in issues.
	 * @return Total time with estimates and remaining for user issues in array format.
	 */
	public static Long[] getTotalIssueTime(Issue[] issues, ApplicationUser user) {
		// Returns {estimated, remaining} in seconds, with original estimate at index 0 and
		// remaining at index 1. Both start at zero, so an empty array or no match yields {0, 0}.
		Long estimated = 0L;
		Long remaining = 0L;
		for (Issue issue : issues) {
			if (issue != null) {
				Long userRemaining = issue.getEstimate();
				Long userEstimated = issue.getOriginalEstimate();
				ApplicationUser assignee = issue.getAssigneeUser();
				// Unassigned issues and a null user never match. Users are compared by name, so
				// two user objects with the same name count as the same assignee.
				if (user != null && assignee != null) {
					if (assignee.getName().equals(user.getName())) {
						// The original estimate counts even for resolved issues, so estimated
						// keeps the full planned work while remaining covers only open work.
						if (userEstimated != null) {
							estimated += userEstimated.longValue();
						}
						// Remaining only if not resolved
						if (userRemaining != null && issue.getResolutionDate() == null) {
							remaining += userRemaining.longValue();
						}
					}
				}
			}
		}
		LOG.trace("Issues: " + issues.length + "      Total user estimated: " + estimated + " Total user remaining: " + remaining);
		return new Long[] { estimated, remaining };
	}

	/**
	 * Get total time from all issues of a version.
	 * 
	 * Get total of estimated ( original estimates ) and remaining time for all issues assigned to a version, or for all issues without version
	 * if the version is null.
	 * 
	 * @param issues
	 *            Issue [] All issues
	 * @param version
	 *            Version The version assigned in issues
	 * @return Total time (with estimates and remainings) for version's issues in array format
	 */
	public static Long[] getTotalIssueTime(Issue[] issues, Version version) {
		// Same two-slot {estimated, remaining} pair in seconds as the user overload.
		Long estimated = 0L;
		Long remaining = 0L;
		for (Issue issue : issues) {
			if (issue != null) {
				Long versionRemaining = issue.getEstimate();
				Long versionEstimated = issue.getOriginalEstimate();
				Collection versions = issue.getFixVersions();
				// && binds tighter than ||. A non-null version matches issues whose fix versions
				// contain it, and a null version matches only issues with no fix version at all.
				// An issue with several fix versions counts toward the total of each one.
				if (version != null && versions.contains(version) || version == null && versions.isEmpty()) {
					if (versionEstimated != null) {
						estimated += versionEstimated.longValue();
					}
					// Remaining only if not resolved
					if (versionRemaining != null && issue.getResolutionDate() == null) {
						remaining += versionRemaining.longValue();
					}
				}
			}
		}
		// Logged only for a named version, since the null case has no name to print.
		if (version != null) {
			LOG.trace("Version " + version.getName() + "    Total version estimated: " + estimated + " Total version remaining: " + remaining);
		}
		return new Long[] { estimated, remaining };
	}

	/**
	 * Gets the total time with no version.
	 * 
	 * @param issues
	 *            the issues
	 * @return the total issue time with no version
	 */
	public static Long[] getTotalIssueTimeWithNoVersion(Issue[] issues) {
		// Equivalent to the version overload with a null version: only issues with an empty fix
		// version list count. Returns {estimated, remaining} in seconds.
		Long estimated = 0L;
		Long remaining = 0L;
		for (Issue issue : issues) {
			if (issue != null) {
				Long versionRemaining = issue.getEstimate();
				Long versionEstimated = issue.getOriginalEstimate();
				if (issue.getFixVersions().isEmpty()) {
					if (versionEstimated != null) {
						estimated += versionEstimated.longValue();
					}
					// Remaining only if not resolved
					if (versionRemaining != null && issue.getResolutionDate() == null) {
						remaining += versionRemaining.longValue();
					}
				}
			}
		}
		LOG.trace("Without version - estimated: " + estimated + " - remaining: " + remaining);
		return new Long[] { estimated, remaining };
	}

	/**
	 * Get total time from all issues of a component.
	 * 
	 * Get total of estimated ( original estimates ) and remaining time for all issues assigned to a component, or for all issues without
	 * component if the component is null.
	 * 
	 * @param issues
	 *            Issue [] All issues
	 * @param component
	 *            ProjectComponent The component assigned in issues
	 * @return Total time (with estimates and remainings) for component's issues in array format
	 */
	public static Long[] getTotalIssueTime(Issue[] issues, ProjectComponent component) {
		// Same two-slot {estimated, remaining} pair in seconds.
		Long estimated = 0L;
		Long remaining = 0L;
		for (Issue issue : issues) {
			if (issue != null) {
				Long componentRemaining = issue.getEstimate();
				Long componentEstimated = issue.getOriginalEstimate();

				LOG.trace("Remaining/estimated: " + componentRemaining + "/" + componentEstimated);
				// An issue matches when one of its components has the given id. A null component
				// matches only issues without components. An issue with several components counts
				// toward each of them.
				if (isComponentInIssue(component, issue) || component == null && issue.getComponents().isEmpty()) {
					if (componentEstimated != null) {
						estimated += componentEstimated.longValue();
					}
					// Remaining only if not resolved
					if (componentRemaining != null && issue.getResolutionDate() == null) {
						remaining += componentRemaining.longValue();
					}
				}
			}
		}
		LOG.trace("Issues: " + issues.length + "      Total component estimated: " + estimated + " Total component remaining: " + remaining);
		return new Long[] { estimated, remaining };
	}

	/**
	 * Gets the total issue time.
	 * 
	 * @param issues
	 *            the issues
	 * @param issueType
	 *            the issue type
	 * @return the total issue time
	 */
	public static Long[] getTotalIssueTime(Issue[] issues, IssueType issueType) {
		// Unlike the version and component overloads, a null issue type matches nothing, so the
		// result is then {0, 0}.
		Long estimated = 0L;
		Long remaining = 0L;
		for (Issue issue : issues) {
			if (issue != null) {
				Long issueTypeRemaining = issue.getEstimate();
				Long issueTypeEstimated = issue.getOriginalEstimate();
				LOG.trace("Remaining/estimated: " + issueTypeRemaining + "/" + issueTypeEstimated);
				if (issueType != null && issueType.equals(issue.getIssueType())) {
					if (issueTypeEstimated != null) {
						estimated += issueTypeEstimated.longValue();
					}
					// Remaining only if not resolved
					if (issueTypeRemaining != null && issue.getResolutionDate() == null) {
						remaining += issueTypeRemaining.longValue();
					}
				}
			}
		}
		LOG.trace("Issues: " + issues.length + "      Total issue type estimated: " + estimated + " Total issue type remaining: " + remaining);
		return new Long[] { estimated, remaining };
	}

	/**
	 * Gets the total issue time.
	 * 
	 * @param issues
	 *            the issues
	 * @param fieldId
	 *            the field id
	 * @param fieldValue
	 *            the field value
	 * @return the total issue time
	 */
	public static Long[] getTotalIssueTime(Issue[] issues, String fieldId, String fieldValue) {
		// Issues match when the string from getFieldValue equals fieldValue exactly. Issues
		// without a value compare as "-", so passing "-" selects them, and a null fieldValue
		// matches nothing.
		Long estimated = 0L;
		Long remaining = 0L;
		for (Issue issue : issues) {
			if (issue != null) {
				Long remainingValue = issue.getEstimate();
				Long estimateValue = issue.getOriginalEstimate();
				LOG.trace("Remaining/estimated: " + remainingValue + "/" + estimateValue);
				String issueValue = getFieldValue(fieldId, issue);
				if (fieldValue != null && issueValue.equals(fieldValue)) {
					if (estimateValue != null) {
						estimated += estimateValue.longValue();
					}
					// Remaining only if not resolved
					if (remainingValue != null && issue.getResolutionDate() == null) {
						remaining += remainingValue.longValue();
					}
				}
			}
		}
		LOG.trace("Issues: " + issues.length + "      Total issue type estimated: " + estimated + " Total issue type remaining: " + remaining);
		return new Long[] { estimated, remaining };
	}

	/**
	 * Checks if is component in issue.
	 * 
	 * @param component
	 *            the component
	 * @param issue
	 *            the issue
	 * @return true, if is component in issue
	 */
	private static boolean isComponentInIssue(ProjectComponent component, Issue issue) {
		// Components are matched by id rather than by object equality. A null component never
		// matches here; the caller handles the no-component case.
		if (component != null) {
			for (ProjectComponent issueComponent : issue.getComponents()) {
				if (component.getId().equals(issueComponent.getId())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Get total timespent, estimated and remaining for all issues.
	 * 
	 * @param issues
	 *            Issue[]
	 * @return Long[] indexed by {@link TimeIndex}
	 */
	public static Long[] getTotalIssueTime(Issue[] issues) {
		// Unlike the overloads above, this returns three slots laid out by TimeIndex: estimated 0,
		// time spent 1, remaining 2, all in seconds. Entries are dereferenced without a check, so
		// the array must hold no nulls.
		Long[] totalTimeInIssues = { 0L, 0L, 0L };

		for (Issue issue : issues) {
			Long estimated = issue.getOriginalEstimate();
			if (estimated != null) {
				totalTimeInIssues[TimeIndex.ESTIMATED] += estimated.longValue();
			}
			// Time spent counts for resolved issues too; only remaining is limited to unresolved
			// ones.
			Long timespent = issue.getTimeSpent();
			if (timespent != null) {
				totalTimeInIssues[TimeIndex.TIMESPENT] += timespent.longValue();
			}
			Long remaining = issue.getEstimate();
			if (remaining != null && issue.getResolutionDate() == null) {
				totalTimeInIssues[TimeIndex.REMAINING] += remaining.longValue();
			}
		}

		LOG.trace("Issues: " + issues.length + "      Total estimated/worked/remaining: " + totalTimeInIssues[TimeIndex.ESTIMATED] + "/"
				+ totalTimeInIssues[TimeIndex.TIMESPENT] + "/" + totalTimeInIssues[TimeIndex.REMAINING]);

		return totalTimeInIssues;
	}

	/**
	 * Get opened issues from a list using {@link SearchService}.
	 * 
	 * @param user
	 *            The user to search (it is necessary to get only the issues the user is allowed to see with a filter).
	 * @param assignee
	 *            The user assigned in issues.
	 * @param issueService
	 *            The service that provide issue search.
	 * @return the number of opened issues for assignee.
	 * @throws SearchException
	 *             the search exception
	 */
	public static int getNumberOfOpenedIssues(ApplicationUser user, ApplicationUser assignee, SearchService issueService) throws SearchException {

		JqlQueryBuilder jqlQuery = JqlQueryBuilder.newBuilder();
		// Any status outside the done status category counts as open, whatever the workflow. Only
		// issues visible to user are counted.
		com.atlassian.query.Query query = jqlQuery.where().assigneeUser(assignee.getName()).and().statusCategory().notEq("done").buildQuery();
		SearchResults openIssues = issueService.search(user, query, PagerFilter.getUnlimitedFilter());

		// Only the match count is used, not the issues themselves.
		return openIssues.getTotal();
	}

	/**
	 * Get timespent per user, version, component, issue type and additional field for the worklogs passed.
	 * 
	 * @param worklogs
	 *            the worklogs list
	 * @param startDate
	 *            The date to filter worklogs to this range of time
	 * @param endDate
	 *            The date to filter worklogs to this range of time
	 * @param userManager
	 *            Needed to resolve the worklog authors
	 * @param additionalField
	 *            The additional field id to group by (or "none")
	 * @return the timespent from worklogs
	 */
	public static Map<String, Object> getTimespentFromWorklogs(Worklog[] worklogs, Date startDate, Date endDate, UserManager userManager,
			String additionalField) {
		// Builds five maps from a group key to the seconds logged. Users are keyed by name,
		// versions and components by id with "-" for none, issue types by id, and the additional
		// field by its display value.
		Map<String, Long> timespentPerUser = new HashMap<String, Long>();
		Map<String, Long> timespentPerVersion = new HashMap<String, Long>();
		Map<String, Long> timespentPerComponent = new HashMap<String, Long>();
		Map<String, Long> timespentPerIssueType = new HashMap<String, Long>();
		Map<String, Long> timespentPerAdditionalField = new HashMap<String, Long>();

		for (Worklog worklog : worklogs) {
			// First get the user
			String user = "";
			if (worklog.getAuthorKey() == null) {
				user = "anonymous";
			} else {
				ApplicationUser userObject = userManager.getUserByKey(worklog.getAuthorKey());
				if (userObject == null) {
					user = "-";
					LOG.debug("WARNING: Worklog " + worklog.getId() + " with time spent (" + worklog.getTimeSpent() + " for author key "
							+ worklog.getAuthorKey() + " but JIRA user is NULL!");
				} else {
					user = userObject.getName();
				}
			}
			LOG.trace("Worklog (" + worklog.getId() + ") data: author = " + user + " - Timespent = " + worklog.getTimeSpent());
			// Both bounds are exclusive, so a worklog updated exactly at startDate or endDate is
			// skipped. Filtering uses the last update time of the worklog.
			if (worklog.getUpdated().after(startDate) && worklog.getUpdated().before(endDate)) {
				Long accum = timespentPerUser.get(user);
				if (accum == null) {
					accum = 0L;
				}
				timespentPerUser.put(user, accum.longValue() + worklog.getTimeSpent().longValue());
				LOG.trace("Worklog for author " + user + " and issue " + worklog.getIssue().getKey() + " : " + worklog.getTimeSpent());
				Collection<Version> versions = worklog.getIssue().getFixVersions();
				// The full time spent is added to every fix version of the issue. With two fix
				// versions, a 3600 s worklog adds 3600 to each, so version totals can exceed the
				// user total.
				for (Version version : versions) {
					Long versionAccum = timespentPerVersion.get(version.getId().toString());
					if (versionAccum == null) {
						versionAccum = 0L;
					}
					timespentPerVersion.put(version.getId().toString(), versionAccum.longValue() + worklog.getTimeSpent().longValue());
					LOG.trace("Worklog for version " + version.getName() + " and issue " + worklog.getIssue().getKey() + " : "
							+ worklog.getTimeSpent());
				}
				// Worklogs without version
				if (versions.isEmpty()) {
					Long versionAccum = timespentPerVersion.get("-");
					if (versionAccum == null) {
						versionAccum = 0L;
					}
					timespentPerVersion.put("-", versionAccum.longValue() + worklog.getTimeSpent().longValue());
					LOG.trace("Worklog without version for issue " + worklog.getIssue().getKey() + " : " + worklog.getTimeSpent());
				}
				Collection<ProjectComponent> components = worklog.getIssue().getComponents();
				// Components follow the same rule as versions: full time added to each component,
				// and "-" when there are none.
				for (ProjectComponent component : components) {
					Long componentsAccum = timespentPerComponent.get(component.getId().toString());
					if (componentsAccum == null) {
						componentsAccum = 0L;
					}
					timespentPerComponent.put(component.getId().toString(), componentsAccum.longValue() + worklog.getTimeSpent().longValue());
					LOG.trace("Worklog for component " + component.getName() + " and issue " + worklog.getIssue().getKey() + " : "
							+ worklog.getTimeSpent());
				}

				// Worklogs without component
				if (components.isEmpty()) {
					Long componentsAccum = timespentPerComponent.get("-");
					if (componentsAccum == null) {
						componentsAccum = 0L;
					}
					timespentPerComponent.put("-", componentsAccum.longValue() + worklog.getTimeSpent().longValue());
					LOG.trace("Worklog without component for issue " + worklog.getIssue().getKey() + " : " + worklog.getTimeSpent());
				}

				// Each worklog adds to exactly one issue type, so the per-type sums equal the
				// per-user sums.
				IssueType issueType = worklog.getIssue().getIssueType();
				Long typeAccum = timespentPerIssueType.get(issueType.getId());
				if (typeAccum == null) {
					typeAccum = 0L;
				}
				timespentPerIssueType.put(issueType.getId(), typeAccum.longValue() + worklog.getTimeSpent().longValue());
				LOG.trace("Worklog for issue type " + issueType.getName() + " and issue " + worklog.getIssue().getKey() + " : "
						+ worklog.getTimeSpent());

				// Grouping by the extra field is skipped for null, empty or "none". Otherwise the
				// field manager must know the id, because the field name is read for logging.
				if (additionalField != null && !"none".equals(additionalField) && !"".equals(additionalField)) {
					final Field field = ComponentAccessor.getFieldManager().getField(additionalField);
					final String workLogAdditionalFieldValue = getFieldValue(additionalField, worklog.getIssue());
					// Issues without a value fall under "-", because getFieldValue never returns
					// null.
					Long additionalFieldAccumulatedTimeAmount = timespentPerAdditionalField.get(workLogAdditionalFieldValue);
					if (additionalFieldAccumulatedTimeAmount == null) {
						additionalFieldAccumulatedTimeAmount = 0L;
					}
					timespentPerAdditionalField.put(workLogAdditionalFieldValue,
							additionalFieldAccumulatedTimeAmount.longValue() + worklog.getTimeSpent().longValue());
					LOG.debug("Worklog for additional field " + field.getName() + " (" + additionalField + ") and value "
							+ workLogAdditionalFieldValue + " and issue " + worklog.getIssue().getKey() + " : " + worklog.getTimeSpent());
				}
			}
		}
		LOG.trace("Worklogs: " + worklogs.length + "      Users: " + timespentPerUser.size() + "        Versions: " + timespentPerVersion.size()
				+ "      Components: " + timespentPerComponent.size() + "       Issue Types: " + timespentPerIssueType.size());

		// The outer keys are fixed strings. The additionalField map stays empty when no additional
		// field is requested.
		Map<String, Object> worklogTimespent = new HashMap<String, Object>();
		worklogTimespent.put("users", timespentPerUser);
		worklogTimespent.put("versions", timespentPerVersion);
		worklogTimespent.put("components", timespentPerComponent);
		worklogTimespent.put("issueTypes", timespentPerIssueType);
		worklogTimespent.put("additionalField", timespentPerAdditionalField);

		return worklogTimespent;
	}

	/**
	 * Gets a field value (custom or not) from a issue.
	 * 
	 * @param fieldId
	 *            Identifier of the field (can be a customfieldId like customfield_10951)
	 * @param issue
	 *            the Issue
	 * @return the field value
	 */
	public static String getFieldValue(String fieldId, Issue issue) {
		// "-" is returned for unsupported system field ids and for fields without a value.
		String value = "-";
		// Custom field values are rendered with toString, so the text depends on the value type
		// the field stores.
		if (ComponentAccessor.getFieldManager().isCustomFieldId(fieldId)) {
			final Object o = issue.getCustomFieldValue(ComponentAccessor.getCustomFieldManager().getCustomFieldObject(fieldId));
			if (o != null) {
				value = o.toString();
			}
			LOG.debug("The field id " + fieldId + " is a custom field and value for issue " + issue.getKey() + " is " + value);
		} else {
			// Only priority, creator, environment, resolution and reporter are read among system
			// fields. Priority and resolution use the name translated for the current user's
			// locale; creator and reporter use the display name.
			if ("priority".equals(fieldId) && issue.getPriority() != null) {
				value = issue.getPriority().getNameTranslation(ComponentAccessor.getJiraAuthenticationContext().getLocale().toString());
			} else if ("creator".equals(fieldId) && issue.getCreator() != null) {
				value = issue.getCreator().getDisplayName();
			} else if ("environment".equals(fieldId)) {
				// Environment could be null
				value = issue.getEnvironment();
			} else if ("resolution".equals(fieldId) && issue.getResolution() != null) {
				value = issue.getResolution().getNameTranslation(ComponentAccessor.getJiraAuthenticationContext().getLocale().toString());
			} else if ("reporter".equals(fieldId) && issue.getReporter() != null) {
				value = issue.getReporter().getDisplayName();
			}
		}
		// A null value or the literal text "null" from toString becomes "-", so callers always get
		// a non-null string.
		if (value == null || "null".equals(value)) {
			value = "-";
		}

		return value;
	}

	/**
	 * Gets the timespent for a set of issues.
	 * 
	 * @param issues
	 *            Array with issues
	 * @return the total time spent
	 */
	public static Long getTimespentForIssues(Issue[] issues) {
		// Sum in seconds; an empty array gives 0.
		Long timespent = 0L;
		for (Issue issue : issues) {
			// Issues without work logged have no time spent
			if (issue.getTimeSpent() != null) {
				timespent += issue.getTimeSpent();
			}
		}
		return timespent;
	}

	/**
	 * Search worklogs of all issues.
	 * 
	 * @param issues
	 *            the array of issues
	 * @param worklogManager
	 *            Needed to search worklogs of an issue
	 * @return the worklogs array
	 */
	public static Worklog[] getIssuesWorklogs(Issue[] issues, WorklogManager worklogManager) {
		// Worklogs are concatenated in issue order, and within each issue in the order the manager
		// returns them.
		List<Worklog> worklogsInIssues = new ArrayList<Worklog>();
		for (Issue issue : issues) {
			List<Worklog> worklogsIssue = worklogManager.getByIssue(issue);
			LOG.trace("Issue " + issue.getKey() + " has " + worklogsIssue.size() + " worklogs.");
			worklogsInIssues.addAll(worklogsIssue);
		}
		LOG.debug("There are " + issues.length + " issues with " + worklogsInIssues.size() + " worklogs.");
		return worklogsInIssues.toArray(new Worklog[worklogsInIssues.size()]);
	}

}
