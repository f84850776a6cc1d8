/*
 * Builds the data for a project tab that reports time tracking statistics, but only when the
 * plugin has a defined, error-free license. createVelocityParams checks the license through the
 * license manager and, in that one case, calls generateReportObjects. That method gathers the
 * project's issues and worklogs, totals estimated, spent and remaining time, and then splits the
 * spent time by user, version, component, issue type and an optional configured field. Per-project
 * plugin settings supply the contracted hours and the extra field id. Every figure is stored in
 * string-keyed maps, mostly as text formatted by the shared number and percentage formats, so the
 * view template can read it.
 */
package es.jaltanix.jira.plugins.stats.tab;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.plugin.projectpanel.impl.AbstractProjectTabPanel;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import es.jaltanix.jira.plugins.stats.admin.ConfigurationRepresentation;
import es.jaltanix.jira.plugins.stats.util.ComponentUtil;
import es.jaltanix.jira.plugins.stats.util.FieldUtil;
import es.jaltanix.jira.plugins.stats.util.FormatUtils;
import es.jaltanix.jira.plugins.stats.util.IssueTypeUtil;
import es.jaltanix.jira.plugins.stats.util.IssueUtil;
import es.jaltanix.jira.plugins.stats.util.TimeIndex;
import es.jaltanix.jira.plugins.stats.util.VersionUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Keeps only the collaborators handed to the constructor plus the logger, so each render rebuilds
 * the whole report from current data and nothing is cached between requests.
 */
public class ProjectStatsTabPanel extends AbstractProjectTabPanel {

    /**
     * Services injected through the constructor. userManager supplies the full user list and is
     * passed on for worklog aggregation; pluginSettingsFactory supplies the per-project
     * configuration and is also passed to the component helper.
     */
    private final UserManager userManager;
    private final SearchService searchService;
    private final WorklogManager worklogManager;
    private final PluginSettingsFactory pluginSettingsFactory;
    private final PluginLicenseManager licenseManager;
    private final IssueTypeManager issueTypeManager;
    private final static Logger LOG = Logger.getLogger(ProjectStatsTabPanel.class);

    /**
     * Only stores the references; no lookup or computation happens until a panel is rendered.
     */
    public ProjectStatsTabPanel(SearchService searchService, WorklogManager worklogManager,
            UserManager userManager, PluginSettingsFactory pluginSettingsFactory, PluginLicenseManager licenseManager, IssueTypeManager issueTypeManager) {
        this.searchService = searchService;
        this.worklogManager = worklogManager;
        this.userManager = userManager;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.licenseManager = licenseManager;
        this.issueTypeManager = issueTypeManager;
    }

    /**
     * Returns true for every browse context, so the tab is offered on every project whatever its
     * license state; the license is checked only when the content is built.
     */
    @Override
    public boolean showPanel(BrowseContext ctx) {
        return true;
    }

