/*
 * Carries creation metadata for JAXB as a version string plus a map from string keys to per-field
 * metadata, marshalled as "basicCreationMetadata". The @XmlSeeAlso entry makes JAXB aware of the
 * item and bean creation subclasses, so instances of those classes can be bound through this base
 * type. Both elements are marked required in the generated schema, but the setters accept any
 * value, including null.
 */
package com.zalnoren.mbs.services.fim.rest.fm.metadata;

import com.zalnoren.mbs.services.fim.rest.fm.metadata.beans.BeanCreationMetadataResource;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.items.ItemCreationMetadataResource;
import com.zalnoren.mbs.services.rest.BasicResource;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "basicCreationMetadata" )
@XmlRootElement( name = "basicCreationMetadata" )
@XmlSeeAlso( { ItemCreationMetadataResource.class, BeanCreationMetadataResource.class } )
public class BasicCreationMetadataResource extends BasicResource
{
  private String                          version;
  private Map<String, FieldMetadataResource> fields;

  @XmlElement( name = "version", required = true )
  public String getVersion()
  {
    return version;
  }

  public void setVersion( String version )
  {
    this.version = version;
  }

  @XmlElement( name = "fields", required = true )
  public Map<String, FieldMetadataResource> getFields()
  {
    return fields;
  }

  public void setFields( Map<String, FieldMetadataResource> fields )
  {
    this.fields = fields;
  }
}
