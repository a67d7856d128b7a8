/*
 * Writes a PDF's bytes to a path relative to a fixed base folder and hands back that same relative
 * path for later lookup.
 */
package com.hg.osgi.fwk.services.reportmanager.impl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

import com.hg.osgi.fwk.services.reportmanager.ReportFileConstants;
import com.hg.osgi.fwk.services.reportmanager.ReportFileManager;

/**
 * Saves generated reports under the installations folder
 * ({@link ReportFileConstants#PROP_BASE_PATH_DEFAULT_VALUE}), where the reporting resource serves them.
 */
@Component(immediate = true)
@Service(ReportFileManager.class)
public class ReportFileManagerImpl implements ReportFileManager {

	@Override
	public String saveToFile(final byte[] pdfContent, final String fileRelativePathName) throws IOException {
		final File file = new File(ReportFileConstants.PROP_BASE_PATH_DEFAULT_VALUE, fileRelativePathName);
		// Creates any missing folders of the relative path first, so a name such as
		// "site/report.pdf" lands in base/site; Files.write then creates the file or overwrites an
		// existing one.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), pdfContent);
		return fileRelativePathName;
	}
}
