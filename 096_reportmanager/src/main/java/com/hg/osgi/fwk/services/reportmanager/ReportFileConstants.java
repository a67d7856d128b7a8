/*
 * Shared constants for report files: the PDF file extension and a default base directory path.
 */
package com.hg.osgi.fwk.services.reportmanager;

public class ReportFileConstants {
    public static final String REPORT_EXTENSION = ".pdf";

    public static final String PROP_BASE_PATH_DEFAULT_VALUE = "/root/data/installations/";

    private ReportFileConstants() {
    }
}
