/*
 * Wraps a collection of item property resources for JAXB, marshalled as the "itemProperties" root
 * element with the entries as one optional "entries" element, on top of the common BasicResource
 * data.
 */
package com.zalnoren.mbs.services.fim.rest.fm.items.properties;

import com.zalnoren.mbs.services.rest.BasicResource;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "itemProperties" )
@XmlRootElement( name = "itemProperties" )
public class ItemPropertyCollectionResource extends BasicResource
{
  private Collection<ItemPropertyResource> entries;

  @XmlElement( name = "entries", required = false )
  public Collection<ItemPropertyResource> getEntries()
  {
    return entries;
  }

  /**
   * Keeps the caller's collection reference as is; a null collection leaves the element out.
   */
  public void setEntries( Collection<ItemPropertyResource> entries )
  {
    this.entries = entries;
  }
}
