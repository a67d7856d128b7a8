package com.hg.osgi.fwk.services.reportgenerator;

/**
 * <b>
 * {@link ReportDO} is our expert system model. This model has to be use to
 * extract some data from our business Do. Then these data will be part of the
 * {@link ReportData} taht allows generating reports.</b>
 * 
 */
public interface ReportDO {
}
