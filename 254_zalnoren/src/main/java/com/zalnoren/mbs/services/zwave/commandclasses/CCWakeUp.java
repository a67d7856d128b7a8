package com.zalnoren.mbs.services.zwave.commandclasses;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The Wake Up Command Class lets a sleeping device tell the controller that it is awake and lets
 * the controller set how often it wakes up and which node it notifies.
 */
@ProviderType
public interface CCWakeUp extends ZWaveCommandClass {

	/**
	 * Wake up interval and notified node, as reported by a version 1 device.
	 */
	public static class WakeUpIntervalReport {
		/** node that receives the wake up notifications (-1: not given) */
		public final int node;
		/** wake up interval in seconds (-1: not given) */
		public final int interval;
		/** version of the command class that gave this report (1 or 2) */
		public final int version;

		/**
		 * This public constructor always makes a version 1 report.
		 */
		public WakeUpIntervalReport(int node, int interval) {
			this(node, interval, 1);
		}

		/**
		 * This copies the version too.
		 */
		public WakeUpIntervalReport(WakeUpIntervalReport other) {
			this(other.node, other.interval, other.version);
		}

		/**
		 * The constructor is package-private, so code outside this package can only get version 1
		 * (from the public constructor) or version 2 (from WakeUpIntervalReportV2).
		 */
		WakeUpIntervalReport(int node, int interval, int version) {
			this.node = node;
			this.interval = interval;
			this.version = version;
		}

		@java.lang.Override
		public boolean equals(Object o) {
			// This compares classes rather than using instanceof. A version 1 report therefore
			// never equals a V2 report with the same node and interval, which keeps equals
			// symmetric. The V2 cast relies on this check.
			if (o == null || o.getClass() != getClass()) {
				return false;
			}
			WakeUpIntervalReport r = (WakeUpIntervalReport) o;
			return r.node == node && r.interval == interval && r.version == version;
		}

		@java.lang.Override
		public int hashCode() {
			// For example, node 1, interval 3600 and version 1 give (31 + 3600) * 31 + 1 = 112562.
			// It uses exactly the fields equals compares.
			return (node * 31 + interval) * 31 + version;
		}
	}

	/**
	 * Wake up interval report of a version 2 device, with the interval limits it accepts.
	 */
	public static class WakeUpIntervalReportV2 extends WakeUpIntervalReport {
		/** minimum, maximum and default interval, and interval step, in seconds */
		public final int min, max, def, step;

		public WakeUpIntervalReportV2(int node, int interval, int min, int max, int def, int step) {
			super(node, interval, 2);
			this.min = min;
			this.max = max;
			this.def = def;
			this.step = step;
		}

		/**
		 * The version is not copied; it is always 2 through this(...).
		 */
		public WakeUpIntervalReportV2(WakeUpIntervalReportV2 other) {
			this(other.node, other.interval, other.min, other.max, other.def, other.step);
		}

		@java.lang.Override
		public boolean equals(Object o) {
			if (!super.equals(o)) {
				return false;
			}
			// super.equals has already checked that both objects have the same class, so this cast
			// cannot fail.
			WakeUpIntervalReportV2 r = (WakeUpIntervalReportV2) o;
			return r.min == min && r.max == max && r.def == def && r.step == step;
		}

		@java.lang.Override
		public int hashCode() {
			// This extends the parent hash with the limits, so reports that are equal keep equal
			// hashes.
			return ((super.hashCode() * 31 + min) * 31 + max) * 31 + def * 7 + step;
		}
	}

	/**
	 * @return a copy of the last report read from the device, or null if none is known
	 */
	WakeUpIntervalReport getCachedWakeUpInterval();

	/**
	 * Reads the wake up interval from the device.
	 * @return the report; a {@link WakeUpIntervalReportV2} for a version 2 device
	 * @throws java.io.IOException on communication failure
	 */
	WakeUpIntervalReport getWakeUpInterval() throws java.io.IOException;

	/**
	 * Sets the wake up interval and the node to notify.
	 * @param seconds the interval in seconds
	 * @param nodeId the node that receives the wake up notifications
	 * @throws java.io.IOException on communication failure
	 */
	void setWakeUpInterval(int seconds, int nodeId) throws java.io.IOException;

	/**
	 * Tells the awake device that no more information follows, so it may sleep again.
	 * @throws java.io.IOException on communication failure
	 */
	void sendWakeUpNoMoreInfo() throws java.io.IOException;
}
