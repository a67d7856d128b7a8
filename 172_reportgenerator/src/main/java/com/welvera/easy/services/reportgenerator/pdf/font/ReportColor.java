/*
 * Fixed palette of AWT colors for report text; PdfFontService uses each constant as a cache key
 * and applies its color to the fonts it builds.
 */
package com.welvera.easy.services.reportgenerator.pdf.font;

import java.awt.Color;

public enum ReportColor {


	WHITE(Color.WHITE), BLUE(new Color(0, 158, 224)), GREY(new Color(85, 81, 105)), BLACK(new Color(30, 29, 54));

	private final Color baseColor;

	private ReportColor(Color baseColor) {
		this.baseColor = baseColor;
	}

	public Color getBaseColor() {
		return baseColor;
	}

}
