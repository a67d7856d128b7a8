package com.hg.hagerpilot.handover.rest.dto;

import com.google.gson.annotations.SerializedName;
import com.hg.hagerpilot.handover.enums.HandoverState;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * There is no no-arg constructor, so frameworks that instantiate by reflection need another way to
 * build this DTO.
 */
@XmlRootElement(name = "HandoverStateDTO")
@XmlType(name = "HandoverStateDTO")
public class HandoverStateDTO implements Serializable {

  private static final long serialVersionUID = 7915129842829781096L;

  /**
   * The enum travels by its constant name, so renaming a HandoverState constant changes what
   * clients send and receive.
   */
  @SerializedName(value = "state")
  @XmlElement(name = "state")
  private HandoverState state;

  /**
   * Instantiates a new handover state DTO.
   *
   * @param pState the handover state
   */
  public HandoverStateDTO(HandoverState pState) {
    this.state = pState;
  }

  /**
   * @return the state
   */
  public HandoverState getState() {
    return this.state;
  }

  /**
   * @param pState the state to set
   */
  public void setState(HandoverState pState) {
    this.state = pState;
  }


}
