package es.jaltanix.jira.plugins.stats.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Version utility class.
 * 
 * Include methods to get data of JIRA versions (releases) and all data about association with issues that is needed.
 */
public final class VersionUtil {

	/** The Constant LOG. */
	private static final Logger LOG = Logger.getLogger(VersionUtil.class);

	/**
	 * Private constructor for constant class.
	 */
	private VersionUtil() {
	}

	/**
	 * Gets the total timespent for versions in array.
	 * 
	 * @param versions
	 *            The value {@link List} returned by {@link #generateVersionObjects(Map, Issue[], Long, Project)}.
	 * @param released
	 *            calc timespent only for released versions (true or false for unreleased)
	 * @return The sum of all the versions time spent values.
	 */
	public static Long getTotalTimespentForVersions(List<Map<String, Object>> versions, boolean released) {
		// The stored time spent is parsed back from localized hour strings, so each version
		// contributes whole hours, truncated. For example, "2.5" adds 2, not 9000 seconds.
		LOG.debug("Getting timespent for versions (released = " + released + ")");
		Long timespent = 0L;
		NumberFormat number = FormatUtils.getNumber();
		for (Map<String, Object> version : versions) {
			Boolean versionReleased = (Boolean) version.get(MapField.RELEASED);
			Boolean versionArchived = (Boolean) version.get(MapField.ARCHIVED);
			// Archived versions are excluded from both the released and unreleased sums, and so is
			// the no-version row, which carries neither flag.
			if (versionReleased != null && ((released && versionReleased && !versionArchived) || (!released && !versionReleased && !versionArchived))) {
				try {
					// A value that fails to parse is logged and skipped, leaving the sum
					// unchanged.
					timespent = timespent + number.parse((String) version.get(MapField.TIMESPENT)).longValue();
				} catch (ParseException e) {
					LOG.error("Error parsing timespent for version " + version.get(MapField.NAME) + ": " + e.getMessage());
				}
			}
		}
		LOG.debug("Timespent for versions = " + timespent);
		return timespent;
	}

	/**
	 * Gets the total timespent for archived versions in array.
	 * 
	 * @param versions
	 *            The value {@link List} returned by {@link #generateVersionObjects(Map, Issue[], Long, Project)}.
	 * @return The sum of all the versions time spent values.
	 */
	public static Long getTotalTimespentForArchivedVersions(List<Map<String, Object>> versions) {
		Long timespent = 0L;
		LOG.debug("Getting timespent for archived versions");
		NumberFormat number = FormatUtils.getNumber();
		for (Map<String, Object> version : versions) {
			// The no-version row carries no flag and is left out.
			Boolean archived = (Boolean) version.get(MapField.ARCHIVED);
			if (Boolean.TRUE.equals(archived)) {
				try {
					timespent = timespent + number.parse((String) version.get(MapField.TIMESPENT)).longValue();
				} catch (ParseException e) {
					LOG.error("Error parsing timespent for version " + version.get(MapField.NAME) + ": " + e.getMessage());
				}
			}
		}
		LOG.debug("Timespent for archived versions = " + timespent);
		return timespent;
	}

	/**
	 * Gets the total timespent for version received as parameter.
	 * 
	 * @param versionInfo
	 *            An entry of the value {@link List} returned by {@link #generateVersionObjects(Map, Issue[], Long, Project)}.
	 * @return The sum of all the versions time spent values.
	 */
	public static Long getTotalTimespentForVersion(Map<String, Object> versionInfo) {
		LOG.debug("Getting timespent for version");
		NumberFormat number = FormatUtils.getNumber();
		Long timespent = 0L;
		// A null map gives 0 instead of failing.
		if (versionInfo != null) {
			try {
				timespent = timespent + number.parse((String) versionInfo.get(MapField.TIMESPENT)).longValue();
			} catch (ParseException e) {
				LOG.error("Error parsing timespent for version " + versionInfo.get(MapField.NAME) + ": " + e.getMessage());
			}
		}
		LOG.debug("Timespent for version = " + timespent);
		return timespent;
	}

