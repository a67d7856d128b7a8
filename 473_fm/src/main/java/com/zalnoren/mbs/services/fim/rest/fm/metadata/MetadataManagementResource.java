/*
 * Serves as the root metadata document for JAXB, marshalled as "metadata". It holds two discovery
 * links, one under "items" and one under "beans", matching the two path groups of the metadata
 * service, and the schema marks both as required.
 */
package com.zalnoren.mbs.services.fim.rest.fm.metadata;

import com.zalnoren.mbs.services.rest.BasicResource;
import com.zalnoren.mbs.services.rest.link.DiscoveryLink;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "metadata" )
@XmlRootElement( name = "metadata" )
public class MetadataManagementResource extends BasicResource
{
  private DiscoveryLink items;
  private DiscoveryLink beans;

  @XmlElement( name = "items", required = true )
  public DiscoveryLink getItems()
  {
    return items;
  }

  public void setItems( DiscoveryLink items )
  {
    this.items = items;
  }
  
  @XmlElement( name = "beans", required = true )
  public DiscoveryLink getBeans()
  {
    return beans;
  }

  public void setBeans( DiscoveryLink beans )
  {
    this.beans = beans;
  }
}
