/*
 * Wraps a collection of item operation resources for JAXB, marshalled as the "itemOperations" root
 * element with the entries as one optional "entries" element, on top of the common BasicResource
 * data.
 */
package com.zalnoren.mbs.services.fim.rest.fm.items.operations;

import com.zalnoren.mbs.services.rest.BasicResource;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "itemOperations" )
@XmlRootElement( name = "itemOperations" )
public class ItemOperationCollectionResource extends BasicResource
{
  private Collection<ItemOperationResource> entries;

  @XmlElement( name = "entries", required = false )
  public Collection<ItemOperationResource> getEntries()
  {
    return entries;
  }

  /**
   * Keeps the caller's collection reference as is; a null collection leaves the element out.
   */
  public void setEntries( Collection<ItemOperationResource> entries )
  {
    this.entries = entries;
  }
}
