/*
 * Turns per-component time totals for a project into report rows, and sums time spent back out of
 * those rows. generateComponentObjects takes seconds spent per component id, where the id "-"
 * holds worklogs with no component. For each entry it looks the component up and asks IssueUtil
 * for estimated and remaining seconds over the given issues. It then stores each figure as a
 * locale-formatted whole-hour string, together with contracted hours read from plugin settings.
 * Project components missing from the input map are added afterwards with zero time spent.
 */
package es.jaltanix.jira.plugins.stats.util;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import es.jaltanix.jira.plugins.stats.admin.ComponentConfigurationRepresentation;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Util methods to work with components.
 *
 */
public final class ComponentUtil {

    private static final Logger LOG = Logger.getLogger(ComponentUtil.class);

    private ComponentUtil() {
    }

    /**
     * Gets the total time spent on all components.
     *
     * @param components a list with the components timespent
     * @return total time spent
     */
    public static Long getTotalTimespentForComponents(final List<Map<String, Object>> components) {

        LOG.debug("Getting timespent for components");

        // Running total in whole hours, not seconds, because it is rebuilt from the formatted
        // "timespent" strings.
        Long totalTimespent = 0L;
        final NumberFormat numberFormat = FormatUtils.getNumber();

        for (final Map<String, Object> component : components) {
            try {
                // Parses with the same whole-hour format that wrote the string, so it must run
                // under the same user locale; for example "1,234" in an English locale adds 1234.
                // An entry that fails to parse is logged and adds nothing.
                totalTimespent += numberFormat.parse((String) component.get("timespent")).longValue();
            } catch (ParseException pe) {
                LOG.error("Error parsing timespent for component " + component.get("name") + ": " + pe.getMessage());
            }
        }

        LOG.debug("Timespent for components = " + totalTimespent);

        return totalTimespent;

    }

    /**
     * Gets the total time spent on this component.
     *
     * @param component a map with the component timespent
     * @return total time spent
     */
    public static Long getTotalTimespentForComponent(final Map<String, Object> component) {

        LOG.debug("Getting timespent for component");

        final NumberFormat numberFormat = FormatUtils.getNumber();
        Long totalTimespent = 0L;

        // A null map gives 0, which is what happens when generateUnknowComponentObject finds no
        // "-" row.
        if (component != null) {
            try {
                totalTimespent += numberFormat.parse((String) component.get("timespent")).longValue();
            } catch (ParseException pe) {
                LOG.error("Error parsing timespent for component " + component.get("name") + ": " + pe.getMessage());
            }
        }

        LOG.debug("Timespent for component = " + totalTimespent);

        return totalTimespent;

    }

