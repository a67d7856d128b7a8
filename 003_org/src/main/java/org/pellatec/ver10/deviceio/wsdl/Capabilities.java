/*
 * Carries a device's input and output counts plus one option flag. The class has no root-element
 * annotation, so it is marshalled only as a nested element or when wrapped in a JAXBElement. With
 * field access, JAXB binds the eight fields directly. The getter and setter pairs are plain
 * pass-throughs for Java callers and add no checks or defaults.
 */
package org.pellatec.ver10.deviceio.wsdl;

import org.pellatec.ver10.schema.*;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's Capabilities element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/deviceio/wsdl", name = "Capabilities")
public class Capabilities {

  /**
   * Every count is a boxed Integer, so a missing element stays null and stays distinct from a
   * reported count of zero. No range check is applied, so a negative value passes through
   * unchanged.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/deviceio/wsdl", name = "AudioOutputs")
  protected Integer audioOutputs;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/deviceio/wsdl", name = "AudioSources")
  protected Integer audioSources;

  /**
   * This is the only flag in the type. Its accessor, isDigitalInputOptions, returns the wrapper,
   * so unboxing the result directly throws NullPointerException when the element was absent.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/deviceio/wsdl", name = "DigitalInputOptions")
  protected Boolean digitalInputOptions;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/deviceio/wsdl", name = "DigitalInputs")
  protected Integer digitalInputs;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/deviceio/wsdl", name = "RelayOutputs")
  protected Integer relayOutputs;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/deviceio/wsdl", name = "SerialPorts")
  protected Integer serialPorts;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/deviceio/wsdl", name = "VideoOutputs")
  protected Integer videoOutputs;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/deviceio/wsdl", name = "VideoSources")
  protected Integer videoSources;

  /**
   * Returns null, not zero, when the AudioOutputs element was missing from the parsed XML.
   */
  public Integer getAudioOutputs() {
    return audioOutputs;
  }

  public void setAudioOutputs(Integer value) {
    audioOutputs = value;
  }

  public Integer getAudioSources() {
    return audioSources;
  }

  public void setAudioSources(Integer value) {
    audioSources = value;
  }

  public Boolean isDigitalInputOptions() {
    return digitalInputOptions;
  }

  public void setDigitalInputOptions(Boolean value) {
    digitalInputOptions = value;
  }

  public Integer getDigitalInputs() {
    return digitalInputs;
  }

  public void setDigitalInputs(Integer value) {
    digitalInputs = value;
  }

  public Integer getRelayOutputs() {
    return relayOutputs;
  }

  public void setRelayOutputs(Integer value) {
    relayOutputs = value;
  }

  public Integer getSerialPorts() {
    return serialPorts;
  }

  public void setSerialPorts(Integer value) {
    serialPorts = value;
  }

  public Integer getVideoOutputs() {
    return videoOutputs;
  }

  public void setVideoOutputs(Integer value) {
    videoOutputs = value;
  }

  public Integer getVideoSources() {
    return videoSources;
  }

  public void setVideoSources(Integer value) {
    videoSources = value;
  }
}
