/*
 * Top of the catalog, holding only the first level of CatalogSection elements.
 */
package com.welvera.domovea.migration.ets.knxproj;

import com.welvera.domovea.utils.ObjectUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class Catalog {

	@XmlElement(name = "CatalogSection")
	private List<CatalogSection> catalogSections;

	public List<CatalogSection> getCatalogSections() {
		return ObjectUtils.clone(catalogSections);
	}

}
