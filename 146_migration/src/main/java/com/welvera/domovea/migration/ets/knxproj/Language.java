/*
 * JAXB binding for a Language element: the Identifier attribute plus repeated TranslationUnit
 * children, whose list is handed out through ObjectUtils.clone instead of as the field itself.
 */
package com.welvera.domovea.migration.ets.knxproj;

import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class Language {
	@XmlAttribute(name = "Identifier")
	private String identifier;
	@XmlElement(name = "TranslationUnit")
	private List<TranslationUnit> translationUnits;

	public String getIdentifier() {
		return identifier;
	}

	public List<TranslationUnit> getTranslationUnits() {
		return ObjectUtils.clone(translationUnits);
	}

}
