package com.zalnoren.mbs.impl.services.automation.core.storage;

import com.google.gson.Gson;
import com.zalnoren.mbs.impl.services.automation.core.parser.ParsingUtil;
import com.zalnoren.mbs.services.automation.InputBinding;
import com.zalnoren.mbs.services.automation.Instruction;
import com.zalnoren.mbs.services.automation.ParameterMetadata;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.DayOfWeek;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for reading rules configurations from ESH storages.
 * 
 */
final class ReaderESH {

  private static final Logger LOGGER = LoggerFactory.getLogger(ReaderESH.class.getName());

  private static final String ITEM_PROPERTY_CONDITION_UID = "condition.ItemProperty";

  private static final String NAME_PATTERN = "(\\\\[\\.\\[\\]])*[^\\.\\[\\]](\\\\[\\.\\[\\]]|[^\\.\\[\\]])*";

  /** map key reference, e.g. ["key"] */
  private static final String MAP_PATTERN =
      "\\[\"" + NAME_PATTERN + "\"\\]";

  private static final String ARRAY_PATTERN = "\\[\\d+\\]";

  /** bean property reference, e.g. .property */
  public static final String BEAN_PATTERN =
      "\\." + NAME_PATTERN;

  /** any sequence of map, array and bean references */
  public static final String REFERENCE_VALIDATOR =
      "((" + MAP_PATTERN + ")*(" + ARRAY_PATTERN + ")*(" + BEAN_PATTERN + ")*)*";

  /** module output reference: moduleId.outputId followed by optional references */
  private static final String MODULE_OUTPUT_PATTERN =
      // Id
      NAME_PATTERN
      + "\\."
      // Output
      + NAME_PATTERN
      // REFERENCE_VALIDATOR
      + REFERENCE_VALIDATOR;


  /** stored value types */
  private static enum ValueType {
    TEXT, INTEGER, DECIMAL, BOOLEAN, LONG, SHORT, BYTE, DOUBLE, FLOAT, UNDEFINED, MULTI;
  }

  /** stored variable description types */
  private static enum DescriptionType {
    TEXT, INTEGER, DECIMAL, BOOLEAN;
  }

  private static final Gson GSON = new Gson();

  /**
   * @param iStream where the tags should be read from
   * @return all tags found in the provided input stream
   * @throws IOException in case tag can't be read from the provided input stream
   */
  public static Set<String> readTags(InputStream iStream) throws IOException {
    // A count of zero yields null rather than an empty set, so callers must handle null.
    int count = PDataStream.readInt(iStream);
    if (count == 0) {
      return null;
    }
    Set<String> tags = new HashSet<String>();
    for (int i = 0; i < count; i++) {
      tags.add(PDataStream.readString(iStream));
    }
    return tags;
  }

