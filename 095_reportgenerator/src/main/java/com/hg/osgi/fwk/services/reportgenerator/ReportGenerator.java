package com.hg.osgi.fwk.services.reportgenerator;

/**
 * 
 * This interface gives everything that a ReportGenerator member should know:
 * how to generate its report and which type and format it handles.
 * 
 * @param <T>
 *            the type of the report Data.
 */
public interface ReportGenerator<T extends ReportData> {

	/**
	 * This method allow using the corresponding ReportData to create a report.
	 * The strategy implemented by ReportGenerator creates the concrete
	 * implementation of the report.
	 * 
	 * @param data
	 *            a existing ReportData.
	 * @return A byte array stream corresponding to the generated report.
	 */
	byte[] generateReport(T data);

	/**
	 * This method allows to get an internal identifier model that helps to detect
	 * what type of data the code is capable of managing {@link ReportGenerator}.
	 * 
	 * @return The String identifier
	 */
	String getType();

	/**
	 * This method allows to get the format of this report.
	 * 
	 * @return The String corresponding to the format.
	 */
	String getFormat();
	
}
