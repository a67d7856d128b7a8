/*
 * Adds readable and writable access flags to the type metadata it inherits, and is marshalled as
 * "fieldMetadata". The @XmlSeeAlso entry registers the item property metadata subclass with JAXB.
 */
package com.zalnoren.mbs.services.fim.rest.fm.metadata;

import com.zalnoren.mbs.services.fim.rest.fm.metadata.items.ItemPropertyMetadataResource;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement( name = "fieldMetadata" )
@XmlType( name = "fieldMetadata" )
@XmlSeeAlso( ItemPropertyMetadataResource.class )
public class FieldMetadataResource extends TypeMetadataResource
{
  /**
   * Boolean wrappers, so either flag stays null until set, even though the schema marks both
   * elements required.
   */
  private Boolean readable;
  private Boolean writable;

  @XmlElement( name = "readable", required = true )
  public Boolean isReadable()
  {
    return readable;
  }

  public void setReadable( Boolean readable )
  {
    this.readable = readable;
  }

  @XmlElement( name = "writable", required = true )
  public Boolean isWritable()
  {
    return writable;
  }

  public void setWritable( Boolean writable )
  {
    this.writable = writable;
  }
}
