package com.zalnoren.mbs.impl.services.policy.loader;

import com.zalnoren.mbs.services.policy.Function;
import com.zalnoren.mbs.services.policy.Identity;
import com.zalnoren.mbs.services.policy.PolicyAdmin;
import com.zalnoren.mbs.services.policy.PolicyException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * This class is for processing data elements according to the simple ad-hoc
 * data format that has been chosen for serializing one policy entity (e.g.
 * function, identity, identity group...) to a text file, e.g. one is loaded
 * to the module as a resource. Sample:
 * <pre>
 * #TYPE: group
 * #ID: Local-Administrator
 * #NAME: Local Administrators
 * #DESCR: Users who have administrative rights on the Management
 * Console
 * #MEMBERS: [[Administrator]]
 *
 * #FILTER: (user=*)
 *
 * #TYPE: group
 * #ID: Red
 * #NAME: Red
 * #DESCR:
 * #MEMBERS: [[Red-Admin]] OR 
 * [[Red-Customer-Service]]
 * </pre>
 */
class EncodedData {

  /** Recognized keys start the new line with "#". */
  private static final String     ID               = "#ID: ";

  private static final String     TYPE             = "#TYPE: ";

  private static final String     NAME             = "#NAME: ";

  private static final String     DESCR            = "#DESCR: ";

  private static final String     MEMBERS          = "#MEMBERS: ";

  private static final String     FILTER           = "#FILTER: ";

  private static final String     PERMS            = "#PERMS: ";

  private static final String     CONDS            = "#CONDS: ";

  private static final String     SIGNERS          = "#SIGNERS: ";

  private static final String     PARAMS           = "#PARAMS: ";

  /** Comment is started with "#" and at the begin of the line. */
  private static final String     COMMENT          = "#";

  /**
   * Keys of the key-value pairs in the encoded data.
   */
  private static final String     NAME_KEY         = "name: \"";

  private static final String     DESCR_KEY        = "description: \"";

  private static final String     MEMBERS_KEY      = "members: \"";

  private static final String     FILTER_KEY       = "filter: \"";

  private static final String     PERMS_KEY        = "perms: \"";

  private static final String     CONDS_KEY        = "conditions: \"";

  private static final String     SIGNERS_KEY      = "signers: \"";

  private static final String     PARAMS_KEY       = "parameters: \"";

  /** Provided data */
  String                          id;
  String                          type;
  String                          name;
  String                          descr;
  String                          members;
  String                          filter;
  String                          perms;
  String                          condtitions;
  String                          signers;
  String                          params;

  /** Encoded data */
  String                          encoded;

  /** Function */
  static final int                TYPE_FUNCTION    = 0;

  /** Group */
  static final int                TYPE_GROUP       = 1;

  /** Identity */
  static final int                TYPE_ID          = 2;

  /** Type of the data to be created */
  final int                       dataType;

  /**
   * Leaves every data field null; the deserializer fills them afterwards, and encoded stays unset.
   */
  EncodedData(int dataType) {
    this.dataType = dataType;
  }

  /**
   * @param is stream with input data.
   * @param dataType one of TYPE_FUNCTION, TYPE_GROUP or TYPE_ID.
   * @throws IOException if a problem occurs reading the input stream.
   */
  EncodedData(InputStream is, int dataType) throws IOException {
    this.dataType = dataType;

    // Reads the whole stream into memory as lines before parsing starts.
    List<String> lines = IOUtils.readLines(is);

    StringBuilder sb = new StringBuilder("{");
    StringBuilder sbVal = new StringBuilder();

    String key = null;
    // A value belongs to the most recent recognized key and runs until the next line starting with
    // "#"; an unknown "#..." line ends the current value without starting a new one.
    for (Iterator<String> i = lines.iterator(); i.hasNext();) {
      String line = i.next();
      if (line.startsWith(COMMENT)) {

        // The pending value must be flushed before sbVal is reused, otherwise two values would be
        // merged under one key.
        if (null != key) {
          // Process the current key and add it to already built key-value
          // pairs.
          processKey(sb, sbVal, key);
          key = null;
          sbVal.setLength(0);
        }

        // ID and TYPE are stored directly and leave key null, so they never appear in the encoded
        // text.
        if (line.startsWith(ID)) {
          id = line.substring(ID.length()).trim();
        } else if (line.startsWith(TYPE)) {
          type = line.substring(TYPE.length()).trim();
        } else if (line.startsWith(NAME)) {
          // Each key must be followed by a space as in the constants; a line of only "#DESCR:"
          // without it matches no key and is skipped.
          sbVal.append(line.substring(NAME.length()).trim());

          key = NAME_KEY;
        } else if (line.startsWith(DESCR)) {
          sbVal.append(line.substring(DESCR.length()).trim());

          key = DESCR_KEY;
        } else if (line.startsWith(MEMBERS)) {
          // Values might span multiple lines; following lines are appended.
          sbVal.append(line.substring(MEMBERS.length()).trim());

          key = MEMBERS_KEY;
        } else if (line.startsWith(FILTER)) {
          sbVal.append(line.substring(FILTER.length()).trim());

          key = FILTER_KEY;

        } else if (line.startsWith(PERMS)) {
          sbVal.append(line.substring(PERMS.length()).trim());

          key = PERMS_KEY;
        } else if (line.startsWith(CONDS)) {
          sbVal.append(line.substring(CONDS.length()).trim());

          key = CONDS_KEY;
        } else if (line.startsWith(SIGNERS)) {
          sbVal.append(line.substring(SIGNERS.length()).trim());

          key = SIGNERS_KEY;
        } else if (line.startsWith(PARAMS)) {
          sbVal.append(line.substring(PARAMS.length()).trim());

          key = PARAMS_KEY;
        }
      } else {
        // The currently processed key might be multi-line ...
        sbVal.append(line.trim());
      }
    }
    // Process the last entry.
    if (null != key) {
      processKey(sb, sbVal, key);
    }

    // Override the last ',' with '}'.
    if (',' == sb.charAt(sb.length() - 1)) {
      sb.setCharAt(sb.length() - 1, '}');
    } else {
      sb.append('}');
    }

    encoded = sb.toString();
  }

