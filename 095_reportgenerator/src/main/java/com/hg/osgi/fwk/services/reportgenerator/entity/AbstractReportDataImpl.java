/*
 * Keeps the report description map given at construction and bases hashCode and equals on that map
 * alone, leaving the file and display names to subclasses. Because equals accepts any
 * AbstractReportDataImpl, two instances of different subclasses with equal descriptions compare
 * equal and hash alike. equals handles identity, null and type first, then hands the map
 * comparison to compareDescription.
 */
package com.hg.osgi.fwk.services.reportgenerator.entity;

import com.hg.osgi.fwk.services.reportgenerator.ReportData;

import java.util.Map;

/**
 * 
 * Base class for report data; equality is based on the report description.
 */
public abstract class AbstractReportDataImpl implements ReportData {

	/**
	 * Report Type Key
	 */
	public static final String REPORT_TYPE = "REPORT_TYPE";

	/**
	 * Report Format Key
	 */
	public static final String REPORT_FORMAT = "REPORT_FORMAT";

	/**
	 * Language key
	 */
	public static final String LANGUAGE = "language";

	/**
	 * Stored by reference and never copied, so later changes to the caller's map show through
	 * getReportDescription and shift both equality and hash.
	 */
	private Map<String, String> reportDescription;

	/**
	 * Constructor
	 * 
	 * @param reportDescription
	 *            this map helps making configuration.
	 */
	public AbstractReportDataImpl(final Map<String, String> reportDescription) {
		this.reportDescription = reportDescription;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.hg.osgi.fwk.services.reportgenerator.ReportData#getReportDescription()
	 */
	@Override
	public Map<String, String> getReportDescription() {
		return this.reportDescription;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.hg.osgi.fwk.services.reportgenerator.ReportData#getFileName()
	 */
	@Override
	public abstract String getFileName();

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null description contributes 0, giving 31 * 1 + 0 = 31; equal maps give equal hashes,
		// which keeps hashCode consistent with equals.
		result = prime
				* result + ((this.reportDescription == null) ? 0 : this.reportDescription.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		boolean equals = false;
		if (this == obj) {
			equals = true;
		} else if (obj == null) {
			equals = false;
		} else if (!(obj instanceof AbstractReportDataImpl)) {
			equals = false;
		} else {
			// The instanceof check above ensures the cast inside compareDescription cannot fail.
			equals = compareDescription(obj);
		}
		return equals;
	}

	private boolean compareDescription(final Object obj) {
		boolean equals = false;
		final AbstractReportDataImpl other = (AbstractReportDataImpl) obj;
		// Two null descriptions count as equal; null against a non-null map does not.
		if (this.reportDescription == null) {
			if (other.reportDescription != null) {
				equals = false;
			} else {
				equals = true;
			}
		} else if (!(this.reportDescription.equals(other.reportDescription))) {
			equals = false;
		} else {
			equals = true;
		}
		return equals;
	}

}