	/**
	 * Convert all version data to maps ready for the template.
	 * 
	 * Here all the numbers are converted with {@link NumberFormat} to make them translatable on the template. Versions of the project without
	 * worklogs are added with empty time spent values.
	 * 
	 * @param timespentPerVersion
	 *            Map with each value for the version identifier (or "-" for value without version).
	 * @param issues
	 *            Issue[] Array with all the issues.
	 * @param totalTimespent
	 *            Total timespent used to calculate the percentage of each version.
	 * @param projectObj
	 *            the project obj
	 * @return {@link List} of generated map elements that contain version objects encapsulated on maps ready for velocity.
	 */
	public static List<Map<String, Object>> generateVersionObjects(Map<String, Long> timespentPerVersion, Issue[] issues, Long totalTimespent,
			Project projectObj) {
		// One map is built per key of timespentPerVersion, then one per project version without
		// logged time. Each project version therefore appears once, and the "-" row appears only
		// when there were worklogs without a version.
		List<Map<String, Object>> versionMaps = new ArrayList<Map<String, Object>>();
		NumberFormat number = FormatUtils.getNumber();
		NumberFormat percent = FormatUtils.getPercentage();

		for (Map.Entry<String, Long> entry : timespentPerVersion.entrySet()) {
			Map<String, Object> map = new HashMap<String, Object>();
			String id = entry.getKey();
			String vname = "None";
			Version auxVersion = null;
			// "-" is the no-version group. Any other key must be a numeric version id that the
			// version manager knows.
			if (!"-".equals(id)) {
				auxVersion = ComponentAccessor.getVersionManager().getVersion(Long.parseLong(id));
				vname = auxVersion.getName();
				map.put(MapField.RELEASED, auxVersion.isReleased());
				map.put(MapField.ARCHIVED, auxVersion.isArchived());
				map.put("releaseDate", getReleaseDateFormatted(auxVersion));
				map.put("startDate", getStartDateFormatted(auxVersion));
			}
			Long[] time = null;
			// Estimates cover all issues of the version, while time spent comes from worklogs
			// already filtered by date.
			if (auxVersion == null) {
				time = IssueUtil.getTotalIssueTimeWithNoVersion(issues);
			} else {
				time = IssueUtil.getTotalIssueTime(issues, auxVersion);
			}
			Long timeEstimated = time[TimeIndex.ESTIMATED];
			Long timeSpent = entry.getValue();
			Long timeRemaining = time[1];
			if (timeSpent == null) {
				timeSpent = 0L;
			}
			map.put(MapField.ID, id);
			map.put(MapField.NAME, vname);
			// All values are stored as localized strings in hours; for example, 5400 seconds
			// becomes 1.5.
			map.put(MapField.ESTIMATED, number.format(timeEstimated.longValue() / (double) IssueUtil.SECONDS_PER_HOUR));
			map.put(MapField.TIMESPENT, number.format(timeSpent.longValue() / (double) IssueUtil.SECONDS_PER_HOUR));
			map.put(MapField.REMAINING, number.format(timeRemaining.longValue() / (double) IssueUtil.SECONDS_PER_HOUR));
			// This is the share of totalTimespent. Because an issue with several fix versions adds
			// to each of them, shares can sum above 100%. A totalTimespent of 0 gives a
			// floating-point NaN or infinity, not an exception.
			map.put(MapField.PERCENT, percent.format((double) timeSpent.longValue() / totalTimespent.longValue()));
			// Expected is spent plus remaining, and deviation is estimate minus spent. For
			// example, estimated 36000, spent 18000 and remaining 7200 give expected 7 and
			// deviation 5.
			map.put(MapField.EXPECTED, number.format((double) (timeSpent.longValue() + timeRemaining.longValue()) / IssueUtil.SECONDS_PER_HOUR));
			map.put(MapField.ESTIMATED_DEVIATION, number.format((double) (timeEstimated.longValue() - timeSpent.longValue()) / IssueUtil.SECONDS_PER_HOUR));
			versionMaps.add(map);
			LOG.debug("Version " + vname + " - Estimated/timespent/remaining: " + timeEstimated + "/" + timeSpent + "/" + timeRemaining);
		}

		// Project versions without worklogs
		List<Version> allVersions = ComponentAccessor.getVersionManager().getVersions(projectObj);
		for (Version version : allVersions) {
			if (!timespentPerVersion.containsKey(version.getId().toString())) {
				Long[] totals = IssueUtil.getTotalIssueTime(issues, version);
				// Index 0 is estimated and index 1 is remaining, the two-slot layout of that
				// overload.
				double estimated = totals[0].longValue() / (double) IssueUtil.SECONDS_PER_HOUR;
				double remaining = totals[1].longValue() / (double) IssueUtil.SECONDS_PER_HOUR;
				Map<String, Object> versionMap = generateEmptyVersionMap(version, number.format(estimated), number.format(remaining));
				versionMaps.add(versionMap);
			}
		}

		return versionMaps;
	}