  /**
   * Reads rule's variables from rule configuration input stream.
   * 
   * @param iStream input stream to read variables from
   * @return list of rule's variables
   * @throws IOException if the format of rule's variables is invalid
   */
  @SuppressWarnings("null")
  static List<ParameterMetadata> readVariablesMetadata(InputStream iStream) throws IOException {
    // Every field below must be read in this exact order even when discarded, since the stream has
    // no markers and skipping one read shifts all later fields.
    int count = PDataStream.readInt(iStream);
    if (count == 0) {
      return new ArrayList<>();
    }
    List<ParameterMetadata> variables = new ArrayList<ParameterMetadata>();

    Number min;
    Number max;
    Number step;
    Boolean multiple;
    for (int i = 0; i < count; i++) {
      // read metadata
      String id = PDataStream.readString(iStream);
      String type = PDataStream.readString(iStream);
      String namespace = PDataStream.readString(iStream);

      String strMin = PDataStream.readString(iStream);
      // A missing bound stays null; a present one is parsed by ParsingUtil, so a malformed number
      // fails here.
      min = strMin == null ? null : ParsingUtil.parseNumber(strMin);

      String strMax = PDataStream.readString(iStream);
      max = strMax == null ? null : ParsingUtil.parseNumber(strMax);

      String strStep =  PDataStream.readString(iStream);
      step = strStep == null ? null : ParsingUtil.parseNumber(strStep);

      String pattern = PDataStream.readString(iStream);

      PDataStream.readBoolean(iStream); // writeFrozen
      boolean required = PDataStream.readBoolean(iStream);
      PDataStream.readBoolean(iStream); // writeCanBeDefined
      multiple = PDataStream.readBoolean(iStream);
      PDataStream.readString(iStream); // writeUnit
      String context = PDataStream.readString(iStream);
      String name = PDataStream.readString(iStream);
      String description = PDataStream.readString(iStream);
      // Three more stored strings are consumed and dropped to keep the stream aligned.
      PDataStream.readString(iStream);
      PDataStream.readString(iStream);
      PDataStream.readString(iStream);

      PDataStream.readBoolean(iStream); // writeCanBeDefined
      PDataStream.readBoolean(iStream); // writeReadOnly

      // Filter entries are stored as pairs of strings and are only skipped.
      int filterSize = PDataStream.readInt(iStream);
      if (filterSize > 0) {
        for (int j = 0; j < filterSize; j++) {
          PDataStream.readString(iStream);
          PDataStream.readString(iStream);
        }
      }

      int optionsSize = PDataStream.readInt(iStream);
      List<String> options = new ArrayList<String>();

      // Each option is stored as a pair; only the second string is kept.
      for (int k = 0; k < optionsSize; k++) {
        PDataStream.readString(iStream);
        options.add(PDataStream.readString(iStream));
      }

      List<String> classes = new ArrayList<String>();
      // DescriptionType.valueOf throws IllegalArgumentException for an unknown stored type name.
      ParameterMetadata.Type typeConverted =
          getTypeAndFillClasses(multiple, options, DescriptionType.valueOf(type), classes);

      ParameterMetadata variable =
          new ParameterMetadata(id, typeConverted, classes, namespace, context, required, name,
              description, pattern, min, max, step, options);
      variables.add(variable);
    }

    return variables;
  }

  /** a variable with options is an enumeration */
  private static ParameterMetadata.Type getTypeAndFillClasses(boolean multiple, List<String> options,
      DescriptionType valueOf, List<String> classes) {
    // The List class goes first, so a multiple variable's classes read, for example, List then
    // BigDecimal.
    if (multiple) {
      classes.add(java.util.List.class.getName());
    }
    // Any options make the variable an enum of strings, whatever its stored description type.
    boolean isEnum = !options.isEmpty();
    if (isEnum) {
      classes.add(String.class.getName());
      return ParameterMetadata.Type.ENUM;
    }

    switch (valueOf) {
      case TEXT:
        classes.add(String.class.getName());
        return ParameterMetadata.Type.GENERIC;
      case BOOLEAN:
        classes.add(Boolean.class.getName());
        return ParameterMetadata.Type.GENERIC;
      case INTEGER:
        classes.add(BigInteger.class.getName());
        return ParameterMetadata.Type.NUMERIC;
      // DECIMAL falls here and maps to BigDecimal.
      default:
        classes.add(BigDecimal.class.getName());
        return ParameterMetadata.Type.NUMERIC;
    }
  }

