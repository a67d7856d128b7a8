/*
 * Classpath resource paths, font aliases, separators, icon glyph codes, a date pattern and page
 * geometry for the PDF report generator, held as static constants in a class that cannot be
 * instantiated. The paths are classpath-relative, so the images and fonts must sit under that
 * package in the built resources.
 */
package com.welvera.easy.services.reportgenerator.utils;

import com.lowagie.text.Rectangle;

/**
 * Constant for pdf generator reports
 */
public class PdfGeneratorConstants {

	// Constants
	public static final String LOGO_WELVERA = "com/welvera/easy/services/reportgenerator/pdf/font/logo_welvera.png";
	public static final String LOGO_EASY = "com/welvera/easy/services/reportgenerator/pdf/font/logo_easy.png";
	public static final String ICON_FONT_ALIAS = "easytool_icons";
	public static final String ICON_FONT = "com/welvera/easy/services/reportgenerator/pdf/font/easytool_icons.ttf";
	public static final String ARIAL_FONT = "com/welvera/easy/services/reportgenerator/pdf/font/arial.ttf";
	public static final String ARIAL_FONT_ALIAS = "Arial";
	/**
	 * Identity-H is the PDF horizontal identity encoding, which lets an embedded TrueType font be
	 * addressed by Unicode rather than by a single-byte code page.
	 */
	public static final String FONT_ENCODING = "Identity-H"; // Font support

	// Strings
	public static final String NEW_LINE = "\n";
	public static final String USE_SEPARATOR = ", ";
	public static final String UNION_SEPARATOR = " - ";
	public static final String SPACE = " ";
	public static final String EMPTY_STRING = "";
	public static final String COLON = ":";
	public static final String SEMI_COLON = ";";
	public static final String COMMA = ", ";

	// Icon's CODES
	public static final String PRODUCT_ICON_CODE = "\uE6A1";
	public static final String INPUT_ICON_CODE = "\uE64A";
	public static final String OUTPUT_ICON_CODE = "\uE67B";
	public static final String PARAMETER_ICON_CODE = "\uE684";
	public static final String LINK_ICON_CODE = "\uE656";
	public static final String RF_ICON_CODE = "\uE6A5";

	// PDF FORMAT
	public static final String PDF_FORMAT = "PDF";
	public static final String TXA100_TYPE = "TXA100";

	// Patterns
	public static final String DATE_PATTERN = "dd/MM/yyyy - HH:mm";

	// Format
	public static final Rectangle CONTENT_PAGE = new Rectangle(36F, 36F, 545F,
			792F);
	public static final Rectangle CONTENT_MARGIN = new Rectangle(36F, 50F, 36F,
			100F);
	public static final Rectangle COVER_PAGE = new Rectangle(36F, 36F, 545F,
			300F);
	public static final Rectangle COVER_MARGIN = new Rectangle(10F, 50F, 10F,
			270F);

	private PdfGeneratorConstants() {
	}
}
