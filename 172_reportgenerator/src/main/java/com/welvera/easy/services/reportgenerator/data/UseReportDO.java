package com.welvera.easy.services.reportgenerator.data;

import com.hg.osgi.fwk.services.reportgenerator.ReportDO;

/**
 * The use (category) of a channel as the report shows it: its icon code, its translated name and
 * whether it is worth showing (the common and "none" categories are not).
 */
public class UseReportDO implements ReportDO {

	/**
	 * All fields are final and set only in the constructor, so an instance never changes after it
	 * is built.
	 */
	private final String icon;
	private final String translatedUse;
	private final boolean displayableUse;

	/**
	 * @param icon the icon code
	 * @param translatedUse the translated use name
	 * @param displayableUse whether the report shows this use
	 */
	public UseReportDO(String icon, String translatedUse, boolean displayableUse) {
		this.icon = icon;
		this.translatedUse = translatedUse;
		this.displayableUse = displayableUse;
	}

	public String getIcon() {
		return icon;
	}

	public String getTranslatedUse() {
		return translatedUse;
	}

	/**
	 * This returns the flag given to the constructor. The report uses it to decide whether this
	 * use is shown.
	 */
	public boolean isDiplayableUse() {
		return displayableUse;
	}
}