  /**
   * Reads module configuration from rule configuration input stream.
   * 
   * @param iStream input stream to read configuration from
   * @return module configuration
   * @throws IOException if the format of module configuration is invalid
   */
  static Map<String, InputBinding> readModuleConfiguration(InputStream iStream, boolean checkDayOfWeek, boolean checkSunPosition)
      throws IOException {
    Map<String, InputBinding> map = new HashMap<>();
    int size = PDataStream.readInt(iStream);
    for (int i = 0; i < size; i++) {
      String inputId = PDataStream.readString(iStream);
      String seType = PDataStream.readString(iStream);
      // ValueType.valueOf throws IllegalArgumentException for an unknown type name, which ends the
      // whole read.
      ValueType eType = ValueType.valueOf(seType);
      // The value must still be read to keep the stream aligned, but it is only logged and no
      // binding is kept.
      if (checkSunPosition && (inputId.equals("latitude") || inputId.equals("longitude"))) {
        LOGGER.debug("Read configuration property '{}' = '{}'", inputId, readValueAsString(eType, iStream));
        continue;
      }
      String value = readValueAsString(eType, iStream);
      // The days conversion applies only when the caller asks for it, and it wins over variable
      // detection; convertDaysOfWeek still handles a variable itself.
      if(checkDayOfWeek && "daysOfWeek".equals(inputId) && null != value) {
        InputBinding dowInputBinding = convertDaysOfWeek(value);
        map.put(inputId, dowInputBinding);
      } else if (null != value && isValidVariable(value)) { 
        map.put(inputId, InputBinding.variable(inputId, getVariableName(value)));
      } else {
        map.put(inputId, InputBinding.constant(inputId, value));
      }
    }
    return map;
  }

  /** converts two-letter day abbreviations to full English day names */
  static InputBinding convertDaysOfWeek(String value) {
    // Throws on an empty string, since charAt(0) is read before any length check.
    if (value.charAt(0) == '[') {
      // A JSON array such as ["mo","fr"] becomes ["Monday","Friday"]; entries that are not known
      // abbreviations are kept as they are.
      String[] daysOfWeek = GSON.fromJson(value, String[].class);
      for (int j=0; j<daysOfWeek.length; j++) {
        String day = mapDayOfWeek(daysOfWeek[j]);
        if (day != null) {
          daysOfWeek[j] = day;
        }
      }
      return InputBinding.constant("daysOfWeek", GSON.toJson(daysOfWeek));
    } else if (mapDayOfWeek(value) != null) { // single string
      String[] daysOfWeek = new String[] { mapDayOfWeek(value) };
      return InputBinding.constant("daysOfWeek", GSON.toJson(daysOfWeek));
    } else if (isValidVariable(value)) {
      // just single variable usage
      return InputBinding.variable("daysOfWeek", getVariableName(value));
    } else {
      // text or whatever else
      return InputBinding.constant("daysOfWeek", value);
    }
  }   

  /**
   * Reads rule variables from rule input stream.
   * 
   * @param iStream input stream to read rule variables from
   * @return map of rule variables values (where the keys are the variable identifiers)
   * @throws IOException if the format of rule variables is invalid
   */
  static Map<String, Object> readRuleVariables(InputStream iStream) throws IOException {
    Map<String, Object> map = new HashMap<>();
    int size = PDataStream.readInt(iStream);
    for (int i = 0; i < size; i++) {
      String name = PDataStream.readString(iStream);
      String seType = PDataStream.readString(iStream);
      ValueType eType = ValueType.valueOf(seType);

      // Location values are only logged, not kept
      if (name.equals("latitude") || name.equals("longitude")) {
        LOGGER.debug("Read configuration property '{}' = '{}'", name, readValueAsString(eType, iStream));
        continue;
      }

      Object value = readValue(eType, iStream);
      map.put(name, value);
    }
    return map;
  }

  private static String readValueAsString(ValueType eType, InputStream iStream) throws IOException {
    switch (eType) {
      case BOOLEAN:
        String boolValue = Boolean.toString(PDataStream.readBoolean(iStream));
        return boolValue;
      case INTEGER:
        String intValue = Integer.toString(PDataStream.readInt(iStream));
        return intValue;
      case DECIMAL:
        // Going through BigDecimal normalises the stored text and throws NumberFormatException
        // when it is not a number.
        String bigDecimalValue = new BigDecimal(PDataStream.readString(iStream)).toString();
        return bigDecimalValue;
      case MULTI:
        return readCollectionAsString(iStream);
      case BYTE:
        String byteValue = Byte.toString(PDataStream.readByte(iStream));
        return byteValue;
      case DOUBLE:
        String doubleValue = Double.toString(PDataStream.readDouble(iStream));
        return doubleValue;
      case FLOAT:
        String floatValue = Float.toString(PDataStream.readFloat(iStream));
        return floatValue;
      case LONG:
        String longValue = Long.toString(PDataStream.readLong(iStream));
        return longValue;
      case SHORT:
        String shortValue = Short.toString(PDataStream.readShort(iStream));
        return shortValue;
      case UNDEFINED:
        PDataStream.readString(iStream); // the stored value is skipped
        return null;
      case TEXT:
      default:
        String value = PDataStream.readString(iStream);
        // The default branch also covers any type without its own case; only TEXT passes true to
        // the JSON parsing.
        return Reader.parseStringAsJson(value, eType == ValueType.TEXT);
    }
  }

