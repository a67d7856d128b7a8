/*
 * Contract for generating a report from string key-value inputs and asking whether a generation is
 * running.
 */
package com.hg.osgi.fwk.services.reportmanager;

import com.hg.osgi.fwk.services.reportmanager.entity.ReportResult;

import java.util.Map;

public interface ReportManager {
    ReportResult generateReport(Map<String, String> repDataInputs);

    Boolean isGenerationInProgress();
}
