package com.zalnoren.mbs.impl.services.automation.storage.util;

import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.smarthome.automation.Action;
import org.eclipse.smarthome.automation.Condition;
import org.eclipse.smarthome.automation.Module;
import org.eclipse.smarthome.automation.Trigger;
import org.eclipse.smarthome.automation.type.Input;
import org.eclipse.smarthome.automation.type.ModuleType;
import org.eclipse.smarthome.automation.type.Output;
import org.eclipse.smarthome.config.core.ConfigDescriptionParameter;
import org.eclipse.smarthome.config.core.FilterCriteria;
import org.eclipse.smarthome.config.core.ParameterOption;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that write automation data to a stream through PDataStream, field by field in a
 * fixed order. Nothing here writes field names or a version, so a reader has to consume the values
 * in exactly this order; reordering, adding or removing a write changes the format.
 */
public class Writer {

	/**
	 * The NULL string used as a string representation for a null object.
	 */
	public static final String NULL = "__null__";

	private static final Logger logger = LoggerFactory.getLogger(Writer.class);

	/**
	 * Writes all the ModuleType definition data to the stream. This should
	 * include the following: {@link String label}, {@link String description},
	 * {@link Visibility} visibility, {@link ModuleType#getTags()} tags
	 * 
	 * @param oStream
	 *            the output stream to write the data in.
	 * @throws Exception
	 */
	public static void writeModuleType(OutputStream oStream, ModuleType moduleType) throws Exception {

		// Label and description come before visibility and tags. The reader must consume them in
		// this same order.
		PDataStream.writeString(moduleType.getLabel(), oStream);
		PDataStream.writeString(moduleType.getDescription(), oStream);
		// Visibility is written by its toString form and must not be null.
		PDataStream.writeString(moduleType.getVisibility().toString(), oStream);

		writeTags(moduleType.getTags(), oStream);

		// writes configuration descriptions
		writeConfigurationDescription(moduleType.getConfigurationDescriptions(), oStream);
	}

	/**
	 * Writes the given tags to the stream.
	 * 
	 * @param tags
	 *            the tags to be written to the stream.
	 * @param oStream
	 *            the output stream to write the data in.
	 * @throws Exception
	 */
	public static void writeTags(Set<String> tags, OutputStream oStream) throws Exception {

		// Null and empty tag sets are both written as a count of 0.
		if ((tags == null) || tags.isEmpty()) {
			PDataStream.writeInt(0, oStream);
		} else {
			PDataStream.writeInt(tags.size(), oStream);
			for (String tag : tags) {
				PDataStream.writeString(tag, oStream);
			}
		}
	}

