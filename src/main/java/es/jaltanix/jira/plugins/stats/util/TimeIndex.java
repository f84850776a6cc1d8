package es.jaltanix.jira.plugins.stats.util;

/**
 * Static class to make easier access the time array converted to velocity template.
 */
public final class TimeIndex {

	/** The Constant ESTIMATED. */
	public static final int ESTIMATED = 0;

	/** The Constant TIMESPENT. */
	public static final int TIMESPENT = 1;

	/** The Constant REMAINING. */
	public static final int REMAINING = 2;

	/**
	 * Private constructor for constant class.
	 */
	private TimeIndex() {
		// Throws even on reflective construction. The indices must stay 0, 1, 2 to match
		// three-slot time arrays.
		throw new IllegalAccessError("Constant class");
	}

}
