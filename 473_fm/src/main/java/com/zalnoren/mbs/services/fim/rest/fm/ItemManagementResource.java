/*
 * JAXB entry resource serialized as the fim root element, which pairs a discovery link to the
 * items collection with the nested metadata resource; both children are declared required in the
 * schema.
 */
package com.zalnoren.mbs.services.fim.rest.fm;

import com.zalnoren.mbs.services.fim.rest.fm.metadata.MetadataManagementResource;
import com.zalnoren.mbs.services.rest.BasicResource;
import com.zalnoren.mbs.services.rest.link.DiscoveryLink;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "fim")
@XmlRootElement(name = "fim")
public class ItemManagementResource extends BasicResource {

	private DiscoveryLink items;

	private MetadataManagementResource metadata;

	public ItemManagementResource() {
	}

	@XmlElement(name = "items", required = true)
	public DiscoveryLink getItems() {
		return items;
	}

	public void setItems(DiscoveryLink items) {
		this.items = items;
	}

	@XmlElement(name = "metadata", required = true)
	public MetadataManagementResource getMetadata() {
		return metadata;
	}

	public void setMetadata(MetadataManagementResource metadata) {
		this.metadata = metadata;
	}
}
