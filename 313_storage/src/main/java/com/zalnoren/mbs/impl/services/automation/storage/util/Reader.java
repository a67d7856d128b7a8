/*
 * Static decoders that rebuild automation objects from the byte layout written by Writer. Every
 * method consumes its fields in a fixed order, so any change here must match the writing side
 * exactly, or every later field in the stream is misread. Collections are count-prefixed. Tags,
 * inputs, outputs, configurations and module inputs come back as null for a count of 0, while
 * configuration descriptions and module lists come back as empty lists. The module-type readers
 * read a common header and then call the input, output and module-list readers, and configuration
 * values are decoded through PersistableRule.Type tags, recursing for lists.
 */
package com.zalnoren.mbs.impl.services.automation.storage.util;

import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.smarthome.automation.Action;
import org.eclipse.smarthome.automation.Condition;
import org.eclipse.smarthome.automation.Trigger;
import org.eclipse.smarthome.automation.Visibility;
import org.eclipse.smarthome.automation.type.ActionType;
import org.eclipse.smarthome.automation.type.CompositeActionType;
import org.eclipse.smarthome.automation.type.CompositeConditionType;
import org.eclipse.smarthome.automation.type.CompositeTriggerType;
import org.eclipse.smarthome.automation.type.ConditionType;
import org.eclipse.smarthome.automation.type.Input;
import org.eclipse.smarthome.automation.type.Output;
import org.eclipse.smarthome.automation.type.TriggerType;
import org.eclipse.smarthome.config.core.ConfigDescriptionParameter;
import org.eclipse.smarthome.config.core.ConfigDescriptionParameterBuilder;
import org.eclipse.smarthome.config.core.Configuration;
import org.eclipse.smarthome.config.core.FilterCriteria;
import org.eclipse.smarthome.config.core.ParameterOption;

/**
 * Holds no state; the read position lives entirely in the stream the caller passes in.
 */
public class Reader {
	
	/**
	 * A count of 0 yields null rather than an empty set, and duplicate strings collapse, so count
	 * 3 with strings a, a, b gives a set of two.
	 */
	public static Set<String> readTags(InputStream iStream) throws Exception {
		int count = PDataStream.readInt(iStream);
		if(count == 0) {
			return null;
		}
		Set<String> tags = new HashSet<String>();
		for (int i = 0; i < count; i++) {
			tags.add(PDataStream.readString(iStream));
		}
		return tags;
	}
	
