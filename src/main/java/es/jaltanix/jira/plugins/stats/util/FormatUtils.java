/*
 * Creates formatters for the current Jira user's locale: a number format and a percentage format
 * that both round to whole units, and a medium date format. Each call returns a new instance, so
 * callers do not share one NumberFormat, which is not thread-safe.
 */
package es.jaltanix.jira.plugins.stats.util;

import com.atlassian.jira.component.ComponentAccessor;

import java.text.DateFormat;
import java.text.NumberFormat;

/**
 * Util class to work with different formats (numbers, percentages and dates).
 */
public class FormatUtils {

    private FormatUtils() {
    }

    public static NumberFormat getNumber() {
        final NumberFormat numberFormat = NumberFormat
                .getNumberInstance(ComponentAccessor.getJiraAuthenticationContext().getLocale());
        // Output is rounded to whole numbers, half-even by default: 2.5 gives "2" and 3.5 gives
        // "4". A parse through this format still accepts fractional input.
        numberFormat.setMaximumFractionDigits(0);
        return numberFormat;
    }

    public static NumberFormat getPercentage() {
        final NumberFormat percentageFormat = NumberFormat
                .getPercentInstance(ComponentAccessor.getJiraAuthenticationContext().getLocale());
        // The percent format multiplies by 100 before rounding, so 0.125 gives "12%" under
        // half-even rounding.
        percentageFormat.setMaximumFractionDigits(0);
        return percentageFormat;
    }

    public static DateFormat getDate() {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, ComponentAccessor.getJiraAuthenticationContext().getLocale());
    }

}