	/**
	 * Generate empty version map.
	 * 
	 * @param auxVersion
	 *            Version to generate the map
	 * @param estimated
	 *            the estimated
	 * @param remaining
	 *            the remaining
	 * @return the map
	 */
	public static Map<String, Object> generateEmptyVersionMap(Version auxVersion, String estimated, String remaining) {
		// Time spent is zero, so expected equals remaining and the deviation equals the estimate.
		// Estimate and remaining arrive already formatted by the caller.
		Map<String, Object> map = new HashMap<String, Object>();
		// Values without time spent are initialized to 0
		map.put(MapField.ID, auxVersion.getId().toString());
		map.put(MapField.NAME, auxVersion.getName());
		map.put(MapField.RELEASED, auxVersion.isReleased());
		map.put(MapField.ARCHIVED, auxVersion.isArchived());
		map.put("releaseDate", getReleaseDateFormatted(auxVersion));
		map.put("startDate", getStartDateFormatted(auxVersion));
		map.put(MapField.ESTIMATED, estimated);
		map.put(MapField.TIMESPENT, "0");
		map.put(MapField.REMAINING, remaining);
		map.put(MapField.PERCENT, "0%");
		map.put(MapField.EXPECTED, remaining);
		map.put(MapField.ESTIMATED_DEVIATION, estimated);
		return map;
	}

	/**
	 * Get release date format string by version object.
	 * 
	 * @param auxVersion
	 *            the aux version
	 * @return the release date formatted
	 */
	public static String getReleaseDateFormatted(Version auxVersion) {
		DateFormat df = FormatUtils.getDate();
		Date date = auxVersion.getReleaseDate();
		// Missing dates are shown as "-", like other empty values.
		String dateStr = "-";
		if (date != null) {
			dateStr = df.format(date);
		}
		return dateStr;
	}

	/**
	 * Get start date format string by version object.
	 * 
	 * @param auxVersion
	 *            the aux version
	 * @return the start date formatted
	 */
	public static String getStartDateFormatted(Version auxVersion) {
		DateFormat df = FormatUtils.getDate();
		Date date = auxVersion.getStartDate();
		String dateStr = "-";
		if (date != null) {
			dateStr = df.format(date);
		}
		return dateStr;
	}

	/**
	 * Generates the unknown version map if there is unknown worklog with users or use previous object in map and add to it the information about
	 * estimated and remaining times for null versions.
	 * 
	 * @param versions
	 *            the versions
	 * @param issues
	 *            the issues
	 * @return the unknown version object
	 */
	public static Map<String, Object> generateUnknowVersionObject(List<Map<String, Object>> versions, Issue[] issues) {
		// Reuses the "-" row produced by generateVersionObjects when present; if there are
		// several, the last one wins. Otherwise a fresh row with zero time spent is built.
		Map<String, Object> nullFV = new HashMap<String, Object>();
		for (Map<String, Object> version : versions) {
			if ("-".equals(version.get(MapField.ID))) {
				LOG.debug("Worklogs without version " + version.get(MapField.ID) + " - Estimated/timespent/remaining: "
						+ version.get(MapField.ESTIMATED) + "//" + version.get(MapField.TIMESPENT) + "/" + version.get(MapField.REMAINING));
				nullFV = version;
			}
		}
		Long[] totalTime = IssueUtil.getTotalIssueTimeWithNoVersion(issues);
		NumberFormat number = FormatUtils.getNumber();
		// In both branches, estimated and remaining are recomputed from issues without a fix
		// version. When the row is reused, the map is modified in place, so the change also shows
		// in the versions list.
		if (nullFV.isEmpty()) {
			nullFV.put(MapField.ID, "-");
			nullFV.put(MapField.NAME, "None");
			nullFV.put(MapField.ESTIMATED, number.format(totalTime[TimeIndex.ESTIMATED].longValue() / (double) IssueUtil.SECONDS_PER_HOUR));
			nullFV.put(MapField.TIMESPENT, "0");
			nullFV.put(MapField.REMAINING, number.format(totalTime[1].longValue() / (double) IssueUtil.SECONDS_PER_HOUR));
			nullFV.put(MapField.PERCENT, "0%");
			nullFV.put(MapField.EXPECTED, nullFV.get(MapField.REMAINING));
			nullFV.put(MapField.ESTIMATED_DEVIATION, nullFV.get(MapField.ESTIMATED));
		} else {
			nullFV.put(MapField.ESTIMATED, number.format(totalTime[TimeIndex.ESTIMATED].longValue() / (double) IssueUtil.SECONDS_PER_HOUR));
			nullFV.put(MapField.REMAINING, number.format(totalTime[1].longValue() / (double) IssueUtil.SECONDS_PER_HOUR));
		}
		return nullFV;
	}
}