	/**
	 * Writes the ModuleType's configuration description parameters to the
	 * stream.
	 * 
	 * @param configurationDescription
	 *            the configuration description parameters to be written to the
	 *            stream.
	 * @param oStream
	 *            the output stream to write the data in.
	 * @throws Exception
	 */
	public static void writeConfigurationDescription(List<ConfigDescriptionParameter> configurationDescription, OutputStream oStream)
			throws Exception {

		// The list must not be null. Unlike the other writers, this one has no null check, so an
		// empty list is the only way to write zero parameters.
		int size = configurationDescription.size();
		PDataStream.writeInt(size, oStream);

		for (ConfigDescriptionParameter parameter : configurationDescription) {

			// ConfigDescriptionParameter
			PDataStream.writeString(parameter.getName(), oStream);

			// The type is written by enum name, so renaming an enum constant breaks reading of
			// data that was already stored.
			PDataStream.writeString(parameter.getType().name(), oStream);
			PDataStream.writeString(parameter.getGroupName(), oStream);
			// Optional numbers are written as their string form, or as null when they are not set.
			// This lets one string slot hold both cases.
			String min = parameter.getMinimum() != null ? parameter.getMinimum().toString() : null;
			PDataStream.writeString(min, oStream);
			String max = parameter.getMaximum() != null ? parameter.getMaximum().toString() : null;
			PDataStream.writeString(max, oStream);
			String step = parameter.getStepSize() != null ? parameter.getStepSize().toString() : null;
			PDataStream.writeString(step, oStream);
			PDataStream.writeString(parameter.getPattern(), oStream);
			PDataStream.writeBoolean(parameter.isReadOnly(), oStream);
			PDataStream.writeBoolean(parameter.isRequired(), oStream);
			PDataStream.writeBoolean(parameter.isVerifyable(), oStream);
			PDataStream.writeBoolean(parameter.isMultiple(), oStream);
			// The multiple limit uses the same convention: its string form, or null when it is not
			// set.
			String mLimit = parameter.getMultipleLimit() != null ? parameter.getMultipleLimit().toString() : null;
			PDataStream.writeString(mLimit, oStream);
			PDataStream.writeString(parameter.getContext(), oStream);

			// ParameterDetail
			PDataStream.writeString(parameter.getLabel(), oStream);
			PDataStream.writeString(parameter.getDescription(), oStream);
			PDataStream.writeString(parameter.getDefault(), oStream);
			PDataStream.writeString(parameter.getUnit(), oStream);
			PDataStream.writeString(parameter.getUnitLabel(), oStream);
			PDataStream.writeBoolean(parameter.getLimitToOptions(), oStream);
			PDataStream.writeBoolean(parameter.isAdvanced(), oStream);
			// FilterCriteria
			List<FilterCriteria> filterCrit = parameter.getFilterCriteria();
			if (filterCrit != null && !filterCrit.isEmpty()) {
				PDataStream.writeInt(filterCrit.size(), oStream);
				for (FilterCriteria criteria : filterCrit) {
					PDataStream.writeString(criteria.getName(), oStream);
					PDataStream.writeString(criteria.getValue(), oStream);
				}

			} else {
				// An absent or empty list is written as -1 rather than 0. Tags, inputs and
				// configuration use 0 for the same case, so the two count conventions must not be
				// mixed up when reading.
				PDataStream.writeInt(-1, oStream);
			}
			// ParameterOption
			List<ParameterOption> opt = parameter.getOptions();
			if (opt != null && !opt.isEmpty()) {
				PDataStream.writeInt(opt.size(), oStream);
				for (ParameterOption option : opt) {
					PDataStream.writeString(option.getLabel(), oStream);
					PDataStream.writeString(option.getValue(), oStream);
				}

			} else {
				// The same -1 convention is used for options as for filter criteria.
				PDataStream.writeInt(-1, oStream);
			}

		}

	}