    /**
     * Returns the map for the view: license flags always, and the report plus an error message
     * only when a license exists and has no error.
     */
    @Override
    // We publish all the information in between this method
    public Map<String, Object> createVelocityParams(BrowseContext ctx) {
        Project project = ctx.getProject(); // Get the current project
        Map<String, Object> result = new HashMap<String, Object>(); // Final result object
        Map<String, Object> projectReport = new HashMap<String, Object>();   // Object with only information about the report
        // Stays empty unless report generation fails, so the view can test for an empty string.
        String errorMessage = "";
        String licenseErrorName = "";
        boolean licensed = false;
        boolean licenseIsValid = false;
        boolean licenseHasError = false;
        boolean licenseEvaluation = false;
        boolean licenseExpired = false;
        // Find if we have a license
        PluginLicense license = null;
        // getLicense returns an optional-style value; isDefined is checked before get so an
        // unlicensed install never reaches the cast.
        if (licenseManager.getLicense().isDefined()) {  // We have a license?
            license = (PluginLicense) licenseManager.getLicense().get(); // Parse the license
            LOG.debug("Plugin license found. Description: " + license.getDescription());
            licensed = true;
            licenseEvaluation = license.isEvaluation();
            licenseExpired = license.isMaintenanceExpired();
            
            // A license with any error skips report generation, and the "project" and
            // "errorMessage" keys are then never set.
            if (license.getError().isDefined()) { // Has license errors
                licenseErrorName = ((LicenseError) license.getError().get()).name();
                LOG.debug("Plugin license error: " + licenseErrorName);
                licenseHasError = true;
            } else { // No errors
                LOG.debug("Plugin license is valid. ");
                licenseIsValid = true;
                // Only SearchException and NullPointerException are caught here, so the view still
                // gets an empty report map; any other exception leaves this method.
                try {
                    projectReport = generateReportObjects(project);
                } catch (SearchException | NullPointerException e) {
                    // A NullPointerException may carry no message, so errorMessage can become null
                    // here.
                    errorMessage = e.getMessage();
                    LOG.debug("ERROR during plugin execution: " + errorMessage);
                    LOG.debug("ERROR: {}", e);
                }
                // When generation failed, this is the empty map created above, not a partial
                // report.
                result.put("project", projectReport);
                result.put("errorMessage",errorMessage);
            }
        } else { // No license
            LOG.debug("Plugin unlicensed. ");
        }

        LOG.debug("Plugin license info: Licensed (" + licensed + "), Valid (" + licenseIsValid + "), Error (" + licenseHasError + "), Evaluation (" + licenseEvaluation + "), Expired (" + licenseExpired + ")");
        // These flags are written on every path, so the view can always read them to pick which
        // message to show.
        result.put("licensed", licensed);
        result.put("licenseHasError", licenseHasError);
        result.put("licenseIsValid", licenseIsValid);
        result.put("licenseError", licenseErrorName);
        // Null when no license is defined.
        result.put("pluginLicense", license);

        return result;
    }

