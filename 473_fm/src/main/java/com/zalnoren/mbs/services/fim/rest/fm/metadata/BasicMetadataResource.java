package com.zalnoren.mbs.services.fim.rest.fm.metadata;

import com.zalnoren.mbs.services.rest.BasicResource;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Common base of the metadata resources: the name and description of the described item, operation,
 * property or type.
 */
@XmlType( name = "basicMetadata" )
@XmlRootElement( name = "basicMetadata" )
public class BasicMetadataResource extends BasicResource
{
  /**
   * Shared by the metadata of items, operations, properties and types; the subclasses add their
   * own fields.
   */
  private String name;
  private String description;

  /**
   * Both elements are optional and left out of the output when null.
   */
  @XmlElement( name = MetadataResourceFields.NAME, required = false )
  public String getName()
  {
    return name;
  }

  public void setName( String name )
  {
    this.name = name;
  }

  @XmlElement( name = MetadataResourceFields.DESCRIPTION, required = false )
  public String getDescription()
  {
    return description;
  }

  public void setDescription( String description )
  {
    this.description = description;
  }
}