  private static Object readValue(ValueType eType, InputStream iStream) throws IOException {
    switch (eType) {
      case BOOLEAN:
        return PDataStream.readBoolean(iStream);
      case INTEGER:
        return PDataStream.readInt(iStream);
      case DECIMAL:
        return new BigDecimal(PDataStream.readString(iStream));
      case MULTI:
        return readCollection(iStream);
      case BYTE:
        return PDataStream.readByte(iStream);
      case DOUBLE:
        return PDataStream.readDouble(iStream);
      case FLOAT:
        return PDataStream.readFloat(iStream);
      case LONG:
        return PDataStream.readLong(iStream);
      case SHORT:
        return PDataStream.readShort(iStream);
      case UNDEFINED:
        PDataStream.readString(iStream); // the stored value is skipped
        return null;
      case TEXT:
      default:
        return PDataStream.readString(iStream);
    }
  }

  private static List<Object> readCollection(InputStream iStream) throws IOException {
    int size = PDataStream.readInt(iStream);
    // The element type is stored once for the whole collection, after the size, and applies to
    // every element.
    String seType = PDataStream.readString(iStream);
    ValueType eType = ValueType.valueOf(seType);

    List<Object> properties = new ArrayList<>();
    for (int i = 0; i < size; i++) {
      // Elements of type MULTI recurse, so nested collections are read depth first.
      properties.add(readValue(eType, iStream));
    }
    return properties;
  }

  /** reads a collection and returns it as JSON */
  private static String readCollectionAsString(InputStream iStream) throws IOException {
    return GSON.toJson(readCollection(iStream));
  }

  /**
   * Extracts rule triggers from the given input stream.
   * 
   * @param iStream input stream where rule triggers are stored
   * @return all triggers from the given input stream
   * @throws Exception if the format of rule's triggers is invalid
   */
  static Set<Instruction> readTriggers(InputStream iStream) throws Exception {
    int count = PDataStream.readInt(iStream);
    // The count only sizes the set; duplicate instructions, by Instruction equality, collapse.
    Set<Instruction> instructions = new HashSet<Instruction>(count);
    for (int i = 0; i < count; i++) {
      // Read modules
      String id = PDataStream.readString(iStream);
      String metadataUID = PDataStream.readString(iStream);
      String name = PDataStream.readString(iStream);
      String description = PDataStream.readString(iStream);

      // Read module configurations
      Map<String, InputBinding> inputs = readModuleConfiguration(iStream, "trigger.RepeatingTime".equals(metadataUID), "trigger.SunPosition".equals(metadataUID));
      Set<InputBinding> inputBindings = new HashSet<InputBinding>(inputs.values());

      Instruction trigger = new Instruction(id, metadataUID, name, description, inputBindings);
      instructions.add(trigger);
    }
    return instructions;
  }