	/**
	 * Writes given configuration as map of key-value pairs to the stream.
	 * 
	 * @param config
	 *            The configuration map to write.
	 * @param oStream
	 *            the output stream to write the data in.
	 * @throws IOException
	 */
	public static void writeConfiguration(Map<String, ?> config, OutputStream oStream) throws IOException {
		// A null map is written just like an empty one: a count of 0 and no entries.
		final int size = (config != null ? config.size() : 0);
		PDataStream.writeInt(size, oStream);
		if (size > 0) {
			Iterator<String> i = config.keySet().iterator();
			while (i.hasNext()) {
				String name = i.next();
				PDataStream.writeString(name, oStream);

				Object value = config.get(name);
				// Each value is preceded by its type name so it can be decoded without knowing the
				// map's value type. The classes tested here are distinct, so the order of the
				// checks does not change which branch matches.
				if (value instanceof String) {
					PDataStream.writeString(PersistableRule.Type.TEXT.name(), oStream);
					PDataStream.writeString((String) value, oStream);
				} else if (value instanceof Boolean) {
					PDataStream.writeString(PersistableRule.Type.BOOLEAN.name(), oStream);
					PDataStream.writeBoolean((Boolean) value, oStream);
				} else if (value instanceof Short) {
					PDataStream.writeString(PersistableRule.Type.SHORT.name(), oStream);
					PDataStream.writeShort((Short) value, oStream);
				} else if (value instanceof Byte) {
					PDataStream.writeString(PersistableRule.Type.BYTE.name(), oStream);
					PDataStream.writeByte((Byte) value, oStream);
				} else if (value instanceof Integer) {
					PDataStream.writeString(PersistableRule.Type.INTEGER.name(), oStream);
					PDataStream.writeInt((Integer) value, oStream);
				} else if (value instanceof Long) {
					PDataStream.writeString(PersistableRule.Type.LONG.name(), oStream);
					PDataStream.writeLong((Long) value, oStream);
				} else if (value instanceof Float) {
					PDataStream.writeString(PersistableRule.Type.FLOAT.name(), oStream);
					PDataStream.writeFloat((Float) value, oStream);
				} else if (value instanceof Double) {
					PDataStream.writeString(PersistableRule.Type.DOUBLE.name(), oStream);
					PDataStream.writeDouble((Double) value, oStream);
				} else if (value instanceof BigDecimal) {
					PDataStream.writeString(PersistableRule.Type.DECIMAL.name(), oStream);
					PDataStream.writeString(((BigDecimal) value).toString(), oStream);
				} else if (value instanceof Collection) {
					// writeCollection writes its own type name, MULTI, so nothing is written for
					// the type here.
					writeCollection((Collection<?>) value, oStream);

				} else {
					if (value == null) {
						logger.warn("Some of the configuration properies are NULL, they can't be stored.");
					} else {
						logger.warn("Some of the configuration properies can't be stored. Unsupported data type: {}",
								value.getClass().getName());
					}
					// An unsupported or null value is still written as a type name plus a value.
					// This keeps the number of entries equal to the size written above, so the
					// stream stays aligned for the reader.
					PDataStream.writeString(PersistableRule.Type.UNDEFINED.name(), oStream);
					PDataStream.writeString(NULL, oStream);
				}
			}
		}
	}

	/**
	 * Writes only the value, with no type name in front. The caller has already written the type
	 * once for the whole collection. The value must be of the class that eType names, or the cast
	 * fails.
	 */
	private static void writeValue(PersistableRule.Type eType, Object value, OutputStream oStream) throws IOException {
		switch (eType) {
		case TEXT:
			PDataStream.writeString((String) value, oStream);
			break;
		case BOOLEAN:
			PDataStream.writeBoolean((Boolean) value, oStream);
			break;
		case INTEGER:
			PDataStream.writeInt((Integer) value, oStream);
			break;
		case DECIMAL:
			PDataStream.writeString(((BigDecimal) value).toString(), oStream);
			break;
		case UNDEFINED:
			PDataStream.writeString(NULL, oStream);
			break;
		case BYTE:
			PDataStream.writeByte((Byte) value, oStream);
			break;
		case DOUBLE:
			PDataStream.writeDouble((Double) value, oStream);
			break;
		case FLOAT:
			PDataStream.writeFloat((Float) value, oStream);
			break;
		case LONG:
			PDataStream.writeLong((Long) value, oStream);
			break;
		case SHORT:
			PDataStream.writeShort((Short) value, oStream);
			break;
		default:
			break;
		}

	}