    /**
     * Builds the report map for one project: overall hour figures, per-user rows plus an
     * "unknownUser" remainder, then version, component, issue type and optional extra field
     * breakdowns, and the lead's avatar. All hour values are seconds divided by
     * IssueUtil.SECONDS_PER_HOUR and then formatted.
     */
    public final Map<String, Object> generateReportObjects(Project project) throws SearchException {
        LOG.debug("Generating report for project "+project);
        // authenticationContext is not declared here, so it comes from AbstractProjectTabPanel;
        // the issue search runs as this user.
        ApplicationUser loggedInUser = authenticationContext.getLoggedInUser(); // Current user

        // Prepare project num formats
        final NumberFormat number = FormatUtils.getNumber();
        final NumberFormat percentage = FormatUtils.getPercentage();

        // Every user is checked below, but a user becomes a row only if they have estimated,
        // remaining or logged time in this project.
        Collection<ApplicationUser> users = userManager.getAllApplicationUsers(); // Get all the users

        // Prepare dates
        Calendar cal = Calendar.getInstance();  // Get current date
        // The worklog window runs from the date set below up to the moment of rendering.
        Date until = cal.getTime();
        cal.set(2000, 1, 1);                    // set start date (month is zero-based, so 2000/02/01)
        Date from = cal.getTime();

        Map<String, Object> report = new HashMap<String, Object>();
        
        report.put("object", project); // Project as objects
        String projectName = project.getName();
        // The numeric project id is the key for the plugin settings read below, so the
        // configuration is per project.
        String key = project.getId().toString();
        
        AvatarService avatarService = ComponentAccessor.getAvatarService();
                            
        LOG.debug("Project name: "+projectName+"      Project ID: "+key);

        // Get all the project issues
        Issue[] issues = IssueUtil.getProjectIssues(loggedInUser, project.getName(), searchService);
        // Get all project worklogs
        Worklog[] worklogs = IssueUtil.getIssuesWorklogs(issues, worklogManager);       

        // Number of issues
        LOG.debug("Number of issues in this project: " + issues.length);
        // The raw count is stored unformatted, unlike the hour figures.
        report.put("totalissues", issues.length);

        // Times
        Long[] times = IssueUtil.getTotalIssueTime(issues);
        // Example: estimated 10 h, spent 6 h, remaining 3 h gives full estimate 9, current
        // deviation 10 − 6 = 4, and expected deviation 10 − 9 = 1. Negative values mean the work
        // ran past the estimate.
        report.put("hoursEstimated", number.format(times[TimeIndex.ESTIMATED] / (double) IssueUtil.SECONDS_PER_HOUR));
        report.put("hoursWorked", number.format(times[TimeIndex.TIMESPENT] / (double) IssueUtil.SECONDS_PER_HOUR) );
        report.put("hoursRemaining", number.format( times[TimeIndex.REMAINING] / (double) IssueUtil.SECONDS_PER_HOUR));
        report.put("hoursFullEstimated", number.format( (times[TimeIndex.TIMESPENT] + times[TimeIndex.REMAINING]) / (double) IssueUtil.SECONDS_PER_HOUR));
        report.put("hoursCurrentDeviation", number.format( (times[TimeIndex.ESTIMATED] - times[TimeIndex.TIMESPENT]) / (double) IssueUtil.SECONDS_PER_HOUR));
        report.put("hoursExpectedDeviation", number.format( (times[TimeIndex.ESTIMATED] - (times[TimeIndex.TIMESPENT] + times[TimeIndex.REMAINING])) / (double) IssueUtil.SECONDS_PER_HOUR));

        List<Map<String, Object>> usersObject = new ArrayList<Map<String, Object>>();
        // Running totals that the user loop reduces; what is left after the loop is the time that
        // no listed user accounts for.
        Long total = times[TimeIndex.ESTIMATED], totalTimeSpent = times[TimeIndex.TIMESPENT], totalPendingTime = times[TimeIndex.REMAINING], totalExpected = times[TimeIndex.TIMESPENT]+times[TimeIndex.REMAINING];
        LOG.debug(" Total project estimated/timespent/remaining: "+total+"/"+totalTimeSpent+"/"+totalPendingTime);
        LOG.debug("                                    Expected: "+totalExpected);
        
        // If we are storing information about contracted hours, show that information
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey(key);
        // The stored value is read as a string; with no setting it counts as zero contracted
        // hours.
        String contractedStr = (String) settings.get(ConfigurationRepresentation.class.getName() + ".hours");
        if(contractedStr == null) contractedStr = "0";
        // Long.valueOf throws NumberFormatException for text that is not a whole number, and that
        // exception is not among those caught in createVelocityParams. Example: 100 contracted
        // hours with 60 spent gives a contracted deviation of 40.
        report.put("contractHours", number.format(Long.valueOf(contractedStr)));
        report.put("hoursContractedDeviation", number.format( Long.valueOf(contractedStr) - (times[TimeIndex.TIMESPENT] / (double) IssueUtil.SECONDS_PER_HOUR) ));
        // May be null or "none"; both mean no extra field breakdown further down.
        String additionalFieldId = (String) settings.get(ConfigurationRepresentation.class.getName() + ".field");

        // Get timespent by each user for this period of time
        Map<String,Object> worklogTimespent = IssueUtil.getTimespentFromWorklogs(worklogs,from,until,userManager,additionalFieldId);
        // One aggregation pass returns every breakdown in a single map; the unchecked casts rely
        // on each key holding a String-to-Long map.
        Map<String, Long> timespentByUser = (Map<String, Long>) worklogTimespent.get("users");
        Map<String, Long> timespentByVersion = (Map<String, Long>) worklogTimespent.get("versions");
        Map<String, Long> timespentByComponent = (Map<String, Long>) worklogTimespent.get("components");
        Map<String, Long> timespentByIssueType = (Map<String, Long>) worklogTimespent.get("issueTypes");
        Map<String, Long> timespentByAdditionalField = (Map<String, Long>) worklogTimespent.get("additionalField");

        for (Map.Entry<String, Long> entry : timespentByUser.entrySet())
            LOG.debug(" User "+entry.getKey()+" has worklogs on this project with timespent = "+entry.getValue());
         
        // Get general users info
        for (ApplicationUser u: users){
            // One row per user; the "object" entry holds the ApplicationUser itself, and the sort
            // comparator below reads its name from it.
            Map<String, Object> userObject = new HashMap<String, Object>();
            userObject.put("object", u);
            // Index 0 is read as that user's estimate and index 1 as remaining; spent time comes
            // from the worklog totals instead, keyed by user name.
            Long[] userTimes = IssueUtil.getTotalIssueTime(issues,u);
            Long estimated = userTimes[0];
            Long timespent = timespentByUser.get(u.getName());
            Long remaining = userTimes[1];
            // A user with no worklogs in the window has no map entry, so zero is used.
            if(timespent==null) timespent = 0L;
            double userRelation = 0;
            // Avoids dividing by zero when the project has no logged time; the share then stays 0.
            if (times[TimeIndex.TIMESPENT]!=0)
                userRelation = timespent/ (double) times[TimeIndex.TIMESPENT];
            //Saving info
            userObject.put("estimated", number.format(estimated / (double) IssueUtil.SECONDS_PER_HOUR) );
            userObject.put("timespent", number.format( timespent / (double) IssueUtil.SECONDS_PER_HOUR) );
            userObject.put("remaining", number.format( remaining / (double) IssueUtil.SECONDS_PER_HOUR) );
            userObject.put("percent", percentage.format( userRelation ));
            userObject.put("expected", number.format( (timespent+remaining) / (double) IssueUtil.SECONDS_PER_HOUR) );
            userObject.put("estimatedDeviation", number.format( (estimated-timespent) / (double) IssueUtil.SECONDS_PER_HOUR) );
            userObject.put("avatar", avatarService.getAvatarUrlNoPermCheck(u.getName(), Avatar.Size.MEDIUM) );

            // Only add users with information on the output
            if(timespent!=0 || estimated!=0 || remaining!=0){
                // And we add it to the collection
                usersObject.add(userObject);                
                // Users with all three values at zero are left out. Only the users that are kept
                // have their time subtracted from the running totals.
                LOG.debug("User "+u.getName()+" - Estimated/timespent/remaining: "+estimated+"/"+timespent+"/"+remaining);
                // We remove the total found on the worklogs from the total values
                totalTimeSpent = totalTimeSpent-timespent;
                total = total-estimated;
                totalPendingTime = totalPendingTime-remaining;
            }
        }

        // The unknown user contains all remaining estimated/timespent values
        Long totalUserExpected = totalTimeSpent+totalPendingTime;
        // Example: the project has 10 h spent and the listed users account for 8 h. The unknown
        // row then gets 2 h and a share of 0.2.
        double unknownRelation = 0;
        if (times[TimeIndex.TIMESPENT]!=0)
            unknownRelation = totalTimeSpent/ (double) times[TimeIndex.TIMESPENT];
        LOG.debug(" Unknown user - Estimated/timespent/remaining: "+total+"/"+totalTimeSpent+"/"+totalPendingTime);
        LOG.debug("              - Expected: "+totalUserExpected);

        // Only show info for unknown users if there is some value different than 0
        if(totalTimeSpent!=0 || total!=0 || totalPendingTime!=0){
            // Unlike the user rows, this map has no "object" or "avatar" entry and is stored apart
            // from the sorted list.
            Map<String, Object> userObjectRemaining = new HashMap<String, Object>();
            
            userObjectRemaining.put("estimated", number.format(total/ (double) IssueUtil.SECONDS_PER_HOUR));
            userObjectRemaining.put("timespent", number.format(totalTimeSpent / (double) IssueUtil.SECONDS_PER_HOUR));
            userObjectRemaining.put("remaining", number.format(totalPendingTime / (double) IssueUtil.SECONDS_PER_HOUR));
            userObjectRemaining.put("percent", percentage.format(unknownRelation));
            userObjectRemaining.put("expected", number.format(totalUserExpected / (double) IssueUtil.SECONDS_PER_HOUR));
            userObjectRemaining.put("estimatedDeviation", number.format( (total-totalTimeSpent) / (double) IssueUtil.SECONDS_PER_HOUR) );

            // The key is absent when the listed users account for all time, so the view must
            // handle its absence.
            report.put("unknownUser", userObjectRemaining);
        }
        
        LOG.debug("Now we have to order the user objects...");

        // Sorting user objects by percent
        Collections.sort(usersObject,new Comparator<Map<String,Object>>() {
            // Orders rows by descending share. Example: "40%" and "25%" parse to 40 and 25;
            // comparing the 25 row with the 40 row returns 15, so the 40 row sorts first.
            @Override
            public int compare(Map<String,Object> o1, Map<String,Object> o2) {                
                String perc1 = (String) o1.get("percent");
                String perc2 = (String) o2.get("percent");                
                // Takes the digits before the percent sign of the already formatted text, so the
                // comparison sees whole percentages and ties rows whose shares round alike.
                int value1 = Integer.parseInt(perc1.substring(0,perc1.indexOf('%')));
                int value2 = Integer.parseInt(perc2.substring(0,perc2.indexOf('%')));
    
                LOG.trace("Comparing users: "+((ApplicationUser)o1.get("object")).getName()+" ("+value1+") - "
                                + ((ApplicationUser)o2.get("object")).getName()+"("+value2+") = comparison = "+ (value2-value1));                
                return value2-value1;
            }
        });
        
        LOG.debug("User objects ordered.");
        // Stored after sorting, so the view gets users in descending order of share of spent time.
        report.put("users", usersObject);

        // In the same way, we generate to values list for the versions
        LOG.debug("Generating versions information...");
        // Receives the per-version worklog totals together with the project's total spent time.
        List<Map<String,Object>> versionsObjects = VersionUtil.generateVersionObjects(timespentByVersion, issues, times[TimeIndex.TIMESPENT], project);
        LOG.debug("Number of versions: "+versionsObjects.size());
        LOG.debug("Generating no version information...");
        // The helper picks the no-version entry out of the built list; removing it keeps the
        // "versions" list to real versions only, and it is reported under its own key.
        Map<String,Object> unknownVersion = VersionUtil.generateUnknowVersionObject(versionsObjects,issues);
        versionsObjects.remove(unknownVersion);
        LOG.debug("Done.");
        report.put("versions", versionsObjects);
        report.put("unknownVersion", unknownVersion);
        
        // Generate unreleased/released times
        LOG.debug("Generating releases/unreleases time spent information...");
        // Totals are computed from the list after the no-version entry was removed, so that time
        // appears only in totalNoVersionTimespent.
        Long totalReleasedTimespent = VersionUtil.getTotalTimespentForVersions(versionsObjects,true);
        Long totalUnreleasedTimespent = VersionUtil.getTotalTimespentForVersions(versionsObjects,false);        
        Long totalArchivedTimespent = VersionUtil.getTotalTimespentForArchivedVersions(versionsObjects);
        Long totalNoVersionTimespent = VersionUtil.getTotalTimespentForVersion(unknownVersion);
        
        LOG.debug("Number of versions: "+versionsObjects.size());
        // Formatted as returned by the helpers, with no division by SECONDS_PER_HOUR here.
        report.put( "totalReleasedTimespent", number.format(totalReleasedTimespent));
        report.put( "totalUnreleasedTimespent", number.format(totalUnreleasedTimespent));
        report.put( "totalArchivedTimespent", number.format(totalArchivedTimespent));
        report.put( "totalNoVersionTimespent", number.format(totalNoVersionTimespent));

        // get the number of versions (released, unreleased and all of them)
        int releasedVersions = ComponentAccessor.getVersionManager().getVersionsReleased(project.getId(), false).size();
        // Released and unreleased lookups pass false, and archived versions are counted by a
        // separate call; the three counts are added for the total.
        int unreleasedVersions = ComponentAccessor.getVersionManager().getVersionsUnreleased(project.getId(), false).size();
        int archivedVersions = ComponentAccessor.getVersionManager().getVersionsArchived(project).size();
        int versions = releasedVersions + unreleasedVersions + archivedVersions;
        // and add them to the report, in case we need some statistics
        report.put("releasedVersionsNumber", releasedVersions);
        report.put("unreleasedVersionsNumber", unreleasedVersions);
        report.put("archivedVersionsNumber", archivedVersions);
        report.put("allVersionsNumber", versions);
        
        // In the same way, we generate to values list for the components
        LOG.debug("Generating components information...");
        // Same pattern as versions: build the list, then take the no-component entry out and
        // report it under its own key.
        List<Map<String,Object>> componentsObjects = ComponentUtil.generateComponentObjects(pluginSettingsFactory,timespentByComponent, issues, times[TimeIndex.TIMESPENT], project);
        LOG.debug("Number of components: "+componentsObjects.size());
        LOG.debug("Generating no component information...");
        Map<String,Object> unknownComponent = ComponentUtil.generateUnknowComponentObject(componentsObjects);
        componentsObjects.remove(unknownComponent);
        LOG.debug("Done.");
        report.put("components", componentsObjects);
        report.put("unknownComponent", unknownComponent);
        
        LOG.debug("Generating total component time spent information...");
        // Summed after the removal, so no-component time is not included in this total.
        Long totalComponentTimespentNumber = ComponentUtil.getTotalTimespentForComponents(componentsObjects);        
        Long totalNoComponentTimespent = ComponentUtil.getTotalTimespentForComponent(unknownComponent);

        report.put( "totalComponentsTimespent", number.format(totalComponentTimespentNumber));
        report.put( "totalNoComponentTimespent", number.format(totalNoComponentTimespent));
        
        // Issue types
        LOG.debug("Generating issue types information...");
        // Issue types get no separate unknown entry, unlike versions and components.
        List<Map<String,Object>> issueTypeObjects = IssueTypeUtil.generateIssueTypesObjects(timespentByIssueType, issues, times[TimeIndex.TIMESPENT], project, issueTypeManager);
        LOG.debug("Number of issueTypes: "+issueTypeObjects.size());
        
        report.put("issueTypes", issueTypeObjects);
        
        LOG.debug("Generating total issue type time spent information...");
        Long totalIssueTypesTimespentNumber = IssueTypeUtil.getTotalTimespentForIssueTypes(issueTypeObjects);

        report.put( "totalIssueTypesTimespent", number.format(totalIssueTypesTimespentNumber));
        // Kept as a raw Long in addition to the formatted string, so the view can do arithmetic or
        // comparisons on it.
        report.put( "totalIssueTypesTimespentNumber", totalIssueTypesTimespentNumber);
        

        // Additional field
        if(additionalFieldId!=null && !"none".equals(additionalFieldId)){
            // Runs only when a field id is configured and is not "none"; otherwise neither
            // "additionalFields" nor "additionalFieldName" is set.
            LOG.debug("Generating additional field information...");
            List<Map<String,Object>> additionalFieldsObjects = FieldUtil.generateFieldValuesObjects(timespentByAdditionalField, issues, times[TimeIndex.TIMESPENT],additionalFieldId);
            LOG.debug("Number of additional field values: "+additionalFieldsObjects.size());
            // The field may no longer exist; the name is then left out while the value rows are
            // still published.
            Field additionalField = ComponentAccessor.getFieldManager().getField(additionalFieldId);
            if(additionalField!=null)
                report.put("additionalFieldName", additionalField.getName());
            report.put("additionalFields", additionalFieldsObjects);
        }
        // Looked up without a permission check so that any viewer of the tab sees the lead's
        // avatar.
        report.put("avatarLead", avatarService.getAvatarUrlNoPermCheck(project.getProjectLead().getName(), Avatar.Size.MEDIUM) );
        
        return report;
    }
}
