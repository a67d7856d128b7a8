package com.welvera.domovea.migration.ets.knxproj;

import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * Recursive catalog node in which nested sections and CatalogItem leaves sit side by side. A full
 * walk must recurse through getCatalogSections and collect getCatalogItems at every level.
 */
public class CatalogSection {

	@XmlElement(name = "CatalogSection")
	private List<CatalogSection> catalogSections;

	@XmlElement(name = "CatalogItem")
	private List<CatalogItem> catalogItems;

	public List<CatalogSection> getCatalogSections() {
		return ObjectUtils.clone(catalogSections);
	}

	public List<CatalogItem> getCatalogItems() {
		return ObjectUtils.clone(catalogItems);
	}

}