	/**
	 * The layout is the MULTI tag, the element count, the element type name, and then the
	 * elements.
	 */
	private static void writeCollection(Collection<?> values, OutputStream oStream) throws IOException {
		PDataStream.writeString(PersistableRule.Type.MULTI.name(), oStream);
		PDataStream.writeInt(values.size(), oStream);
		// Stays UNDEFINED for an empty collection or when the first element is null or of an
		// unsupported type. In that case each element is written as the NULL marker string.
		PersistableRule.Type eType = PersistableRule.Type.UNDEFINED;
		// the element type is taken from the first element only
		for (Object value : values) {
			if (value instanceof String) {
				eType = PersistableRule.Type.TEXT;
			} else if (value instanceof Boolean) {
				eType = PersistableRule.Type.BOOLEAN;
			} else if (value instanceof Short) {
				eType = PersistableRule.Type.SHORT;
			} else if (value instanceof Byte) {
				eType = PersistableRule.Type.BYTE;
			} else if (value instanceof Integer) {
				eType = PersistableRule.Type.INTEGER;
			} else if (value instanceof Long) {
				eType = PersistableRule.Type.LONG;
			} else if (value instanceof Float) {
				eType = PersistableRule.Type.FLOAT;
			} else if (value instanceof Double) {
				eType = PersistableRule.Type.DOUBLE;
			} else if (value instanceof BigDecimal) {
				eType = PersistableRule.Type.DECIMAL;
			} else {
				if (value == null) {
					logger.warn("Some of the configuration properies are NULL, they can't be stored.");
				} else {
					logger.warn("Some of the configuration properies can't be stored. Unsupported data type: {}", value.getClass().getName());
				}
			}

			// Only the first element is inspected, so the loop always ends after one pass.
			break;
		}
		// The element type is written once, before all elements, and every element is then written
		// with that one type. For example, a list of the Integers 3 and 4 is written as "MULTI",
		// 2, "INTEGER", 3, 4.
		PDataStream.writeString(eType.name(), oStream);
		for (Object value : values) {
			writeValue(eType, value, oStream);
		}
	}

	/**
	 * Writes all the module's original input data to the stream. This should
	 * include the following {@link Input} fields: {@link Input#getDescription()
	 * getDescription}, {@link Input#getLabel() label}, {@link Input#getName()
	 * name}, {@link Input#getReference() reference}, {@link Input#getType()
	 * type}, {@link Input#getDefaultValue() defaultValue}.
	 * 
	 * @param inputs
	 *            the inputs to be written to the stream.
	 * @param oStream
	 *            the output stream to write the data in.
	 * @throws Exception
	 */
	public static void writeInputs(List<Input> inputs, OutputStream oStream) throws Exception {
		// A null list is written as count 0. The entries are written only when the count is
		// positive.
		final int size = (inputs != null ? inputs.size() : 0);
		PDataStream.writeInt(size, oStream);
		if (size > 0) {
			for (Input input : inputs) {
				PDataStream.writeString(input.getName(), oStream);
				PDataStream.writeString(input.getType(), oStream);
				PDataStream.writeString(input.getLabel(), oStream);
				PDataStream.writeString(input.getDescription(), oStream);
				PDataStream.writeString(input.getReference(), oStream);
				PDataStream.writeBoolean(input.isRequired(), oStream);
				writeTags(input.getTags(), oStream);
				final String defaultValue = input.getDefaultValue();
				// A presence flag comes before the default value, so a missing default takes no
				// string slot at all.
				if (defaultValue != null) {
					PDataStream.writeBoolean(true, oStream);
					PDataStream.writeString(defaultValue, oStream);
				} else {
					PDataStream.writeBoolean(false, oStream);
				}
			}
		}
	}

	/**
	 * Writes all the module's original output data to the stream. This should
	 * include the following {@link Output} fields: {@link Output#getName()
	 * name}, {@link Output#getType() type}, {@link Output#getDefaultValue()
	 * defaultValue}.
	 * 
	 * @param outputs
	 * @param oStream
	 * @throws Exception
	 */
	public static void writeOutputs(List<Output> outputs, OutputStream oStream) throws Exception {
		final int size = (outputs != null ? outputs.size() : 0);
		PDataStream.writeInt(size, oStream);
		if (size > 0) {
			for (Output output : outputs) {
				PDataStream.writeString(output.getName(), oStream);
				PDataStream.writeString(output.getType(), oStream);
				PDataStream.writeString(output.getLabel(), oStream);
				PDataStream.writeString(output.getDescription(), oStream);
				PDataStream.writeString(output.getReference(), oStream);
				writeTags(output.getTags(), oStream);
				String defaultValue = output.getDefaultValue();
				// This uses the same presence flag scheme as the inputs.
				if (defaultValue != null) {
					PDataStream.writeBoolean(true, oStream);
					PDataStream.writeString(defaultValue, oStream);
				} else {
					PDataStream.writeBoolean(false, oStream);
				}
			}
		}
	}