    /**
     * Gets the time spent and estimated and remaining time for all components.
     *
     * @param timespentOfComponents map with the timespent for each component
     * @param issues the project's filtered issues
     * @param totalTimespent total time spent
     *
     * @return list of map objects with the times for each component
     */
    public static List<Map<String, Object>> generateComponentObjects(final PluginSettingsFactory pluginSettingsFactory,
            final Map<String, Long> timespentOfComponents, final Issue[] issues, final Long totalTimespent,
            final Project project) {

        final List<Map<String, Object>> componentsObjects = new ArrayList<Map<String, Object>>();
        final NumberFormat numberFormat = FormatUtils.getNumber();
        final NumberFormat percFormat = FormatUtils.getPercentage();
        for (final Map.Entry<String, Long> entry : timespentOfComponents.entrySet()) {

            final Map<String, Object> componentObject = new HashMap<String, Object>();
            final String componentId = entry.getKey();
            // For the "-" key the name stays "None" and component stays null, so IssueUtil
            // receives null for the no-component bucket.
            String componentName = "None";
            ProjectComponent component = null;

            LOG.debug("Building component map for component " + componentId);

            if (!"-".equals(componentId)) {
                // Any key other than "-" must parse as a long component id, or Long.parseLong
                // throws NumberFormatException.
                component = ComponentAccessor.getProjectComponentManager().getProjectComponent(Long.parseLong(componentId));
                componentName = component.getName();
            }

            LOG.debug("Component name: " + componentName);

            // Index 0 holds the estimated seconds and index 1 the remaining seconds, as read
            // below.
            final Long[] totalTimeData = IssueUtil.getTotalIssueTime(issues, component);

            final Long totalEstimated = totalTimeData[0];
            Long componentTimespent = entry.getValue();
            final Long totalRemaining = totalTimeData[1];

            // A null value in the input map counts as zero time spent rather than failing the
            // arithmetic below.
            if (componentTimespent == null) {
                componentTimespent = Long.valueOf(0L);
            }

            componentObject.put("id", componentId);
            componentObject.put("name", componentName);
            // Seconds are divided in double and then rounded to a whole hour by the zero-fraction
            // format; with the default half-even rounding, 1.5 hours shows as "2" and 2.5 hours
            // also as "2".
            componentObject.put("estimated", numberFormat.format(totalEstimated / (double) IssueUtil.SECONDS_PER_HOUR));
            componentObject.put("timespent", numberFormat.format(componentTimespent / (double) IssueUtil.SECONDS_PER_HOUR));
            componentObject.put("remaining", numberFormat.format(totalRemaining / (double) IssueUtil.SECONDS_PER_HOUR));
            // This component's seconds as a share of totalTimespent, shown as a whole percentage,
            // for example 0.256 shows as "26%". Because the division is in double, a zero total
            // gives Infinity or NaN instead of an exception.
            componentObject.put("percent", percFormat.format(componentTimespent / (double) totalTimespent));
            // Expected is time already spent plus time still remaining.
            componentObject.put("expected", numberFormat.format((componentTimespent + totalRemaining) / (double) IssueUtil.SECONDS_PER_HOUR));
            // Settings are scoped per project and component by the key
            // "<projectId>-<componentId>". For the "-" bucket of project 10000 that key is
            // "10000--".
            final PluginSettings settings = pluginSettingsFactory.createSettingsForKey(
                    project.getId() + "-" + componentId);
            String contractedHours = (String) settings.get(ComponentConfigurationRepresentation.class.getName() + ".hours");
            // A missing contracted-hours setting counts as zero.
            if (contractedHours == null) {
                contractedHours = "0";
            }
            // The stored string must be a whole number for Long.valueOf; the result is then
            // formatted with grouping, for example 1200 shows as "1,200" in an English locale.
            componentObject.put("contracted", numberFormat.format(Long.valueOf(contractedHours)));
            // Deviation is estimate minus time spent, so it is negative when more was spent than
            // estimated.
            componentObject.put("estimatedDeviation", numberFormat.format((totalEstimated - componentTimespent) / (double) IssueUtil.SECONDS_PER_HOUR));

            componentsObjects.add(componentObject);

            LOG.debug("Component " + componentName + " - Estimated/timespent/remaining: " + totalEstimated + "/" + componentTimespent
                    + "/" + totalRemaining);

        }

        // Second pass: adds every project component that logged no time. Ids are compared as
        // strings so they match the keys of the input map.
        for (final ProjectComponent pComp : ComponentAccessor.getProjectComponentManager()
                .findAllForProject(project.getId())) {
            if (!timespentOfComponents.containsKey(pComp.getId().toString())) {
                final Long[] tTime = IssueUtil.getTotalIssueTime(issues, pComp);
                LOG.debug("-->" + project.getKey() + "-" + pComp.getId());
                final PluginSettings settings = pluginSettingsFactory.createSettingsForKey(
                        project.getId() + "-" + pComp.getId());
                LOG.debug("settings: " + settings + ":"
                        + settings.get(ComponentConfigurationRepresentation.class.getName() + ".hours") + "_"
                        + settings.get(ComponentConfigurationRepresentation.class.getName() + ".componentId"));
                String contractedHours = (String) settings.get(ComponentConfigurationRepresentation.class.getName() + ".hours");
                if (contractedHours == null) {
                    contractedHours = "0";
                }
                // Unlike the first loop, the contracted hours go in as the raw settings string
                // without number formatting.
                componentsObjects.add(generateEmptyComponentMap(pComp, numberFormat.format(tTime[0] / (double) IssueUtil.SECONDS_PER_HOUR),
                        numberFormat.format(tTime[1] / (double) IssueUtil.SECONDS_PER_HOUR), contractedHours));
            }
        }

        return componentsObjects;

    }

    /**
     * Generates a map with the info of the component without any issue in it
     *
     * @param component
     * @param totalEstimated
     * @param totalRemaining
     * @param contractedHours
     */
    public static Map<String, Object> generateEmptyComponentMap(final ProjectComponent component, final String totalEstimated,
            final String totalRemaining, final String contractedHours) {
        // Uses the same keys as the rows from generateComponentObjects, so callers can treat both
        // kinds of row alike.
        final Map<String, Object> componentObject = new HashMap<String, Object>();
        componentObject.put("id", component.getId().toString());
        componentObject.put("name", component.getName());
        componentObject.put("estimated", totalEstimated);
        // Time spent is zero here, so expected equals remaining and the deviation equals the estimate.
        componentObject.put("timespent", "0");
        componentObject.put("remaining", totalRemaining);
        // Fixed "0%" is used because nothing was spent, so no division is needed.
        componentObject.put("percent", "0%");
        componentObject.put("expected", totalRemaining);
        componentObject.put("estimatedDeviation", totalEstimated);
        componentObject.put("contracted", contractedHours);
        LOG.debug("Component " + component.getName() + " - Estimated/timespent/remaining: " + totalEstimated + "/" + "0" + "/"
                + totalRemaining + " - Contracted:" + contractedHours);
        return componentObject;
    }

    /**
     * Generates a map with the info of that worklogs without component
     *
     * @param components
     */
    public static Map<String, Object> generateUnknowComponentObject(final List<Map<String, Object>> components) {
        // Linear scan that returns the first row whose id is "-", or null when every worklog had a
        // component.
        for (final Map<String, Object> component : components) {
            if ("-".equals(component.get("id"))) {
                LOG.debug("Worklogs without component " + component.get("id") + " - Estimated/timespent/remaining: "
                        + component.get("estimated") + "//" + component.get("timespent") + "/" + component.get("remaining"));
                return component;
            }
        }
        return null;
    }

}
