/*
 * Collects the repeated Translation children of a TranslationElement and returns them through
 * ObjectUtils.clone.
 */
package com.welvera.domovea.migration.ets.knxproj;

import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class TranslationElement {
	@XmlElement(name = "Translation")
	private List<Translation> translations;

	public List<Translation> getTranslations() {
		return ObjectUtils.clone(translations);
	}

}
