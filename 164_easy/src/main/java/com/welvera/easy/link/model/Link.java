/*
 * Models a persistable link between input and output channels, each held as a channel-to-datapoint
 * map, with a state and optional input and output group addresses. toMap turns it into a
 * string-keyed property map, and fromMap reads one back. fromMap runs LinkPropertiesValidator
 * first, then fills the maps, state and addresses, and recomputes the couple key. The couple key
 * is derived only at construction and at the end of fromMap, so later changes to the maps do not
 * refresh it. Equality and hashing use only the two datapoint maps, ignoring id, state and
 * addresses.
 */
package com.welvera.easy.link.model;

import com.google.common.base.Objects;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.constants.LinkConstants;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.services.common.PropertiesProcessor;
import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.hg.osgi.fwk.utils.validation.ValidationException;
import com.hg.osgi.fwk.utils.validation.Validator;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Link implements MappableEntity {

  /**
   * One validator instance shared by every Link; fromMap calls it before reading any property.
   */
  private static final Validator<Map<String, Object>> LINKPROPERTIESVALIDATOR = new LinkPropertiesValidator();
  /**
   * Defaults to the high 64 bits of a random UUID, which may be negative; the full constructor
   * replaces it only when given a non-null id.
   */
  private Long id = UUID.randomUUID().getMostSignificantBits();
  /**
   * ConcurrentHashMap rejects null keys and values. The getters return this live map, so callers
   * who change it alter the link without updating coupleKey.
   */
  private Map<Long, Long> inputsChannelDatapoint = new ConcurrentHashMap<Long, Long>();
  private Map<Long, Long> outputsChannelDatapoint = new ConcurrentHashMap<Long, Long>();
  private LinkState state = LinkState.OK;
  /**
   * Holds the input channel id followed by the output channel id when each map has exactly one
   * entry; otherwise it is empty.
   */
  private String coupleKey;
  private GroupAddress inputGroupAddress = null;
  private GroupAddress outputGroupAddress = null;

  public Link(Long id, Map<Long, Long> inputsDatapoint, Map<Long, Long> outputsDatapoint,
      LinkState state, GroupAddress inputGroupAddress, GroupAddress outputGroupAddress) {
    // Runs the no-argument constructor first, so coupleKey starts as "" before setCoupleKey
    // replaces it.
    this();
    if (id != null) {
      this.id = id;
    }
    // Copies the caller's maps, so later changes to them do not reach this link; a null map or a
    // null entry makes the copy throw.
    this.inputsChannelDatapoint = new ConcurrentHashMap<Long, Long>(inputsDatapoint);
    this.outputsChannelDatapoint = new ConcurrentHashMap<Long, Long>(outputsDatapoint);
    this.state = state;
    this.inputGroupAddress = inputGroupAddress;
    this.outputGroupAddress = outputGroupAddress;
    setCoupleKey();
  }

  public Link() {
    coupleKey = "";
  }

  /**
   * The first-entry getters are reached only when both maps hold exactly one entry. Example:
   * inputs {12→5} and outputs {34→7} give "1234", with no separator between the two ids.
   */
  private void setCoupleKey() {
    if (inputsChannelDatapoint.size() == 1 && outputsChannelDatapoint.size() == 1) {
      String inputChannelId = getInputChannelId().toString();
      String outputChannelId = getOutputChannelId().toString();
      coupleKey = inputChannelId + outputChannelId;
    } else {
      coupleKey = "";
    }
  }

  @Override
  public int hashCode() {
    // Uses the same two maps as equals, so equal links hash alike; a link that changes through the
    // map getters after being put in a hash set gets a new hash.
    return Objects.hashCode(inputsChannelDatapoint, outputsChannelDatapoint);
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // instanceof also accepts subclasses of Link.
    if (!(obj instanceof Link)) {
      return false;
    }
    final Link other = (Link) obj;
    boolean equals = true;
    // Map equality compares entries only, so links with the same channels and datapoints are equal
    // even when their ids differ.
    equals &= Objects.equal(inputsChannelDatapoint, other.inputsChannelDatapoint);
    equals &= Objects.equal(outputsChannelDatapoint, other.outputsChannelDatapoint);
    return equals;
  }

  @Override
  public String toString() {
    return "Link [id=" + id + ", inputsChannelDatapoint=" + inputsChannelDatapoint + ", outputsChannelDatapoint=" + outputsChannelDatapoint + ", state="
        + state + ", inputGroupAddress=" + getInputGroupAddress() + ", outputGroupAddress=" + getOutputGroupAddress() + "]";
  }

  /**
   * @return the inputsChannelDatapoint
   */
  public Map<Long, Long> getInputsChannelDatapoint() {
    return inputsChannelDatapoint;
  }

  /**
   * @return the outputsChannelDatapoint
   */
  public Map<Long, Long> getOutputsChannelDatapoint() {
    return outputsChannelDatapoint;
  }

  /**
   * @return the state
   */
  public LinkState getState() {
    return state;
  }

  public Long getId() {
    return id;
  }

  public void setState(LinkState state) {
    this.state = state;
  }

  /**
   * @return the inputGroupAddress
   */
  public GroupAddress getInputGroupAddress() {
    return inputGroupAddress;
  }

  /**
   * @return the outputGroupAddress
   */
  public GroupAddress getOutputGroupAddress() {
    return outputGroupAddress;
  }

  /**
   * @param outputGroupAddress the outputGroupAddress to set
   */
  public void setOutputGroupAddress(GroupAddress outputGroupAddress) {
    this.outputGroupAddress = outputGroupAddress;
  }

  /**
   * @param inputGroupAddress the inputGroupAddress to set
   */
  public void setInputGroupAddress(GroupAddress inputGroupAddress) {
    this.inputGroupAddress = inputGroupAddress;
  }

  /**
   * @return un map<channelId,datapointId> comprenant les OUTPUT et les INPUTS du link.
   */
  public Map<Long, Long> getAllDatapoints() {
    // Builds a new HashMap each call. Outputs go in first, so when a channel id is in both maps
    // the input's datapoint wins.
    Map<Long, Long> channelDatapoints = new HashMap<Long, Long>();
    channelDatapoints.putAll(getOutputsChannelDatapoint());
    channelDatapoints.putAll(getInputsChannelDatapoint());
    return channelDatapoints;
  }

  /**
   * Writes each channel id as a decimal string, so 42L becomes "42"; fromMap reverses this with
   * Long.parseLong.
   */
  private Map<String, Long> convertMapLongLongToStringLong(Map<Long, Long> toConvert) {
    Map<String, Long> result = new HashMap<String, Long>();
    for (Entry<Long, Long> entry : toConvert.entrySet()) {
      result.put(entry.getKey().toString(), entry.getValue());
    }
    return result;
  }

  @Override
  public Map<String, Object> toMap() {
    Map<String, Object> map = new HashMap<String, Object>(10);
    map.put(LinkConstants.LINK_INPUT_CHANNEL_DATAPOINTS_MAP_NAME.getValue(), convertMapLongLongToStringLong(inputsChannelDatapoint));
    map.put(LinkConstants.LINK_OUTPUT_CHANNEL_DATAPOINTS_MAP_NAME.getValue(), convertMapLongLongToStringLong(outputsChannelDatapoint));
    // LinkState does not override toString, so this stores the constant name, such as "OK", which
    // fromMap reads back with valueOf.
    map.put(LinkConstants.LINK_STATE_NAME.getValue(), state.toString());
    if (inputGroupAddress != null) {
      // The address is stored as a decimal string. A serial number is added only for an
      // ExtendedGroupAddress, and setInputGroupAddressFromMap uses its presence to rebuild the
      // extended type.
      map.put(LinkConstants.LINK_GROUP_ADDRESS_NAME.getValue(), String.valueOf(inputGroupAddress.getAddress()));
      if (inputGroupAddress instanceof ExtendedGroupAddress) {
        map.put(LinkConstants.LINK_GROUP_ADDRESS_SERIAL_NUMBER.getValue(), ((ExtendedGroupAddress) inputGroupAddress).getSerialNumber());
      }
    }
    if (outputGroupAddress != null) {
      map.put(LinkConstants.LINK_OUTPUT_GROUP_ADDRESS_NAME.getValue(), String.valueOf(outputGroupAddress.getAddress()));
      if (outputGroupAddress instanceof ExtendedGroupAddress) {
        map.put(LinkConstants.LINK_OUTPUT_GROUP_ADDRESS_SERIAL_NUMBER.getValue(), ((ExtendedGroupAddress) outputGroupAddress).getSerialNumber());
      }
    }
    return map;
  }

  @Override
  public void fromMap(Map<String, Object> properties) throws PersistenceException {
    // Validates before touching any field, so an invalid map leaves the link unchanged and
    // surfaces as a PersistenceException.
    try {
      LINKPROPERTIESVALIDATOR.validate(properties);
    } catch (ValidationException ex) {
      throw new PersistenceException("The map we tried to get properties from is not valid.", ex);
    }

    // Entries are added to the existing maps rather than replacing them. Keys must be decimal
    // strings, and the values are cast unchecked to Long.
    Object inputsChannelDatapointMap = properties.get(LinkConstants.LINK_INPUT_CHANNEL_DATAPOINTS_MAP_NAME.getValue());
    if (inputsChannelDatapointMap != null) {
      for (Entry<String, Long> entry : ((Map<String, Long>) inputsChannelDatapointMap).entrySet()) {
        inputsChannelDatapoint.put(Long.parseLong(entry.getKey()), entry.getValue());
      }
    }
    Object outputsChannelDatapointMap = properties.get(LinkConstants.LINK_OUTPUT_CHANNEL_DATAPOINTS_MAP_NAME.getValue());
    if (outputsChannelDatapointMap != null) {
      for (Entry<String, Long> entry : ((Map<String, Long>) outputsChannelDatapointMap).entrySet()) {
        outputsChannelDatapoint.put(Long.parseLong(entry.getKey()), entry.getValue());
      }
    }
    // A missing state keeps the current one, which is OK for a link built with the no-argument
    // constructor.
    Object stateObj = properties.get(LinkConstants.LINK_STATE_NAME.getValue());
    if (stateObj != null) {
      state = LinkState.valueOf((String) stateObj);
    }
    // The input address must be set first, because the output falls back to it when the map has no
    // output address.
    setInputGroupAddressFromMap(properties);
    setOutputGroupAddressFromMap(properties);
    // Recomputed after both maps are filled, because the key depends on their final sizes.
    setCoupleKey();
  }

  /**
   * Leaves inputGroupAddress unchanged when the key is absent. The address string is parsed with
   * Integer.valueOf, so only decimal text reaches the constructors.
   */
  private void setInputGroupAddressFromMap(Map<String, Object> properties) {
    PropertiesProcessor propertiesProcessor;
    Object groupAddressObj = properties.get(LinkConstants.LINK_GROUP_ADDRESS_NAME.getValue());
    if (groupAddressObj != null) {
      if (properties.get(LinkConstants.LINK_GROUP_ADDRESS_SERIAL_NUMBER.getValue()) != null) {
        propertiesProcessor = new PropertiesProcessor();
        // PropertiesProcessor converts the stored serial-number value into a SerialNumber for the
        // extended address.
        SerialNumber sn = propertiesProcessor.process(SerialNumber.class, properties.get(LinkConstants.LINK_GROUP_ADDRESS_SERIAL_NUMBER.getValue()));
        inputGroupAddress = new ExtendedGroupAddress(Integer.valueOf((String) groupAddressObj), sn);
      } else {
        inputGroupAddress = new GroupAddress(Integer.valueOf((String) groupAddressObj));
      }
    }
  }

  private void setOutputGroupAddressFromMap(Map<String, Object> properties) {
    PropertiesProcessor propertiesProcessor;
    Object groupAddressObj = properties.get(LinkConstants.LINK_OUTPUT_GROUP_ADDRESS_NAME.getValue());
    if (groupAddressObj != null) {
      if (properties.get(LinkConstants.LINK_OUTPUT_GROUP_ADDRESS_SERIAL_NUMBER.getValue()) != null) {
        propertiesProcessor = new PropertiesProcessor();
        SerialNumber sn = propertiesProcessor.process(SerialNumber.class, properties.get(LinkConstants.LINK_OUTPUT_GROUP_ADDRESS_SERIAL_NUMBER.getValue()));
        outputGroupAddress = new ExtendedGroupAddress(Integer.valueOf((String) groupAddressObj), sn);
      } else {
        outputGroupAddress = new GroupAddress(Integer.valueOf((String) groupAddressObj));
      }
    } else {
      // With no output address in the map, the output shares the same object as the input address,
      // which may be null.
      outputGroupAddress = inputGroupAddress;
    }
  }

  public String getConfigurable() {
    return "GroupLinks";
  }

  public String getNodeName() {
    // The node name is the id in decimal, so links with the same datapoints but different ids get
    // different nodes.
    return id.toString();
  }

  public String getCoupleKey() {
    return coupleKey;
  }

  public Long getInputChannelId() {
    // Returns the first key in the map's iteration order. An empty map throws
    // NoSuchElementException, and with several entries the choice is unspecified; the three
    // getters below behave the same way.
    return inputsChannelDatapoint.keySet().iterator().next();
  }

  public Long getInputDatapointId() {
    return inputsChannelDatapoint.values().iterator().next();
  }

  public Long getOutputChannelId() {
    return outputsChannelDatapoint.keySet().iterator().next();
  }

  public Long getOutputDatapointId() {
    return outputsChannelDatapoint.values().iterator().next();
  }
}