  /**
   * Extracts rule conditions or actions from the given input stream.
   */
  @SuppressWarnings("boxing")
  static List<Instruction> readModules(InputStream iStream) throws IOException {
    int count = PDataStream.readInt(iStream);
    // Generated comparator ids count on from the module count, so with 3 modules they are
    // itemPropertyComparator4, 5 and so on.
    int index = count;
    List<Instruction> instructions = new ArrayList<Instruction>();
    for (int i = 0; i < count; i++) {
      // Read modules
      String id = PDataStream.readString(iStream);
      String metadataUID = PDataStream.readString(iStream);
      String name = PDataStream.readString(iStream);
      String description = PDataStream.readString(iStream);

      // Read module configurations and inputs
      Map<String, InputBinding> inputs = readModuleConfiguration(iStream, "condition.RepeatingTime".equals(metadataUID), 
          "trigger.SunPosition".equals(metadataUID) || "condition.SunPosition".equals(metadataUID));
      // Stored inputs replace configuration entries that have the same name.
      inputs.putAll(readModuleInputs(iStream));

      // Handle item property condition elements separately as we will need to create an
      // additional action that fetches the value of the item property

      if (ITEM_PROPERTY_CONDITION_UID.equals(metadataUID)) {
        // Operation and rightOperand go to the comparator; every other binding stays with the
        // generated get-property action.
        InputBinding operation = inputs.remove("operation");
        InputBinding rightOperand = inputs.remove("rightOperand");
        Set<InputBinding> bindings1 = new HashSet<InputBinding>(inputs.values());

        // The action takes the original id, so the comparator's leftOperand can refer to its
        // "value" output as id/value.
        Instruction action =
            new Instruction(id, "action.ItemGetProperty", name, description, bindings1);
        // The action is added before the comparator, so it comes first in the list.
        instructions.add(action);

        inputs = new HashMap<String, InputBinding>();
        inputs.put("operation", operation);
        inputs.put("rightOperand", rightOperand);
        inputs.put("leftOperand",
            InputBinding.instruction("leftOperand", id + "/" + "value"));

        // Create a special id for itemPropertyComparator
        id = "itemPropertyComparator" + (++index);
        metadataUID = "condition.Comparator";
      }

      Set<InputBinding> bindings = new HashSet<InputBinding>(inputs.values());

      Instruction instruction = new Instruction(id, metadataUID, name, description, bindings);
      instructions.add(instruction);
    }
    return instructions;
  }

  /**
   * Extracts module inputs from the given input stream.
   * 
   * @param iStream input stream where module inputs are stored
   * @return input bindings keyed by input name
   * @throws IOException if the format of module inputs is invalid
   */
  static Map<String, InputBinding> readModuleInputs(InputStream iStream) throws IOException {
    Map<String, InputBinding> inputs = new HashMap<>();
    int count = PDataStream.readInt(iStream);

    for (int i = 0; i < count; i++) {
      String name = PDataStream.readString(iStream);
      String value = PDataStream.readString(iStream);
      inputs.put(name, getInputBinding(name, value));
    }
    return inputs;
  }

  /** maps a two-letter day abbreviation to its full English name, or null if unknown */
  public static String mapDayOfWeek(String dow) {
    switch (dow.toLowerCase()) {
      case "su": return DayOfWeek.SUNDAY.getDisplayName(TextStyle.FULL, Locale.ENGLISH);
      case "mo": return DayOfWeek.MONDAY.getDisplayName(TextStyle.FULL, Locale.ENGLISH);
      case "tu": return DayOfWeek.TUESDAY.getDisplayName(TextStyle.FULL, Locale.ENGLISH);
      case "we": return DayOfWeek.WEDNESDAY.getDisplayName(TextStyle.FULL, Locale.ENGLISH);
      case "th": return DayOfWeek.THURSDAY.getDisplayName(TextStyle.FULL, Locale.ENGLISH);
      case "fr": return DayOfWeek.FRIDAY.getDisplayName(TextStyle.FULL, Locale.ENGLISH);
      case "sa": return DayOfWeek.SATURDAY.getDisplayName(TextStyle.FULL, Locale.ENGLISH);
      default: return null;
    }
  }

