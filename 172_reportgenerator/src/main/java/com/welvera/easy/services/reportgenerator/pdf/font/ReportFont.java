/*
 * Names each text style used in reports by pairing a base-font alias, a size taken from
 * ReportFontSize and an iText style flag. PdfFontService looks up the alias among its loaded base
 * fonts and builds a Font from the size and style.
 */
package com.welvera.easy.services.reportgenerator.pdf.font;

import com.lowagie.text.Font;

public enum ReportFont {

	/**
	 * Every alias must equal one passed to loadBaseFont in PdfFontService, which here means Arial
	 * or easytool_icons. Any other alias makes getFont build its Font with a null base font.
	 */
	ITALIC_TABLE_CONTENT_FONT("Arial", ReportFontSize.TABLE_CONTENT_FONT_SIZE, Font.ITALIC),
	TABLE_CONTENT_FONT("Arial", ReportFontSize.TABLE_CONTENT_FONT_SIZE, Font.NORMAL),
	BOLD_TABLE_CONTENT_FONT("Arial", ReportFontSize.TABLE_CONTENT_FONT_SIZE, Font.BOLD),
	ICON_TABLE_CONTENT_FONT("easytool_icons", ReportFontSize.TABLE_CONTENT_FONT_SIZE, Font.BOLD),
	TABLE_HEADER_FONT("Arial", ReportFontSize.TABLE_HEADER_FONT_SIZE, Font.BOLD),
	ICON_TABLE_HEADER_FONT("easytool_icons", ReportFontSize.TABLE_HEADER_FONT_SIZE, Font.BOLD),
	FOOTER_INSTALLATION_NAME_FONT("Arial", ReportFontSize.FOOTER_INSTALLATION_FONT_SIZE, Font.ITALIC),
	FOOTER_PAGE_NUMBER_FONT("Arial", ReportFontSize.FOOTER_PAGE_NUMBER_FONT_SIZE, Font.NORMAL),
	DATE_COVER_FONT("Arial", ReportFontSize.DATE_COVER_FONT_SIZE, Font.NORMAL),
	DATE_COVER_TITLE_FONT("Arial", ReportFontSize.DATE_COVER_FONT_SIZE, Font.BOLD),
	COVER_FONT("Arial", ReportFontSize.COVER_CONTENT_FONT_SIZE, Font.NORMAL),
	VIEW_TITLE_FONT("Arial", ReportFontSize.VIEW_TITLE_FONT_SIZE, Font.BOLD),
	COVER_LABEL_FONT_2("Arial", ReportFontSize.COVER_LABEL_FONT_SIZE_2, Font.BOLD),
	COVER_LABEL_FONT("Arial", ReportFontSize.COVER_LABEL_FONT_SIZE, Font.BOLD),
	DOCUMENT_TITLE_FONT("Arial", ReportFontSize.DOCUMENT_TITLE_FONT_SIZE, Font.BOLD);

	private final float fontSize;
	private final int fontStyle;
	private final String fontAlias;

	private ReportFont(String fontAlias, ReportFontSize fontSize, int fontStyle) {
		// The size is copied out as a float, so the constant keeps no reference to its
		// ReportFontSize.
		this.fontSize = fontSize.getFontSize();
		this.fontStyle = fontStyle;
		this.fontAlias = fontAlias;
	}

	public float getFontSize() {
		return fontSize;
	}

	public int getFontStyle() {
		return fontStyle;
	}

	public String getFontAlias() {
		return fontAlias;
	}
}