	/**
	 * Each parameter is a fixed run of fields: name, type, group name, minimum, maximum, step,
	 * pattern, four flags, multiple limit, context, label, description, default, unit, unit label
	 * and two more flags, then filter pairs and option pairs, each prefixed by a count.
	 */
	public static List<ConfigDescriptionParameter> readConfigurationDescription(InputStream iStream) throws Exception {
		int count = PDataStream.readInt(iStream);
		if(count == 0) {
			return new ArrayList<ConfigDescriptionParameter>();
		}
		
		List<ConfigDescriptionParameter> configurationDescription = new ArrayList<ConfigDescriptionParameter>();
		for (int i = 0; i < count; i++) {
			String name = PDataStream.readString(iStream);
			String type = PDataStream.readString(iStream);
			String groupName = PDataStream.readString(iStream);
			String strMin = PDataStream.readString(iStream);
			// Numeric bounds are stored as text so a null string can mark an unset bound; for
			// example "0.5" becomes the exact BigDecimal 0.5.
			BigDecimal min = strMin == null ? null : new BigDecimal(strMin);
			String strMax = PDataStream.readString(iStream);
			BigDecimal max = strMax == null ? null : new BigDecimal(strMax);
			String strStep = PDataStream.readString(iStream);
			BigDecimal step = strStep == null ? null : new BigDecimal(strStep);
			String pattern = PDataStream.readString(iStream);
			// Flags are read as primitives and then boxed, so they are never null, unlike the text
			// fields around them.
			Boolean readOnly = PDataStream.readBoolean(iStream);
			Boolean required = PDataStream.readBoolean(iStream);
			Boolean verify = PDataStream.readBoolean(iStream);
			Boolean multiple = PDataStream.readBoolean(iStream);
			String strMultipleLimit = PDataStream.readString(iStream);
			// The limit is stored as text so an absent limit can be null; "5" parses to 5.
			Integer multipleLimit = strMultipleLimit == null ? null : new Integer(strMultipleLimit);
			String context = PDataStream.readString(iStream);
			String label = PDataStream.readString(iStream);
			String description = PDataStream.readString(iStream);
			String defaultValue = PDataStream.readString(iStream);
			String unit = PDataStream.readString(iStream);
			String unitLabel = PDataStream.readString(iStream);
			Boolean limitToOptions = PDataStream.readBoolean(iStream);
			Boolean advanced = PDataStream.readBoolean(iStream);
			
			// A filter count of 0 leaves filter null instead of an empty list.
			int filterSize = PDataStream.readInt(iStream);
			List<FilterCriteria> filter = null;
			if (filterSize > 0) {
				filter = new ArrayList<FilterCriteria>(filterSize);
				for (int j = 0; j < filterSize; j++) {
					String filterName = PDataStream.readString(iStream);
					String filterVal = PDataStream.readString(iStream);
					filter.add(new FilterCriteria(filterName, filterVal));
				}
			}
			
			List<ParameterOption> options = null;
			int optionsSize = PDataStream.readInt(iStream);
			if (optionsSize > 0) {
				options = new ArrayList<ParameterOption>(optionsSize);
				for (int k = 0; k < optionsSize; k++) {
					String optionLabel = PDataStream.readString(iStream);
					String optionVal = PDataStream.readString(iStream);
					// Each option is stored label first and value second, while ParameterOption
					// takes the value first, hence the swapped arguments.
					options.add(new ParameterOption(optionVal, optionLabel));
				}
			}
			
			// The type text must match a ConfigDescriptionParameter.Type constant name, or valueOf
			// throws and the whole read stops.
			ConfigDescriptionParameter p = ConfigDescriptionParameterBuilder
					.create(name, ConfigDescriptionParameter.Type.valueOf(type))
					.withMinimum(min)
					.withMaximum(max)
					.withStepSize(step)
					.withPattern(pattern)
					.withRequired(required)
					.withMultiple(multiple)
					.withReadOnly(readOnly)
					.withContext(context)
					.withDefault(defaultValue)
					.withLabel(label)
					.withDescription(description)
					.withFilterCriteria(filter)
					.withGroupName(groupName)
					.withAdvanced(advanced)
					.withOptions(options)
					.withLimitToOptions(limitToOptions)
					.withMultipleLimit(multipleLimit)
					.withUnit(unit)
					.withUnitLabel(unitLabel)
					.withVerify(verify)
					.build();
            configurationDescription.add(p);
		}
		return configurationDescription;
	}
	
	/**
	 * Each input is name, type, label, description, reference, required flag and tags, then a flag
	 * saying whether a default string follows; a count of 0 returns null.
	 */
	public static List<Input> readInputs(InputStream iStream) throws Exception {
		int count = PDataStream.readInt(iStream);
		if(count == 0) {
			return null;
		}
		List<Input> inputs = new ArrayList<Input>();
		for (int i = 0; i < count; i++) {
			String name = PDataStream.readString(iStream);
			String type = PDataStream.readString(iStream);
			String label = PDataStream.readString(iStream);
			String description = PDataStream.readString(iStream);
			String reference = PDataStream.readString(iStream);
			Boolean required = PDataStream.readBoolean(iStream);
			Set<String> tags = readTags(iStream);
			String defaultValue = null;
			// When the flag is false, no default string is present in the stream, so reading one
			// anyway would shift every later field.
			if (PDataStream.readBoolean(iStream)) {
				defaultValue = PDataStream.readString(iStream); 
			}
			
			inputs.add(new Input(name, type, label, description, tags, required.booleanValue(), reference, defaultValue));
		}
		
		return inputs;
	}
	
	/**
	 * Same layout as readInputs, without the required flag.
	 */
	public static List<Output> readOutputs(InputStream iStream) throws Exception {
		int count = PDataStream.readInt(iStream);
		if(count == 0) {
			return null;
		}
		List<Output> outputs = new ArrayList<Output>();
		for (int i = 0; i < count; i++) {
			String name = PDataStream.readString(iStream);
			String type = PDataStream.readString(iStream);
			String label = PDataStream.readString(iStream);
			String description = PDataStream.readString(iStream);
			String reference = PDataStream.readString(iStream);
			Set<String> tags = readTags(iStream);
			String defaultValue = null;
			if (PDataStream.readBoolean(iStream)) {
				defaultValue = PDataStream.readString(iStream); 
			}
			
			outputs.add(new Output(name, type, label, description, tags, reference, defaultValue));
		}
		
		return outputs;
	}
	