  /** converts a stored input value to a variable, instruction output or constant binding */
  private static InputBinding getInputBinding(String inputId, String value) {
    if (isValidVariable(value)) {
      return InputBinding.variable(inputId, getVariableName(value));
    }
    // Value could be a reference
    Pattern splitter = Pattern.compile("(?<!\\\\)\\.|(?<!\\\\)\\[");
    // A limit of 3 splits at most twice; any further dots or brackets remain in the third token.
    String[] referenceTokens = splitter.split(value, 3);
    if (referenceTokens.length >= 2
        && Pattern.matches(MODULE_OUTPUT_PATTERN, value)) {
      String outputModuleId = referenceTokens[0].substring(0);
      String outputId = referenceTokens[1];
      // Everything after the first occurrence of the output id is kept as the trailing reference.
      String reference = value.substring(value.indexOf(outputId) + outputId.length());
      // With exactly two tokens there is no trailing part and the plain module/output binding is
      // used.
      if (referenceTokens.length == 3) {
        // the reference contains additional, so the grammar should be converted
        if (isValidReference(reference)) {
          reference = convertToValidGrammar(reference);
          return InputBinding.instruction(inputId, outputModuleId + "/" + outputId + reference);
        }
        // the reference uses bad grammar <moduleId>.<outputId>.xxxxxxxx so
        // some details will be lost
      }
      // Reached also when a trailing reference fails validation; that part is dropped.
      return InputBinding.instruction(inputId, outputModuleId + "/" + outputId);
    }
    return InputBinding.constant(inputId, value);
  }

  /** converts a dotted/bracketed reference to a slash separated one */
  static String convertToValidGrammar(String reference) {
    // Only unescaped dots split tokens, so an escaped dot stays inside a name.
    Pattern pattern = Pattern.compile("(?<!\\\\)\\.");
    String[] referenceTokens = pattern.split(reference);

    StringBuilder result = new StringBuilder();
    for (String token : referenceTokens) {
      if (token.isEmpty()) {
        continue;
      }
      // end points just past the first closing bracket, or is 0 when there is none.
      int start = 0, end = token.indexOf("]") + 1;
      String prefix = "/";
      // A map key ["key"] is written as /key.
      if (token.startsWith("[\"")) {
        start = 2;
      } else if (token.startsWith("[")) {
        // An array index token keeps its brackets and gets no slash.
        prefix = "";
      } else {
        // If there is only [123] at the end of the token
        end = token.length();
        int index = token.indexOf("[");
        // A name followed by brackets, such as a[1], appends /a and then converts [1] on its own.
        if (index > 0) {
          result.append(prefix).append(token.substring(0, index))
                .append(convertToValidGrammar(token.substring(index)));
          continue;
        }
      }
      // for more tricky tokens like xxx['abc'][123] there is a need of multiple loop iterations to
      // convert and append
      token = getSubtoken(result, prefix, token, start, end);
      if (!token.isEmpty()) {
        result.append(convertToValidGrammar(token));
      }
    }

    return result.toString();
  }

  private static String getSubtoken(StringBuilder sb, String prefix, String token, int start,
      int end) {
    sb.append(prefix);
    // Discard ]. If there is additional tricky data here it will be converted
    sb.append(token.substring(start, end - start));
    // Any text after the first closing bracket is returned for a further recursive pass.
    if (token.length() == end) {
      // No additional tricky data here
      return "";
    }
    // Use the rest part for analysis
    return token.substring(end);
  }

  public static boolean isValidReference(String value) {
    return Pattern.matches(REFERENCE_VALIDATOR, value);
  }

  public static boolean isValidVariable(String value) {
    // Accepts the quoted forms "${name}" or "$name", where name uses letters, digits, dot,
    // underscore and hyphen.
    return Pattern.matches("^\"(\\${1}\\{{1})[a-zA-Z0-9._-]++(\\}{1})\"$|\"\\${1}[a-zA-Z0-9._-]++\"$", value);
  }

  private static String getVariableName(String value) {
    int startIndex = 0;
    int endOffset = 2;
    // "${abc}" drops three leading and two trailing characters, giving abc; "$abc" drops two and
    // one, giving abc.
    if (value.startsWith("\"${") && value.endsWith("\"")) {
      // "${...}"
      startIndex = 3;
    } else if (value.startsWith("\"$") && value.endsWith("\"")) {
      // "$..."
      startIndex = 2;
      endOffset = 1;
    } else {
      // A value in neither quoted form is returned unchanged.
      return value;
    }
    return value.substring(startIndex, value.length() - endOffset);
  }
}
