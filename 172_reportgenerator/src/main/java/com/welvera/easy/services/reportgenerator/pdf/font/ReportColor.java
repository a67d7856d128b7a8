package com.welvera.easy.services.reportgenerator.pdf.font;

import com.itextpdf.text.BaseColor;

public enum ReportColor {


	/**
	 * RGB values 0 to 255; WHITE reuses the library constant.
	 */
	WHITE(BaseColor.WHITE), BLUE(new BaseColor(0, 158, 224)), GREY(new BaseColor(85, 81, 105)), BLACK(new BaseColor(30, 29, 54));

	private final BaseColor baseColor;

	private ReportColor(BaseColor baseColor) {
		this.baseColor = baseColor;
	}

	public BaseColor getBaseColor() {
		return baseColor;
	}

}
