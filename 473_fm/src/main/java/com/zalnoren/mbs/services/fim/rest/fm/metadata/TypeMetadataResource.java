/*
 * Describes the value type of a metadata entry for JAXB: a TypeMetadata.Type kind, a required list
 * of strings under "classes", and optional constraints, namely a regex, numeric min, max and step,
 * an enumeration, and nested bean metadata. Element names come from MetadataResourceFields
 * constants. It extends BasicMetadataResource, and FieldMetadataResource extends it in turn,
 * registered through @XmlSeeAlso so subclass instances marshal through this type.
 */
package com.zalnoren.mbs.services.fim.rest.fm.metadata;

import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.mbs.services.fim.rest.fm.metadata.beans.BeanMetadataResource;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "typeMetadata" )
@XmlRootElement( name = "typeMetadata" )
@XmlSeeAlso( FieldMetadataResource.class )
public class TypeMetadataResource extends BasicMetadataResource
{
  private TypeMetadata.Type             type;
  private List<String>                  classes;
  private String                        regex;
  /**
   * Declared as Number so integer and floating-point bounds share one field; null leaves the
   * element out of the output.
   */
  private Number                        min;
  private Number                        max;
  /**
   * Also a Number; the class does not check it against min or max.
   */
  private Number                        step;
  /**
   * Each enumeration entry is a string-to-string map whose keys this class does not fix.
   */
  private List<Map<String, String>>     enumeration;
  /**
   * Optional nested bean description, used when the described value is itself a bean.
   */
  private BeanMetadataResource            beanMetadata;
  
  /**
   * Type and classes are the two elements the schema marks required; every other constraint is
   * optional.
   */
  @XmlElement(name = MetadataResourceFields.TYPE, required = true)
  public TypeMetadata.Type getType()
  {
    return type;
  }
  
  public void setType( TypeMetadata.Type type )
  {
    this.type = type;
  }
  
  @XmlElement(name = MetadataResourceFields.CLASSES, required = true)
  public List<String> getClasses()
  {
    return classes;
  }

  public void setClasses( List<String> classes )
  {
    this.classes = classes;
  }

  @XmlElement(name = MetadataResourceFields.REGEX, required = false)
  public String getRegex()
  {
    return regex;
  }
  
  public void setRegex( String regex )
  {
    this.regex = regex;
  }
  
  @XmlElement(name = MetadataResourceFields.MIN, required = false)
  public Number getMin()
  {
    return min;
  }

  public void setMin( Number min )
  {
    this.min = min;
  }
  
  @XmlElement(name = MetadataResourceFields.MAX, required = false)
  public Number getMax()
  {
    return max;
  }
  
  public void setMax( Number max )
  {
    this.max = max;
  }
  
  @XmlElement(name = MetadataResourceFields.STEP, required = false)
  public Number getStep()
  {
    return step;
  }
  
  public void setStep( Number step )
  {
    this.step = step;
  }
  
  @XmlElement(name = MetadataResourceFields.ENUMERATION, required = false)
  public List<Map<String, String>> getEnumeration()
  {
    return enumeration;
  }
  
  public void setEnumeration( List<Map<String, String>> enumeration )
  {
    this.enumeration = enumeration;
  }
  
  @XmlElement(name = MetadataResourceFields.BEAN_METADATA, required = false)
  public BeanMetadataResource getBeanMetadata()
  {
    return beanMetadata;
  }
  
  public void setBeanMetadata( BeanMetadataResource beanMetadata )
  {
    this.beanMetadata = beanMetadata;
  }
}
