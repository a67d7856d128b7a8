package com.welvera.easy.services.reportgenerator.data;

import com.hg.osgi.fwk.services.reportgenerator.ReportDO;

/**
 * The user function of a generic channel as the report shows it: its icon code and translated
 * name.
 */
public class FunctionReportDO implements ReportDO {

	private final String icon;
	private final String translatedFunction;

	/**
	 * @param icon the icon code
	 * @param translatedFunction the translated function name
	 */
	public FunctionReportDO(String icon, String translatedFunction) {
		// Both values may be null. The channel report then shows null and does not fall back to
		// the use.
		this.icon = icon;
		this.translatedFunction = translatedFunction;
	}

	public String getIcon() {
		return icon;
	}

	public String getTranslatedFunction() {
		return translatedFunction;
	}
}