  /**
   * Appends one key-value pair, closed by a quote and a comma, to sb and copies the raw, unescaped
   * value into the matching field.
   */
  void processKey(StringBuilder sb, StringBuilder sbVal, String key) {
    sb.append(key);
    // encode changes sbVal in place, so the field assigned below receives the escaped text, not
    // the original.
    sb.append(encode(sbVal));
    sb.append("\",");

    // Keys are compared by reference because the only values passed in are the key constants of
    // this class, so identity equality holds.
    if (key == NAME_KEY) {
      name = sbVal.toString();
    } else if (key == DESCR_KEY) {
      descr = sbVal.toString();
    } else if (key == MEMBERS_KEY) {
      members = sbVal.toString();
    } else if (key == FILTER_KEY) {
      filter = sbVal.toString();
    } else if (key == PERMS_KEY) {
      perms = sbVal.toString();
    } else if (key == CONDS_KEY) {
      condtitions = sbVal.toString();
    } else if (key == SIGNERS_KEY) {
      signers = sbVal.toString();
    } else if (key == PARAMS_KEY) {
      params = sbVal.toString();
    }

  }

  /**
   * Escape quotes if present, except at the first and the last position.
   * @param sb value string to escape.
   * @return the encoded string.
   */
  StringBuilder encode(StringBuilder sb) {
    // The first and last characters are never examined; the loop limit is recomputed each pass
    // because every insert lengthens sb by one.
    for (int i = 1; i < (sb.length() - 1); i++) {
      if ('\"' == sb.charAt(i)) {
        // Escape all quotes with '\'.
        sb.insert(i, '\\');
        // Skips the quote that was just shifted one place right, so it is not escaped a second
        // time.
        i++;
      }
    }

    return sb;
  }

  /**
   * Check is the object valid (e.g. it contains enough initial data).
   * @return true if both id and type are set.
   */
  boolean isValid() {
    // Only id and type are needed; an entry with no other keys still counts as valid.
    return (null != id) && (null != type);
  }

  /**
   * Create the object in PolicyAdmin, or update it in case of an existing
   * function.
   * @param policyAdmin PolicyAdmin the policy instance for manipulation.
   * @return the entity.
   * @throws PolicyException if problem occurs.
   */
  Object create(PolicyAdmin policyAdmin) throws PolicyException {
    // An unknown dataType matches no case and makes create return null.
    switch (dataType) {
    case TYPE_ID: {
      // The local variable hides the id field, hence this.id and this.type.
      Identity id = policyAdmin.getIdentity(this.id, this.type);
      // An existing identity is returned as is; its data is not replaced by encoded.
      return (null != id) ? id
          : policyAdmin.createIdentity(this.id, this.type, encoded);
    }

    case TYPE_GROUP: {
      // An existing group is returned unchanged; otherwise it is created.
      Identity group = policyAdmin.getIdentity(id, type);
      return (null != group) ? group : policyAdmin.createIdentityGroup(id,
          type, encoded);
    }

    case TYPE_FUNCTION: {
      // Update the Function instance. If such does not exist, create it.
      Function function = policyAdmin.getFunction(id, type);
      if (null != function) {
        // Functions, unlike identities and groups, take the new data even when they already exist.
        policyAdmin.updateFunction(function, encoded);
      } else {
        function = policyAdmin.createFunction(id, type, encoded);
      }
      return function;
    }
    }
    return null;
  }

  /**
   * Nothing is removed from PolicyAdmin: the entity stays and only its data is set to null.
   * Returns the entity found, or null if none exists or dataType is unknown.
   */
  Object delete(PolicyAdmin policyAdmin) throws PolicyException {
    switch (dataType) {
    // Identities and groups are looked up and cleared the same way, so they share one branch.
    case TYPE_ID:
      // fall through
    case TYPE_GROUP: {
      // Clear the data of the identity if it exists.
      Identity group = policyAdmin.getIdentity(id, type);
      if (null != group) {
        policyAdmin.updateIdentity(group, null);
      }
      return group;
    }

    case TYPE_FUNCTION: {
      // Clear the data of the Function instance if it exists.
      Function function = policyAdmin.getFunction(id, type);
      if (null != function) {
        policyAdmin.updateFunction(function, null);
      }
      return function;
    }
    }
    return null;
  }

  /**
   * The signers field is not included in this text.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("EncodedData [dataType=").append(
        dataType);
    sb = sb.append(", id=").append(id).append(", type=").append(type);
    sb = sb.append(", name=").append(name).append(", descr=").append(descr);

    if (null != members) {
      sb = sb.append(", members=").append(members);
    }

    if (null != filter) {
      sb = sb.append(", filter=").append(filter);
    }

    if (null != perms) {
      sb = sb.append(", permissions=").append(perms);
    }

    if (null != condtitions) {
      sb = sb.append(", condtitions=").append(condtitions);
    }

    if (null != params) {
      sb = sb.append(", params=").append(params);
    }

    sb.append(']');

    return sb.toString();
  }

}
