/*
 * Builds report rows for each value of a named issue field, following the same scheme as the
 * component and issue-type rows. The input maps each field value string to seconds spent, and
 * IssueUtil supplies estimated and remaining seconds for that field and value. A second pass
 * gathers field values that appear on the issues but have no logged time. It adds a row for such a
 * value only when the value has some estimated or remaining time.
 */
package es.jaltanix.jira.plugins.stats.util;

import com.atlassian.jira.issue.Issue;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Util methods to work with fields.
 *
 */
public final class FieldUtil {

    private static final Logger LOG = Logger.getLogger(FieldUtil.class);

    private FieldUtil() {
    }

    /**
     * Gets the time spent and estimated and remaining time for all values in the corresponding field.
     *
     * @param timespentOfFieldValues map with the timespent for each field value
     * @param issues the project's filtered issues
     * @param totalTimespent total time spent
     *
     * @return list of map objects with the times for each field value
     */
    public static List<Map<String, Object>> generateFieldValuesObjects(final Map<String, Long> timespentOfFieldValues,
            final Issue[] issues, final Long totalTimespent, final String fieldName) {

        final List<Map<String, Object>> fieldValuesObjects = new ArrayList<Map<String, Object>>();
        final NumberFormat numberFormat = FormatUtils.getNumber();
        final NumberFormat percFormat = FormatUtils.getPercentage();

        for (final Map.Entry<String, Long> entry : timespentOfFieldValues.entrySet()) {

            final Map<String, Object> fieldValueObject = new HashMap<String, Object>();
            String fieldValue = entry.getKey();
            // The key "null" is renamed "-" before the IssueUtil lookup and before output, so that
            // bucket is both queried and shown as "-".
            if ("null".equals(fieldValue)) {
                fieldValue = "-";
            }

            LOG.debug("Building field value map for field " + fieldName + " and value " + fieldValue);

            final Long[] totalTimeData = IssueUtil.getTotalIssueTime(issues, fieldName, fieldValue);

            final Long totalEstimated = totalTimeData[0];
            Long timespent = entry.getValue();
            final Long totalRemaining = totalTimeData[1];

            if (timespent == null) {
                timespent = Long.valueOf(0L);
            }

            fieldValueObject.put("value", fieldValue);
            fieldValueObject.put("estimated", numberFormat.format(totalEstimated / (double) IssueUtil.SECONDS_PER_HOUR));
            fieldValueObject.put("timespent", numberFormat.format(timespent / (double) IssueUtil.SECONDS_PER_HOUR));
            // Numeric copy of the hours that is truncated, not rounded: 1.9 hours stores 1 here,
            // while the "timespent" string shows "2".
            fieldValueObject.put("timespent-chart", (long)(timespent / (double) IssueUtil.SECONDS_PER_HOUR));
            fieldValueObject.put("remaining", numberFormat.format(totalRemaining / (double) IssueUtil.SECONDS_PER_HOUR));
            // Share of totalTimespent as a whole percentage; a zero total gives Infinity or NaN
            // from the double division.
            fieldValueObject.put("percent", percFormat.format(timespent / (double) totalTimespent));
            fieldValueObject.put("expected", numberFormat.format((timespent + totalRemaining) / (double) IssueUtil.SECONDS_PER_HOUR));
            fieldValueObject.put("estimatedDeviation", numberFormat.format((totalEstimated - timespent) / (double) IssueUtil.SECONDS_PER_HOUR));

            fieldValuesObjects.add(fieldValueObject);

            LOG.debug("Field value " + fieldValue + " - Estimated/timespent/remaining: " + totalEstimated + "/" + timespent + "/"
                    + totalRemaining);

        }

        for (final String fieldValue : getEmptyTimeSpentFieldValues(timespentOfFieldValues, fieldName, issues)) {

            final Long[] totalTimeData = IssueUtil.getTotalIssueTime(issues, fieldName, fieldValue);

            // Values with neither estimate nor remaining time are dropped, so a value seen on
            // issues can be missing from the result.
            if (totalTimeData[0] > 0 || totalTimeData[1] > 0) {
                fieldValuesObjects.add(generateEmptyFieldValueMap(fieldValue, numberFormat.format(totalTimeData[0] / (double) IssueUtil.SECONDS_PER_HOUR),
                        numberFormat.format(totalTimeData[1] / (double) IssueUtil.SECONDS_PER_HOUR)));
            }

        }

        return fieldValuesObjects;

    }

    /**
     * Collects the distinct field values of the non-null issues that are not keys of the
     * time-spent map, in the order they are first seen. The contains check on the list keeps
     * duplicates out.
     */
    private static ArrayList<String> getEmptyTimeSpentFieldValues(final Map<String, Long> timespentOfFieldValues,
            final String fieldName, final Issue[] issues) {

        final ArrayList<String> fieldValues = new ArrayList<String>();

        for (final Issue issue : issues) {
            if (issue != null) {
                final String fieldValue = IssueUtil.getFieldValue(fieldName, issue);
                if (!timespentOfFieldValues.containsKey(fieldValue) && !fieldValues.contains(fieldValue)) {
                    fieldValues.add(fieldValue);
                }
            }
        }

        return fieldValues;

    }

    /**
     * Generates a map with the info of the field values without any issue in it.
     *
     * @param fieldValue
     * @param totalEstimated
     * @param totalRemaining
     */
    public static Map<String, Object> generateEmptyFieldValueMap(final String fieldValue, final String totalEstimated,
            final String totalRemaining) {

        final Map<String, Object> fieldValueObject = new HashMap<String, Object>();
        fieldValueObject.put("value", fieldValue);
        fieldValueObject.put("estimated", totalEstimated);
        fieldValueObject.put("timespent", "0");
        // In empty rows "timespent-chart" is the String "0", whereas rows built from logged time
        // store a Long.
        fieldValueObject.put("timespent-chart", "0");
        fieldValueObject.put("remaining", totalRemaining);
        fieldValueObject.put("percent", "0%");
        // With nothing spent, expected equals remaining and the deviation equals the estimate.
        fieldValueObject.put("expected", totalRemaining);
        fieldValueObject.put("estimatedDeviation", totalEstimated);

        return fieldValueObject;

    }

}