	/**
	 * Each entry is a name, a PersistableRule.Type constant name and a value decoded by readValue;
	 * a size of 0 returns null, which the module readers pass on to new Configuration.
	 */
	public static Map<String, Object> readConfiguration(InputStream iStream) throws Exception {
		int size = PDataStream.readInt(iStream);
		if(size == 0) {
			return null;
		}
		Map<String, Object> map = new HashMap<String, Object>(size);
		
	
		for (int i = 0; i < size; i++) {
			
			String name = PDataStream.readString(iStream);
			PersistableRule.Type eType = PersistableRule.Type.valueOf(PDataStream.readString(iStream));
			// A repeated name overwrites the earlier entry, but every value is still consumed from
			// the stream.
			map.put(name, readValue(eType, iStream));
		}
		
		return map;
	
	}

	/**
	 * Each case must read exactly what the writer produced for that tag. For example, DECIMAL
	 * reads the text "12.50" and yields a BigDecimal of scale 2, and UNDEFINED reads one string
	 * and discards it so the stream stays aligned while the value becomes null.
	 */
	public static Object readValue(PersistableRule.Type eType, InputStream iStream) throws IOException {
		
		switch (eType) {
		case TEXT:
			return PDataStream.readString(iStream);
		case BOOLEAN:
			return new Boolean(PDataStream.readBoolean(iStream));
		case INTEGER:
			return new Integer(PDataStream.readInt(iStream));
		case DECIMAL:
			return new BigDecimal(PDataStream.readString(iStream));
		case MULTI:
			return readCollection(iStream);
		case UNDEFINED:
			PDataStream.readString(iStream);
			return null;
		case BYTE:
			return new Byte(PDataStream.readByte(iStream));
		case DOUBLE:
			return new Double(PDataStream.readDouble(iStream));
		case FLOAT:
			return new Float(PDataStream.readFloat(iStream));
		case LONG:
			return new Long(PDataStream.readLong(iStream));
		case SHORT:
			return new Short(PDataStream.readShort(iStream));
		}
		
		// Every Type constant has a case above, so only a constant without one would fall through
		// to null here.
		return null;
	}

	/**
	 * A list is a size, one type tag shared by all elements, then the elements. Size 2, INTEGER,
	 * 3, 7 yields [3, 7], a MULTI tag recurses into nested lists, and size 0 still reads the tag
	 * and returns an empty list.
	 */
	private static List<Object> readCollection(InputStream iStream) throws IOException {
		int size = PDataStream.readInt(iStream);
		PersistableRule.Type eType = PersistableRule.Type.valueOf(PDataStream.readString(iStream));
		
		List<Object> properties = new ArrayList<Object>();
		for(int i = 0; i < size; i++) {
			
			properties.add(readValue(eType, iStream));			
		}
		return properties;
	}
	
	/**
	 * Each trigger is id, type UID, label, description and configuration; unlike conditions and
	 * actions, no module-input map follows. A count of 0 yields an empty list, not null.
	 */
	public static List<Trigger> readTriggers(InputStream iStream) throws Exception {
		int count = PDataStream.readInt(iStream);
		
		List<Trigger> modules = new ArrayList<Trigger>(count);
		for (int i = 0; i < count; i++) {
			String id = PDataStream.readString(iStream);
			String typeUID = PDataStream.readString(iStream);
			String label = PDataStream.readString(iStream);
			String description = PDataStream.readString(iStream);
			
			Map<String, Object> config = readConfiguration(iStream);
			
			Trigger trigger = new Trigger(id, typeUID, new Configuration(config));
			trigger.setLabel(label);
			trigger.setDescription(description);
			modules.add(trigger);
		}
		
		return modules;
	}
	
	/**
	 * Same as readTriggers, except that a module-input map follows the configuration and may come
	 * back null.
	 */
	public static List<Condition> readConditions(InputStream iStream) throws Exception {
		int size = PDataStream.readInt(iStream);
		
		List<Condition> modules = new ArrayList<Condition>(size);
		for (int i = 0; i < size; i++) {
			String id = PDataStream.readString(iStream);
			String typeUID = PDataStream.readString(iStream);
			String label = PDataStream.readString(iStream);
			String description = PDataStream.readString(iStream);
			Map<String, Object> config = readConfiguration(iStream);
			Map<String, String> inputs = readModuleInputs(iStream);
			// inputs are not used for triggers!
			
			Condition condition = new Condition(id, typeUID, new Configuration(config), inputs);
			condition.setLabel(label);
			condition.setDescription(description);
			modules.add(condition);
		}
		
		return modules;
	}
	
