package com.zalnoren.mbs.impl.services.zigbee.commands;

import com.zalnoren.mbs.services.zigbee.CoordinatorConnection;
import com.zalnoren.mbs.services.zigbee.Frame;
import com.zalnoren.mbs.services.zigbee.NodeDiscoveryService;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.datatype.DataTypes;
import com.zalnoren.mbs.services.zigbee.datatype.ValidationException;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.DeviceDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ParameterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ProfileDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLFrameParser;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zdo.SimpleDescriptor;

import java.io.PrintStream;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Static helpers shared by the ZigBee console commands: topic-name lookup, parameter-count checks,
 * device lookup, frame building and text formatting.
 */
public final class Util {
  private Util() {}

  /**
   * Flat table of pairs: each even index holds a full event topic and the next odd index holds its
   * short name. Both lookups step by 2, so entries must always be added as complete pairs.
   */
  private static final String[] EVENT_TOPICS = {
      "com/zalnoren/mbs/services/zigbee/*", "*",
      "com/zalnoren/mbs/services/zigbee/added", "DEV_ADDED",
      "com/zalnoren/mbs/services/zigbee/updated", "DEV_UPDATED",
      "com/zalnoren/mbs/services/zigbee/removed", "DEV_REMOVED",
      "com/zalnoren/mbs/services/zigbee/discovery_started", "DISCOVERY_STARTED",
      "com/zalnoren/mbs/services/zigbee/discovery_finished", "DISCOVERY_FINISHED",
      "com/zalnoren/mbs/services/zigbee/message", "MESSAGE"};

  /**
   * Full topic to short name, matched exactly and case-sensitively. Returns null for an unknown
   * topic.
   */
  public static String getTopicShortName(String topic) {
    for (int i = 0; i < EVENT_TOPICS.length; i += 2) {
      if (EVENT_TOPICS[i].equals(topic)) {
        return EVENT_TOPICS[i + 1];
      }
    }
    return null;
  }

  /**
   * Short name to full topic, matched case-insensitively, so "dev_added" finds the added topic.
   * Returns null for an unknown name.
   */
  public static String getTopicFullName(String topic) {
    for (int i = 1; i < EVENT_TOPICS.length; i += 2) {
      if (EVENT_TOPICS[i].equalsIgnoreCase(topic)) {
        return EVENT_TOPICS[i - 1];
      }
    }
    return null;
  }

  /**
   * Performs standard validation of parameters number passed to a command
   * @param params the parameters
   * @param writer the writer to output results
   * @param min the minimal parameters count
   * @param max the maximal parameters count
   * @return true if the number of parameters is within the specified range
   */
  public static boolean checkParameters(String[] params, PrintStream writer, int min, int max) {
    if (params != null) {
      if (params.length > max) {
        if (max == 0) {
          writer.println("No parameters are expected for this command!");
        } else {
          writer.println("Too many parameters passed! " +"Expected " + max + " at most, " +
              params.length + " were passed!");
        }
        return false;
      }

      if (params.length < min) {
        writer.println("The number of passed parameters is not enough to execute the command, at " +
            "least " + min + (min == 1 ? " is needed! " : " are needed!"));
        return false;
      }
    }

    // A null array counts as zero parameters. It passes when min is 0 and fails otherwise, and the
    // max check never applies to it.
    if (params == null && min > 0) {
      writer.println("The number of passed parameters is not enough to execute the command, at " +
          "least " + min + (min == 1 ? " is needed! " : " are needed!"));
      return false;
    }

    return true;
  }

  /**
   * Get a device by its IEEE address.
   * @param addr the IEEE address of the device
   * @param cc the {@code CoordinatorConnection} to communicate through
   * @return a {@link ZigBeeDevice} with the given IEEE address, or {@code null}
   * if the device is not found
   */
  public static ZigBeeDevice getDeviceByIEEEAddress(String addr, CoordinatorConnection cc) {
    if (cc == null) {
      return null;
    }

    NodeDiscoveryService nds = cc.getNodeDiscoveryService();
    if (nds == null) {
      return null;
    }

    // The address is parsed as 8 bytes, the IEEE address length.
    byte[] ieee = Parser.parseAddress(addr, 8);
    return nds.getDeviceByIEEEAddress(ieee);
  }

