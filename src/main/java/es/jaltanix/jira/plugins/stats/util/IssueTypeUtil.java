/*
 * Builds per-issue-type report rows for a project, and sums time spent back out of them. The input
 * maps issue type ids to seconds spent, with "-" for time without a type. Each row gets a
 * translated name, an icon URL, and estimate and remaining time from IssueUtil, all shown as
 * whole-hour strings in the user's locale. A second pass walks the project's issue type scheme and
 * adds types with no logged time, but only when they have some estimated or remaining time. The
 * totalling methods parse the "timespent" strings back as whole hours.
 */
package es.jaltanix.jira.plugins.stats.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Util methods to work with issue types.
 *
 */
public final class IssueTypeUtil {

    private static final Logger LOG = Logger.getLogger(IssueTypeUtil.class);

    private IssueTypeUtil() {
    }

    /**
     * Gets the total time spent on all issue types.
     *
     * @param issueTypes a list with the issue types timespent
     * @return total time spent
     */
    public static Long getTotalTimespentForIssueTypes(final List<Map<String, Object>> issueTypes) {

        LOG.debug("Getting timespent for all issue types");

        Long totalTimespent = 0L;
        final NumberFormat numberFormat = FormatUtils.getNumber();

        for (final Map<String, Object> issueType : issueTypes) {
            try {
                // Hours are parsed back with the same locale format that wrote them; a row that
                // fails to parse is logged and skipped.
                totalTimespent += numberFormat.parse((String) issueType.get("timespent")).longValue();
            } catch (ParseException pe) {
                LOG.error("Error parsing timespent for issue types " + issueType.get("name") + ": " + pe.getMessage());
            }
        }

        LOG.debug("Timespent for issue types = " + totalTimespent);

        return totalTimespent;

    }

    /**
     * Gets the total time spent on this issue type.
     *
     * @param issueType a map with the issue type timespent
     * @return total time spent
     */
    public static Long getTotalTimespentForIssueType(final Map<String, Object> issueType) {

        LOG.debug("Getting timespent for issue type");

        final NumberFormat numberFormat = FormatUtils.getNumber();
        Long totalTimespent = 0L;

        // A null row, for example one not found by a caller, yields 0 hours.
        if (issueType != null) {
            try {
                totalTimespent += numberFormat.parse((String) issueType.get("timespent")).longValue();
            } catch (ParseException pe) {
                LOG.error("Error parsing timespent for issue type " + issueType.get("name") + ": " + pe.getMessage());
            }
        }

        LOG.debug("Timespent for issue type = " + totalTimespent);

        return totalTimespent;

    }

