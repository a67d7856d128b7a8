/*
 * AbstractJAXBRef subtype collecting repeated TranslationElement children; together with Language,
 * TranslationElement and Translation it forms the nested translation tree read from the XML.
 */
package com.welvera.domovea.migration.ets.knxproj;

import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class TranslationUnit extends AbstractJAXBRef {
	@XmlElement(name = "TranslationElement")
	private  List<TranslationElement> translationElements;

	public List<TranslationElement> getTranslationElements() {
		return ObjectUtils.clone(translationElements);
	}

}
