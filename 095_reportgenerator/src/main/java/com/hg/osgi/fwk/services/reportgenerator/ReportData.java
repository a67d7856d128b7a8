package com.hg.osgi.fwk.services.reportgenerator;

import java.util.Map;

/**
 * <b>
 * {@link ReportData} is our data communication model. This model is built by
 * {@link ReportDataBuilder} and holds the data that allows generating
 * reports.</b>
 * 
 * @see AbstractReportDataImpl
 * 
 */
public interface ReportData {

	/**
	 * getReportDescription a Map describing the report
	 * 
	 * @return the report description.
	 */
	Map<String, String> getReportDescription();

	/**
	 * fileName the complete filename without path
	 * 
	 * @return the file name.
	 */
	String getFileName();

	/**
	 * getDisplayName
	 * 
	 * @return the name to display.
	 */
	String getDisplayName();
}