    /**
     * Gets the time spent and estimated and remaining time for all issue types.
     *
     * @param timespentOfIssueTypes map with the timespent for each type
     * @param issues the project's filtered issues
     * @param totalTimespent total time spent
     *
     * @return list of map objects with the times for each type
     */
    public static List<Map<String, Object>> generateIssueTypesObjects(final Map<String, Long> timespentOfIssueTypes,
            final Issue[] issues, final Long totalTimespent, final Project project, final IssueTypeManager issueTypeManager) {

        final List<Map<String, Object>> issueTypesObjects = new ArrayList<Map<String, Object>>();
        final NumberFormat numberFormat = FormatUtils.getNumber();
        final NumberFormat percFormat = FormatUtils.getPercentage();

        for (final Map.Entry<String, Long> entry : timespentOfIssueTypes.entrySet()) {

            final Map<String, Object> issueTypeObject = new HashMap<String, Object>();
            final String issueTypeId = entry.getKey();
            // The "-" bucket keeps the name "None", an empty icon URL and a null type, and the
            // null type is passed on to IssueUtil.
            String issueTypeName = "None";
            String issueTypeIconUrl = "";
            IssueType issueType = null;

            LOG.debug("Building issue type map for issue type " + issueTypeId);

            if (!"-".equals(issueTypeId)) {
                issueType = issueTypeManager.getIssueType(issueTypeId);
                // The name is translated with the current user's i18n helper, so the same type can
                // show different names to different users.
                issueTypeName = issueType.getNameTranslation(ComponentAccessor.getJiraAuthenticationContext().getI18nHelper());
                issueTypeIconUrl = issueType.getCompleteIconUrl();
            }

            LOG.debug("Issue type name: " + issueTypeName);

            final Long[] totalTimeData = IssueUtil.getTotalIssueTime(issues, issueType);

            final Long totalEstimated = totalTimeData[0];
            Long issueTypeTimespent = entry.getValue();
            final Long totalRemaining = totalTimeData[1];

            if (issueTypeTimespent == null) {
                issueTypeTimespent = Long.valueOf(0L);
            }

            issueTypeObject.put("id", issueTypeId);
            issueTypeObject.put("name", issueTypeName);
            issueTypeObject.put("iconUrl", issueTypeIconUrl);
            issueTypeObject.put("estimated", numberFormat.format(totalEstimated / (double) IssueUtil.SECONDS_PER_HOUR));
            issueTypeObject.put("timespent", numberFormat.format(issueTypeTimespent / (double) IssueUtil.SECONDS_PER_HOUR));
            // Truncated whole hours as a Long, while "timespent" is a rounded string: 2.7 hours
            // stores 2 here but shows "3".
            issueTypeObject.put("timespent-chart", (long)(issueTypeTimespent / (double) IssueUtil.SECONDS_PER_HOUR));
            issueTypeObject.put("remaining", numberFormat.format(totalRemaining / (double) IssueUtil.SECONDS_PER_HOUR));
            // Share of totalTimespent as a rounded percentage; a zero total gives Infinity or NaN
            // from the double division.
            issueTypeObject.put("percent", percFormat.format(issueTypeTimespent / (double) totalTimespent));
            issueTypeObject.put("expected", numberFormat.format((issueTypeTimespent + totalRemaining) / (double) IssueUtil.SECONDS_PER_HOUR));
            issueTypeObject.put("estimatedDeviation", numberFormat.format((totalEstimated - issueTypeTimespent) / (double) IssueUtil.SECONDS_PER_HOUR));

            issueTypesObjects.add(issueTypeObject);

            LOG.debug("Issue type " + issueTypeName + " - Estimated/timespent/remaining: " + totalEstimated + "/"
                    + issueTypeTimespent + "/" + totalRemaining);

        }

        // Times are computed for every type in the project's scheme, including types already in
        // the input map, and the filters are applied afterwards.
        for (final IssueType iType : ComponentAccessor.getIssueTypeSchemeManager().getIssueTypesForProject(project)) {
            final Long[] tTime = IssueUtil.getTotalIssueTime(issues, iType);
            if (tTime[0] > 0 || tTime[1] > 0) {
                // String ids from IssueType are compared directly with the input keys.
                if (!timespentOfIssueTypes.containsKey(iType.getId())) {
                    issueTypesObjects.add(generateEmptyIssueTypeMap(iType, numberFormat.format(tTime[0] / (double) IssueUtil.SECONDS_PER_HOUR),
                            numberFormat.format(tTime[1] / (double) IssueUtil.SECONDS_PER_HOUR)));
                }
            }
        }

        return issueTypesObjects;

    }

    /**
     * Generates a map with the info of the issue type without any issue in it
     *
     * @param issueType
     * @param totalEstimated
     * @param totalRemaining
     */
    public static Map<String, Object> generateEmptyIssueTypeMap(final IssueType issueType, final String totalEstimated,
            final String totalRemaining) {
        final Map<String, Object> issueTypeObjects = new HashMap<String, Object>();
        issueTypeObjects.put("id", issueType.getId());
        issueTypeObjects.put("name",
                issueType.getNameTranslation(ComponentAccessor.getJiraAuthenticationContext().getI18nHelper()));
        issueTypeObjects.put("iconUrl", issueType.getCompleteIconUrl());
        issueTypeObjects.put("estimated", totalEstimated);
        issueTypeObjects.put("timespent", "0");
        // The empty row stores the String "0" here, whereas the main loop stores a Long.
        issueTypeObjects.put("timespent-chart", "0");
        issueTypeObjects.put("remaining", totalRemaining);
        issueTypeObjects.put("percent", "0%");
        // With nothing spent, expected equals remaining and the deviation equals the estimate.
        issueTypeObjects.put("expected", totalRemaining);
        issueTypeObjects.put("estimatedDeviation", totalEstimated);
        return issueTypeObjects;
    }

}