	/**
	 * Same layout as readConditions: header fields, configuration, then the module-input map.
	 */
	public static List<Action> readActions(InputStream iStream) throws Exception {
		int count = PDataStream.readInt(iStream);
		
		List<Action> modules = new ArrayList<Action>(count);
		for (int i = 0; i < count; i++) {
			String id = PDataStream.readString(iStream);
			String typeUID = PDataStream.readString(iStream);
			String label = PDataStream.readString(iStream);
			String description = PDataStream.readString(iStream);
			
			Map<String, Object> config = readConfiguration(iStream);
			
			Map<String, String> inputs = readModuleInputs(iStream);
			
			Action action = new Action(id, typeUID, new Configuration(config), inputs);
			action.setLabel(label);
			action.setDescription(description);
			modules.add(action);
		}
		
		return modules;
	}
	
	/**
	 * Reads name and value string pairs; a count of 0 returns null, and a repeated name keeps its
	 * last value.
	 */
	public static Map<String, String> readModuleInputs(InputStream iStream) throws Exception {
		int count = PDataStream.readInt(iStream);
		if(count == 0) {
			return null;
		}
		Map<String, String> inputs = new HashMap<String, String>();
		
		for (int i = 0; i < count; i++) {
			String name = PDataStream.readString(iStream);
			String value = PDataStream.readString(iStream);
			inputs.put(name, value);
		}
		
		return inputs;
	}
	
	/**
	 * Reads the shared header of label, description, visibility, tags and configuration
	 * description, then inputs, outputs and, for a composite, child actions. Java evaluates the
	 * constructor arguments left to right, so their order here is the stream order.
	 */
	public static ActionType readActionType(String uid, InputStream iStream, boolean isComposite) throws Exception {
		String label = PDataStream.readString(iStream);
		String description = PDataStream.readString(iStream);
		Visibility visibility = Visibility.valueOf(PDataStream.readString(iStream));
		Set<String> tags = readTags(iStream);
		List<ConfigDescriptionParameter> configurationDescription = readConfigurationDescription(iStream);

		ActionType o;
		
		if (isComposite) {
			o = new CompositeActionType(uid, configurationDescription, label, description, tags, visibility, readInputs(iStream), readOutputs(iStream), readActions(iStream));
		} else {
			o = new ActionType(uid, configurationDescription, label, description, tags, visibility, readInputs(iStream), readOutputs(iStream));
		}
		
		return o;
	}

	/**
	 * Same header, then inputs and, for a composite, child conditions; condition types carry no
	 * outputs.
	 */
	public static ConditionType readConditionType(String uid, InputStream iStream, boolean isComposite) throws Exception {
		String label = PDataStream.readString(iStream);
		String description = PDataStream.readString(iStream);
		Visibility visibility = Visibility.valueOf(PDataStream.readString(iStream));
		Set<String> tags = readTags(iStream);
		List<ConfigDescriptionParameter> configurationDescription = readConfigurationDescription(iStream);
		
		ConditionType o;
		if (isComposite) {
			o = new CompositeConditionType(uid, configurationDescription, label, description, tags, visibility, readInputs(iStream), readConditions(iStream));
		} else {
			o = new ConditionType(uid, configurationDescription, label, description, tags, visibility, readInputs(iStream));
		}
		
		return o;
	}

	/**
	 * Same header, then outputs and, for a composite, child triggers; trigger types carry no
	 * inputs.
	 */
	public static TriggerType readTriggerType(String uid, InputStream iStream, boolean isComposite) throws Exception {
		String label = PDataStream.readString(iStream);
		String description = PDataStream.readString(iStream);
		Visibility visibility = Visibility.valueOf(PDataStream.readString(iStream));
		Set<String> tags = readTags(iStream);
		List<ConfigDescriptionParameter> configurationDescription = readConfigurationDescription(iStream);
		
		TriggerType o;
		if (isComposite) {
			o = new CompositeTriggerType(uid, configurationDescription, label, description, tags, visibility, readOutputs(iStream), readTriggers(iStream));
		} else {
			o = new TriggerType(uid, configurationDescription, label, description, tags, visibility, readOutputs(iStream));
		}
		
		return o;
	}
}
