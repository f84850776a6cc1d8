package es.jaltanix.jira.plugins.stats.util;

/**
 * This class is useful to transform JAVA objects to Maps so the data about this object can be used within Velocity template. Templates just use
 * Maps to add the information rendered on the page so this class helps to use JAVA objects to make the template code easier to maintain.
 * 
 * These values are placed into the map as keys and then can be used in templates.
 */
public final class MapField {

	/** The Constant ID. */
	public static final String ID = "id";

	/** The Constant VALUE. */
	public static final String VALUE = "value";

	/** The Constant NAME. */
	public static final String NAME = "name";

	/** The Constant ICON_URL. */
	public static final String ICON_URL = "iconUrl";

	/** The Constant COLOR. */
	public static final String COLOR = "color";

	/** The Constant TIMESPENT_CHART. */
	public static final String TIMESPENT_CHART = "timespent-chart";

	/** The Constant TIMESPENT. */
	public static final String TIMESPENT = "timespent";

	/** The Constant REMAINING. */
	public static final String REMAINING = "remaining";

	/** The Constant PERCENT. */
	public static final String PERCENT = "percent";

	/** The Constant EXPECTED. */
	public static final String EXPECTED = "expected";

	/** The Constant ESTIMATED_DEVIATION. */
	public static final String ESTIMATED_DEVIATION = "estimatedDeviation";

	/** The Constant ESTIMATED. */
	public static final String ESTIMATED = "estimated";

	/** The Constant RELEASED. */
	public static final String RELEASED = "released";

	/** The Constant ARCHIVED. */
	public static final String ARCHIVED = "archived";

	/** The Constant OBJECT. */
	public static final String OBJECT = "object";

	/** The Constant AVATAR. */
	public static final String AVATAR = "avatar";

	/** The Constant UNKOWN_USER. */
	public static final String UNKOWN_USER = "unknownUser";

	/** The Constant CONTRACTED. */
	public static final String CONTRACTED = "contracted";

	/**
	 * Instantiates a new map field.
	 * 
	 * Private constructor to private a constant class.
	 */
	private MapField() {
		// Throws rather than staying empty, so even reflective construction fails. The values are
		// the map keys read by the Velocity templates, so changing a value requires the same
		// change in the templates.
		throw new IllegalAccessError("Constant class");
	}

}
