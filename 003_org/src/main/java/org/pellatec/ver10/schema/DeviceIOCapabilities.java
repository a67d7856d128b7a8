/*
 * Records five counts, audio outputs, audio sources, relay outputs, video outputs and video
 * sources, each as a boxed Integer. The boxed type lets a missing element read as null instead of
 * 0, so null means the element was absent while 0 means it was given as zero.
 */
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The protocol's DeviceIOCapabilities element: plain data, mapped by its field annotations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/schema", name = "DeviceIOCapabilities")
public class DeviceIOCapabilities {

  /**
   * Auto-unboxing a null, as in int n = getAudioOutputs(), throws NullPointerException, so check
   * each count before using it in arithmetic.
   */
  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "AudioOutputs")
  protected Integer audioOutputs;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "AudioSources")
  protected Integer audioSources;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "RelayOutputs")
  protected Integer relayOutputs;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "VideoOutputs")
  protected Integer videoOutputs;

  @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "VideoSources")
  protected Integer videoSources;

  /**
   * No bound is enforced: negative counts read from XML or passed to a setter are kept as given.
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

  public Integer getRelayOutputs() {
    return relayOutputs;
  }

  public void setRelayOutputs(Integer value) {
    relayOutputs = value;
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