	/**
	 * Writes the module's id, type UID, label, description and configuration
	 * to the stream.
	 * 
	 * @param module
	 * @param oStream
	 * @throws Exception
	 */
	public static void writeModule(Module module, OutputStream oStream) throws Exception {
		// This is the layout shared by every module kind: id, type UID, label, description, then
		// the configuration map. Conditions and actions add their input map after this block;
		// triggers add nothing.
		PDataStream.writeString(module.getId(), oStream);
		PDataStream.writeString(module.getTypeUID(), oStream);
		PDataStream.writeString(module.getLabel(), oStream);
		PDataStream.writeString(module.getDescription(), oStream);
		// The module must have a configuration object. Its properties map may be null, which is
		// then written as count 0.
		Map<String, Object> config = module.getConfiguration().getProperties();
		writeConfiguration(config, oStream);
	}

	/**
	 * Writes all the given {@link Trigger}s to the stream.
	 * This should include the following {@link Module} fields:
	 * {@link Module#getId() id}, {@link Module#getLabel() label},
	 * {@link Module#getDescription() description}
	 * {@link Module#getConfiguration() configuration}.
	 * 
	 * @param modules
	 * @param oStream
	 * @throws Exception
	 */
	public static void writeTriggers(List<Trigger> modules, OutputStream oStream) throws Exception {
		// A null trigger list is written as count 0, the same as an empty one.
		final int size = (modules != null ? modules.size() : 0);
		PDataStream.writeInt(size, oStream);
		if (size > 0) {
			for (Trigger module : modules) {
				writeModule(module, oStream);
			}
		}
	}

	/**
	 * Writes all the given {@link Condition}s to the stream.
	 * This should include the following {@link Module} fields:
	 * {@link Module#getId() id}, {@link Module#getLabel() label},
	 * {@link Module#getDescription() description} and {@link Condition#getInputs()
	 * inputs}.
	 * 
	 * @param oStream
	 * @throws Exception
	 */
	public static void writeConditions(List<Condition> modules, OutputStream oStream) throws Exception {
		final int size = (modules != null ? modules.size() : 0);
		PDataStream.writeInt(size, oStream);
		if (size > 0) {
			for (final Condition module : modules) {
				writeModule(module, oStream);
				// Each condition's input map follows its own module block directly, rather than
				// all maps coming after all the modules.
				writeModuleInputs(module.getInputs(), oStream);
			}
		}
	}

	/**
	 * Writes all the given {@link Action}s to the stream.
	 * This should include the following {@link Module} fields:
	 * {@link Module#getId() id}, {@link Module#getLabel() label},
	 * {@link Module#getDescription() description} and {@link Action#getInputs()
	 * inputs}.
	 * 
	 * @param oStream
	 * @throws Exception
	 */
	public static void writeActions(List<Action> modules, OutputStream oStream) throws Exception {

		final int size = (modules != null ? modules.size() : 0);
		PDataStream.writeInt(size, oStream);
		if (size > 0) {
			for (Action module : modules) {
				writeModule(module, oStream);
				// Actions use the same layout as conditions: the module block, then its input map.
				writeModuleInputs(module.getInputs(), oStream);
			}
		}
	}

	/**
	 * Writes module's inputs as map of key-value pairs to the stream.
	 * 
	 * @param inputs
	 *            The inputs map to write.
	 * @param oStream
	 *            the output stream to write the data in.
	 * @throws Exception
	 */
	public static void writeModuleInputs(Map<String, String> inputs, OutputStream oStream) throws Exception {
		// Each entry is written as key then value, both as strings. A null map is written as count
		// 0.
		final int size = (inputs != null ? inputs.size() : 0);
		PDataStream.writeInt(size, oStream);
		if (size > 0) {
			for (Map.Entry<String, String> entry : inputs.entrySet()) {
				PDataStream.writeString(entry.getKey(), oStream);
				PDataStream.writeString(entry.getValue(), oStream);
			}
		}

	}
}
