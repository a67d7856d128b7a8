package com.hg.osgi.fwk.services.reportgenerator;

import java.util.Map;

/**
 * 
 * This interface gives everything that a ModelExtractor member should know:
 * how to build its Data and which type it handles.
 * <p>
 * <b>Note</b> : This is our expert system model builder. The
 * {@link ReportDataBuilder} have to implement getData method to build the
 * {@link ReportData} for the {@link ReportGenerator}.
 * </b>
 * </p>
 * 
 * @see {@link ReportData}
 * @see {@link AbstractReportDataImpl}
 * 
 *
 * @param <T>
 *            Data Type of the ModelExtractor.
 */
public interface ReportDataBuilder<T extends ReportData> {
	/**
	 * This method builds the corresponding {@link ReportData} from the given
	 * properties.
	 * 
	 * @param properties
	 *          the report description.
	 * @return a new {@link ReportData}
	 */
	T getData(final Map<String, String> properties);

	/**
	 * This method allows to get an internal identifier model that helps to detect
	 * what type of data the code is capable of managing.
	 * 
	 * @return The String identifier
	 */
	String getType();

}
