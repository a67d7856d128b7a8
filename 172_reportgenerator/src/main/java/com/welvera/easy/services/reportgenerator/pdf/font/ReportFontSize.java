/*
 * Point sizes for report text, read by ReportFont when its constants are built. Several entries
 * share a value; for example, TABLE_HEADER_FONT_SIZE and COVER_CONTENT_FONT_SIZE are both 10.
 */
package com.welvera.easy.services.reportgenerator.pdf.font;

public enum ReportFontSize {

	DOCUMENT_TITLE_FONT_SIZE(24f), VIEW_TITLE_FONT_SIZE(14f), COVER_LABEL_FONT_SIZE(12f), COVER_LABEL_FONT_SIZE_2(12f), COVER_CONTENT_FONT_SIZE(10f), DATE_COVER_FONT_SIZE(11f), TABLE_HEADER_FONT_SIZE(10f), TABLE_CONTENT_FONT_SIZE(8f), FOOTER_INSTALLATION_FONT_SIZE(10f), FOOTER_PAGE_NUMBER_FONT_SIZE(12f);

	private final float fontSize;

	private ReportFontSize(float fontSize) {
		this.fontSize = fontSize;
	}

	public float getFontSize() {
		return fontSize;
	}

}
