package com.hg.osgi.fwk.rest.reportmanager.services;

import javax.ws.rs.core.Response;

/**
 * Interface for the implementation of the REST service
 *
 */
public interface ReportManagerRestService {

    /**
     * Generate the report based on the field description pass in method's parameter
     *
     * @param language
     * @param description
     * @return a Response containing the name of the saved report file
     */
    public abstract Response generateReport(final String language, String description);

    /**
     * Retrieve the generated report designated by filename
     *
     * @param filename
     * @param displayname
     * @return a Response containing the file
     */
    public abstract Response getReportHttp(String filename, String displayname);

}
