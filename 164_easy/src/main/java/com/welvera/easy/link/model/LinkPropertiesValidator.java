/*
 * Checks a link property map before Link.fromMap reads it, throwing ValidationException on the
 * first failure. A null map is rejected. The input and output datapoint entries must pass
 * ValidationHelper.validateAsMap, and the state must pass validateAsGoodValue against LinkState.
 * The input group address is checked only when present, and may be decimal or slash-separated. The
 * output group address and serial-number keys are not examined here.
 */
package com.welvera.easy.link.model;

import com.welvera.easy.link.constants.LinkConstants;
import com.hg.osgi.fwk.utils.validation.ValidationException;
import com.hg.osgi.fwk.utils.validation.ValidationHelper;
import com.hg.osgi.fwk.utils.validation.Validator;
import com.zalnoren.mbs.services.knx.KnxUtil;

import java.util.Map;

public class LinkPropertiesValidator implements Validator<Map<String, Object>> {

  @Override
  public void validate(Map<String, Object> properties) {
    if (properties == null) {
      throw new ValidationException("properties", "The properties from the link are null");
    }
    checkInputChannelsdatapointsMap(properties);
    checkOutputChannelsdatapointsMap(properties);
    Object stateObj = properties.get(LinkConstants.LINK_STATE_NAME.getValue());
    ValidationHelper.validateAsGoodValue(stateObj, LinkState.class);
    Object groupAddress = properties.get(LinkConstants.LINK_GROUP_ADDRESS_NAME.getValue());
    validateAsGroupAddress("Group adddress", groupAddress);
  }

  private void checkInputChannelsdatapointsMap(Map<String, Object> properties) {
    Object channelsDatapointsMapObject = properties.get(LinkConstants.LINK_INPUT_CHANNEL_DATAPOINTS_MAP_NAME.getValue());
    ValidationHelper.validateAsMap("InputChannelDatapointsMap", channelsDatapointsMapObject);
  }

  private void checkOutputChannelsdatapointsMap(Map<String, Object> properties) {
    Object channelsDatapointsMapObject = properties.get(LinkConstants.LINK_OUTPUT_CHANNEL_DATAPOINTS_MAP_NAME.getValue());
    ValidationHelper.validateAsMap("OutputChannelDatapointsMap", channelsDatapointsMapObject);
  }

  /**
   * A null address passes. A value that is not a String fails the cast with ClassCastException
   * rather than ValidationException.
   */
  private void validateAsGroupAddress(String name, Object obj) {

    if (obj != null) {
      String message = "Group address is not valid = " + obj;

      // Without a slash, the value must be a decimal integer from 1 to 65535. For example, "4097"
      // passes, while "0", "65536" and "abc" are rejected.
      if ((((String) obj).indexOf('/')) == -1) {
        int address = 1;
        try {
          address = Integer.valueOf((String) obj);
        } catch (NumberFormatException e) {
          throw new ValidationException(name, message);
        }

        if (0 >= address || address >= 65536) {
          throw new ValidationException(name, message);
        }
      } else {
        try {
          // Slash form is parsed by KnxUtil.toAddress with three parts and '/' as separator. Its
          // IndexOutOfBounds and IllegalArgument exceptions are wrapped into ValidationException.
          KnxUtil.toAddress((String) obj, 3, '/', true);
        } catch (IndexOutOfBoundsException | IllegalArgumentException ex) {
          throw new ValidationException(name, message, ex);
        }
      }
    }
  }
}
