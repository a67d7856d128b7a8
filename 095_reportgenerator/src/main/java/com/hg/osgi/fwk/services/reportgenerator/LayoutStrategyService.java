package com.hg.osgi.fwk.services.reportgenerator;

/**
 * 
 * This interface gives everything that a LayoutStrategy member should know:
 * how to render its report Data and which type and format it handles.
 *
 * @param <T>
 *            the type of the report Data.
 */
public interface LayoutStrategyService<T extends ReportData> {
	/**
	 * This method calls layout strategy with corresponding report
	 * datas(@see ReportData).
	 * 
	 * @param data
	 *            the report data to render.
	 */
	void renderData(T data);

	/**
	 * This method allow detecting is a {@link LayoutStrategyService} matches with 
	 * corresponding type and format
	 * 
	 * @param type
	 *            the report type.
	 * @param format
	 *            the report format.
	 * @return true if this strategy handles the given type and format.
	 */
	boolean doMatch(String type, String format);

}
