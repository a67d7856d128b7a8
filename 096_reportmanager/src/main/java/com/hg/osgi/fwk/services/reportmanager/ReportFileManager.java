/*
 * Contract for saving PDF bytes under a relative path; I/O failures surface as IOException.
 */
package com.hg.osgi.fwk.services.reportmanager;

import java.io.IOException;

public interface ReportFileManager {
    String saveToFile(byte[] pdfContent, String fileRelativePathName) throws IOException;
}
