package com.hg.osgi.fwk.services.reportmanager.entity;

/**
 * The outcome of a report generation: its state and, when done, the PDF content with the file
 * name to save it under and the name to show for it.
 */
public class ReportResult {

	private final ReportState state;

	/**
	 * Null unless the generation produced content; check the state before reading it.
	 */
	private final byte[] report;

	private final String fileName;

	private final String displayName;

	/**
	 * @param state the state of the generation
	 * @param report the PDF content, or null
	 * @param fileName the relative file name to save the report under
	 * @param displayName the name shown for the report
	 */
	public ReportResult(final ReportState state, final byte[] report, final String fileName,
			final String displayName) {
		this.state = state;
		this.report = report;
		this.fileName = fileName;
		this.displayName = displayName;
	}

	public ReportState getState() {
		return state;
	}

	/**
	 * Returns the array itself, not a copy, so callers must not modify it.
	 */
	public byte[] getReport() {
		return report;
	}

	public String getFileName() {
		return fileName;
	}

	public String getDisplayName() {
		return displayName;
	}
}
