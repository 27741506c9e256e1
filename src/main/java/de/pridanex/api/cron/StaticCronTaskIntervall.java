package de.pridanex.api.cron;

/**
 * Feste Intervalle für statische Jobs der Cron-Engine mit ihrem Quartz-Cron-Ausdruck.
 */
public enum StaticCronTaskIntervall {
	/** täglich um 03:00 Uhr */
	DAILY("0 0 3 * * ?"),
	/** sonntags um 04:00 Uhr */
	WEEKLY("0 0 4 ? * SUN");

	private final String cronExpression;

	/**
	 * Quartz field order is seconds, minutes, hours, day of month, month, day of week. "?" leaves
	 * one of the two day fields unset.
	 */
	StaticCronTaskIntervall(String cronExpression) {
		this.cronExpression = cronExpression;
	}

	public String getCronExpression() {
		return cronExpression;
	}
}