  /**
   * Format the given {@code int} in hexadecimal format with 0x prefix to the specified length.
   * If the hexadecimal representation of {@code i} is shorter then given {@code length}, leading
   * zero-es are added to it.
   * @param i {@code int} to format
   * @param length final length of the {@code String}
   * @return hexadecimal representation of {@code i}
   */
  public static String hexInt(int i, int length) {
    StringBuilder sb = new StringBuilder("0x");
    sb.append(ByteUtils.toHexString(i));

    // Zeros go in at index 2, after the "0x" prefix. The length includes the prefix, so
    // hexInt(0xA, 6) gives "0x000A". A longer value is never truncated.
    while (sb.length() < length) {
      sb.insert(2, '0');
    }

    return sb.toString();
  }

  /**
   * Get the name of the device described in the given {@link ProfileDescription} for the
   * application device id of the given {@link SimpleDescriptor}.
   * @param profileDescription the description for the device
   * @param currentSimpleDescriptor the {@link SimpleDescriptor} with info on the device
   * @return the device name, or {@code null} if the profile has no description for the device
   */
  public static String getDeviceName(ProfileDescription profileDescription,
      SimpleDescriptor currentSimpleDescriptor) {
    // profileDescription and currentSimpleDescriptor must be non-null, since neither is checked.
    DeviceDescription deviceDescription =
      profileDescription.getDeviceDescription(
        currentSimpleDescriptor.getApplicationDeviceId());

    if (null == deviceDescription) {
      return null;
    }

    return deviceDescription.getName();
  }

  /**
   * Builds a ZCL frame the same way as constructFrame. The difference is that an Integer first
   * value is widened to Long when the first parameter description has type 3, so a small JSON
   * number can still fill that parameter.
   */
  public static Frame constructFrameInterPan(ZCLMetaDataService zclMetaDataService, int code,
      int frameControl, CommandDescription cmd, String[] params, int index,
      String octetStringEncoding, String charStringEncoding) throws ValidationException,
      ZigBeeException {
    if (params == null) {
      return null;
    }

    Object[] values;

    // Only the last parameter is read as the JSON payload. When index is anywhere else, a
    // one-element array holding null is passed to the frame parser instead.
    if (index == params.length - 1) {
      values = reorganizeAndConvert(params[index]);

      if (values != null && values.length > 0 && values[0] instanceof Integer) {
        ParameterDescription[] pds = cmd.getParameterDescriptions();

        if (pds != null && pds.length > 0) {
          if (pds[0].getParameterType() == 3) {
            // Only the first value is widened. Later Integer values are left as they are.
            values[0] = new Long(((Number) values[0]).longValue());
          }
        }
      }
    } else {
      values = new Object[1];
    }

    return ZCLFrameParser.createZCLFrame(zclMetaDataService, cmd, values, frameControl, code,
        octetStringEncoding, charStringEncoding);
  }

  /**
   * Returns null when params is null. Otherwise it builds the frame from the JSON array at
   * params[index], provided index is the last position.
   */
  public static Frame constructFrame(ZCLMetaDataService zclMetaDataService, int code,
      int frameControl, CommandDescription cmd, String[] params, int index,
      String octetStringEncoding, String charStringEncoding) throws ValidationException,
      ZigBeeException {
    if (params == null) {
      return null;
    }

    Object[] values;

    if (index == params.length - 1) {
      values = reorganizeAndConvert(params[index]);
    } else {
      values = new Object[1];
    }

    return ZCLFrameParser.createZCLFrame(zclMetaDataService, cmd, values, frameControl, code,
        octetStringEncoding, charStringEncoding);
  }

  /**
   * Parses a JSON array text into nested Object arrays. A JSON syntax error becomes a
   * ValidationException that keeps the original exception as its cause.
   */
  private static Object[] reorganizeAndConvert(String params) throws ValidationException,
      ZigBeeException {
    Object[] paramsObjectArray = null;

    try {
      JSONArray paramsJSONArray = new JSONArray(params);
      paramsObjectArray = convertJSONtoObjectArrayRecursive(paramsJSONArray);
    } catch (JSONException e) {
      throw (ValidationException) new ValidationException("Invalid payload format : " +
        e.toString()).initCause(e);
    }

    return paramsObjectArray;
  }

  /**
   * Nested JSON arrays become nested Object[] at any depth. Strings go through
   * convertStringToObject, and all other JSON values are kept unchanged.
   */
  private static Object[] convertJSONtoObjectArrayRecursive(JSONArray paramsJSONArray)
      throws JSONException {
    Object[] paramsObjectArray = null;

    if (paramsJSONArray != null) {
      paramsObjectArray = new Object[paramsJSONArray.length()];

      for (int j = 0; j < paramsObjectArray.length; j++) {
        Object paramsElement = paramsJSONArray.get(j);

        if (paramsElement instanceof JSONArray) {
          JSONArray structure = (JSONArray) paramsElement;
          paramsObjectArray[j] = convertJSONtoObjectArrayRecursive(structure);
        } else if (paramsElement instanceof String) {
          paramsObjectArray[j] = convertStringToObject((String) paramsElement);
        } else {
          paramsObjectArray[j] = paramsElement;
        }
      }
    }

    return paramsObjectArray;
  }

