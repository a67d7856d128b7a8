/*
 * Groups the device, events, media, PTZ and extension capability objects into one schema type with
 * no root-element annotation, so it is marshalled only when nested or wrapped. JAXB binds each
 * nested object directly through its field. The accessors only store or return references, so
 * changes made through a returned object show up in this instance.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's Capabilities element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "Capabilities")
public class Capabilities {

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Device")
  protected DeviceCapabilities device;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Events")
  protected EventCapabilities events;

  /**
   * Any of the five objects may be null when its element is missing from the XML. A caller reading
   * one area, such as getMedia, must test for null before using its members.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Extension")
  protected CapabilitiesExtension extension;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Media")
  protected MediaCapabilities media;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "PTZ")
  protected PTZCapabilities ptz;

  public DeviceCapabilities getDevice() {
    return device;
  }

  public void setDevice(DeviceCapabilities value) {
    device = value;
  }

  public EventCapabilities getEvents() {
    return events;
  }

  public void setEvents(EventCapabilities value) {
    events = value;
  }

  public CapabilitiesExtension getExtension() {
    return extension;
  }

  public void setExtension(CapabilitiesExtension value) {
    extension = value;
  }

  public MediaCapabilities getMedia() {
    return media;
  }

  public void setMedia(MediaCapabilities value) {
    media = value;
  }

  public PTZCapabilities getPTZ() {
    return ptz;
  }

  public void setPTZ(PTZCapabilities value) {
    ptz = value;
  }
}