  public static Object convertStringToObject(String value) {
    int ln = value != null ? value.length() : 0;

    if (ln > 2 && value.charAt(0) == '@') {
      if (value.charAt(1) == '[' && value.charAt(2) == 'B') {
        return DataTypes.hexStringToBytes(value.substring(3));
      }

      // This cannot throw, because the length check above guarantees at least 3 characters.
      String val = value.substring(2);

      try {
        switch (value.charAt(1)) {
          case 'B':
            return Byte.valueOf(val);
          case 'D':
            return Double.valueOf(val);
          case 'F':
            return Float.valueOf(val);
          case 'I':
            return Integer.valueOf(val);
          case 'J':
            return Long.valueOf(val);
          case 'S':
            return Short.valueOf(val);
          case 'Z':
            // Any text other than "1" or "true" (any case) gives FALSE, so "@Zyes" is false.
            return "1".equals(val) || "true".equals(val.toLowerCase()) ? Boolean.TRUE :
              Boolean.FALSE;
          default:
            return value;
        }
      } catch (NumberFormatException e) {
        return value;
      }
    }

    return value;
  }

  /**
   * The id is 1-based: id 1 returns devices[0]. Zero, negative or too-large ids return null.
   */
  public static ZigBeeDevice getDevice(int id, CoordinatorConnection cc) {
    if (cc == null) {
      return null;
    }

    NodeDiscoveryService nds = cc.getNodeDiscoveryService();
    if (nds == null) {
      return null;
    }

    ZigBeeDevice[] devices = nds.getDevices();
    if (devices != null) {

      if (id >= 1 && id <= devices.length) {
        return devices[id - 1];
      }
    }

    return null;
  }

  /**
   * Parses the parameter and attempts to find the {@link ZigBeeDevice} being referred.
   * @param writer the writer to write to
   * @param string the string to parse, either IEEE address or device index one device
   * @param cc the {@link CoordinatorConnection}
   * @return the {@link ZigBeeDevice} being referred or {@code null} if the device is not found or
   * the string cannot be parsed.
   */
  public static ZigBeeDevice getDevice(PrintStream writer, String string, CoordinatorConnection cc) {
    try {
      // Text containing a comma is taken as an IEEE address. Anything else is parsed as a 1-based
      // device index.
      if (string.indexOf(',') != -1) {
        // seems to be an IEEE Address
        return getDeviceByIEEEAddress(string, cc);
      } else {
        return getDevice(Parser.parseInt(string), cc);
      }
    } catch (NumberFormatException nfe) {
      writer.println("Failed to parse parameter: " + string);
    }
    return null;
  }

  /**
   * Make sure a string has at least the specified length by adding padding trailing spaces. Used
   * when printing tables.
   * @param str the string to ensure the length for
   * @param i minimal length of the string
   * @return the input string if it its length is greater then given length {@code i} or the input
   * string with trailing spaces added so the resulting one has length at least {@code i}
   */
  public static String ensureLength(String str, int i) {
    // A string exactly i characters long falls through and comes back unchanged as a copy. Longer
    // strings are never cut.
    if (str.length() > i) {
      return str;
    }

    StringBuilder sb = new StringBuilder(str);
    while (sb.length() < i) {
      sb.append(' ');
    }

    return sb.toString();
  }

  /**
   * Checks if a String array contains at least one occurance of a given String.It will return true
   * if the searched String is found and false if it's not found or the parameter {@code strArray}
   * is {@code null} or length-0
   * @param strArray the String array to search in
   * @param searchedStr the searched String
   * @return {@code true} if {@code strArray} is not {@code null} && length greater then 0 &&
   *         {@code searchedStr} is found in {@code strArray} else returns {@code false}
   */
  public static boolean contains(String[] strArray, String searchedStr) {
    if (strArray == null || strArray.length == 0) {
      return false;
    }

    for (int i = 0; i < strArray.length; i++) {
      String str = strArray[i];

      // A null element matches a null search string, so nulls can be searched for.
      if (str == null) {
        if (searchedStr == null) {
          return true;
        }
      } else {
        if (str.equals(searchedStr)) {
          return true;
        }
      }
    }

    return false;
  }

}
