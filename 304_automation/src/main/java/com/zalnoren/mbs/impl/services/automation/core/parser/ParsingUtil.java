package com.zalnoren.mbs.impl.services.automation.core.parser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.zalnoren.mbs.services.automation.AutomationAdmin;
import com.zalnoren.mbs.services.automation.InputBinding;
import com.zalnoren.mbs.services.automation.Instruction;
import com.zalnoren.mbs.services.automation.ParameterMetadata;
import com.zalnoren.mbs.services.automation.Rule;
import com.zalnoren.mbs.services.automation.RuleInfo;
import com.zalnoren.mbs.services.automation.Template;
import com.zalnoren.mbs.services.automation.TemplateInfo;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gson configuration for json parsing in Automation.
 */
public final class ParsingUtil {
	static final Logger			LOGGER				= LoggerFactory.getLogger(ParsingUtil.class.getName());
	private ParsingUtil() {}

	// numeric types constants
	private static final BigDecimal	MAX_INT			= BigDecimal.valueOf(Integer.MAX_VALUE);
	private static final BigDecimal	MIN_INT			= BigDecimal.valueOf(Integer.MIN_VALUE);
	private static final BigDecimal	MAX_LONG		= BigDecimal.valueOf(Long.MAX_VALUE);
	private static final BigDecimal	MIN_LONG		= BigDecimal.valueOf(Long.MIN_VALUE);
	private static final BigDecimal	MAX_DOUBLE		= BigDecimal.valueOf(Double.MAX_VALUE);
	private static final BigDecimal	MIN_DOUBLE		= BigDecimal.valueOf(-Double.MAX_VALUE);
	private static final String		NAN				= "NaN";
	private static final String		NEGATIVE_INFINITY	= "-Infinity";
	private static final String		POSITIVE_INFINITY	= "Infinity";



	/**
	 * @return the shared Gson instance configured to parse Automation classes
	 */
	public static Gson getInstance() {
		return gson;
	}

	/**
	 * This is a single shared instance, and every adapter in the package calls back into it. It is
	 * built at class load before any parse method can run.
	 */
	private static Gson gson = new GsonBuilder() //
			.disableHtmlEscaping() // keep characters like < > = unescaped instead of writing them as \u003c etc.
			.setPrettyPrinting()
			.registerTypeAdapter(ParameterMetadata.class, new ParameterMetadataDeserializer())
			.registerTypeAdapter(InputBinding.class, new InputBindingTypeAdapter())
			.registerTypeAdapter(Instruction.class, new InstructionDeserializer())
			.registerTypeHierarchyAdapter(Collection.class, new JsonSerializer<Collection<?>>() {
				// skip empty arrays and null values to reduce the export json file
				@Override
				public JsonElement serialize(Collection<?> src, Type typeOfSrc, JsonSerializationContext context) {
					// Returning null makes Gson drop the field, so empty collections disappear
					// from the output. On read such fields come back as null, not empty.
					if (src == null || src.isEmpty()) {
						return null;
					}
					JsonArray array = new JsonArray();
					for (Iterator<?> iterator = src.iterator(); iterator.hasNext();) {
						Object child = iterator.next();
						JsonElement element = context.serialize(child);
						// Child elements that serialize to JSON null or to an empty array are left
						// out, so the array can be shorter than the source collection.
						if ((element.isJsonArray() && ((JsonArray) element).size() == 0) || element.isJsonNull()) {
							continue;
						}
						array.add(element);
					}
					return array;
				}
			})
			.registerTypeHierarchyAdapter(Map.class, new JsonSerializer<Map<?, ?>>() {
				// skip empty maps
				@Override
				public JsonElement serialize(Map<?, ?> src, Type typeOfSrc, JsonSerializationContext context) {
					if (src == null || src.isEmpty()) {
						return null;
					}
					JsonObject obj = new JsonObject();
					for (Iterator<? extends Entry<?, ?>> iterator = src.entrySet().iterator(); iterator.hasNext();) {
						Entry<?, ?> entry = iterator.next();
						// Keys are written with toString(). Non-string keys are not restored as
						// their original type when read back.
						obj.add(entry.getKey().toString(), context.serialize(entry.getValue()));
					}
					return obj;
				}

			})
			.create();

	static void deserializeRule(AutomationAdmin aa, RuleJsonData rule, List<RuleInfo> rules) {
		try {
			RuleInfo ruleInfo;
			if (rule.templateUID != null) {
				// A template-based rule takes triggers and flow from the template. Any triggers or
				// flow given in the JSON are ignored in that case.
				ruleInfo = new RuleInfo(aa.getTemplate(rule.templateUID), rule.configuration).uid(rule.uid).name(rule.name)
						.description(rule.description).tags(rule.tags);
			} else {
				ruleInfo = new RuleInfo().uid(rule.uid).name(rule.name).description(rule.description).tags(rule.tags).triggers(rule.triggers)
						.flow(rule.flow);
			}
			rules.add(ruleInfo);
		} catch (Exception e) {
			// Catching every Exception keeps one failing rule (an unknown template, or a null
			// rule) from aborting the whole import.
			LOGGER.error("Importing rule error: {}" + e.toString(), e);
		}
	}

	static void deserializeTemplate(TemplateJsonData template, Set<TemplateInfo> templates) {
		try {
			TemplateInfo templateInfo = new TemplateInfo().uid(template.uid).name(template.name).description(template.description).tags(template.tags)
					.triggers(template.triggers).flow(template.flow).variables(template.variables);
			templates.add(templateInfo);
		} catch (Exception e) {
			LOGGER.error("Importing template error: {}" + e.toString(), e);
		}
	}

	static List<RuleInfo> convertRulesToInfos(Collection<Rule> dataObjects) {
		List<RuleInfo> rules = new ArrayList<>();
		for (Rule rule : dataObjects) {
			rules.add(new RuleInfo(rule));
		}
		return rules;
	}

	public static List<TemplateInfo> convertTemplatesToInfos(List<Template> dataObjects) {
		List<TemplateInfo> templates = new ArrayList<>();
		for (Template template : dataObjects) {
			templates.add(new TemplateInfo(template));
		}
		return templates;
	}

	/**
	 * Converts string representation of number to type determined by the scale and the value.<br>
	 * The following symbols are reserved and can be used instead of number:
	 * <ul>
	 * <li>Infinity : Double.POSITIVE_INFINITY;</li>
	 * <li>-Infinity ; Double.NEGATIVE_INFINITY;</li>
	 * <li>NaN; //Double.NaN</li>
	 * </ul>
	 * 
	 * @param numberStr the number in <b>string</b> format.
	 * @return instance of {@link Number} with type determined by the scale and the value,<br>
	 *         <ul>
	 *         <li>If {@code numberStr} is one of the reserved values - Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY or Double.NaN is
	 *         returned.</li>
	 *         <li>On other hand - the number is interpreted as {@link BigDecimal},<br>
	 *         and then this big decimal is converted as follow:<br>
	 *         <ul>
	 *         <li>If has 0 scale and is in the {@link Integer} ranges, then {@link BigDecimal#intValue()} is returned;</li>
	 *         <li>If has 0 scale and is in the {@link Long} ranges, then {@link BigDecimal#longValue()} is returned;</li>
	 *         <li>If has 0 scale then {@link BigDecimal#toBigInteger()} is returned;</li>
	 *         <li>If has <b>greater</b> then 0 scale, and is out of the {@link Double} ranges, then {@link BigDecimal} is returned;</li>
	 *         <li>If has <b>greater</b> then 0 scale, and is in the {@link Double} ranges and is <b>losing</b> <b>precision</b> (when
	 *         converted
	 *         to {@link Double}), then {@link BigDecimal} is returned;</li>
	 *         <li>Otherwise {@link BigDecimal#doubleValue()} is returned;</li>
	 *         </ul>
	 *         </li>
	 *         </ul>
	 * @throws NumberFormatException if string contains value that is not specified as reserved and is not number (not match
	 *             {@link BigDecimal#BigDecimal(String)} format).
	 */
	public static Number parseNumber(String numberStr) {
		// The reserved words are matched exactly and case-sensitively, before BigDecimal ever sees
		// them.
		if (NEGATIVE_INFINITY.equals(numberStr)) {
			return Double.NEGATIVE_INFINITY;
		}

		if (POSITIVE_INFINITY.equals(numberStr)) {
			return Double.POSITIVE_INFINITY;
		}

		if (NAN.equals(numberStr)) {
			return Double.NaN;
		}

		BigDecimal bd = new BigDecimal(numberStr);
		// After stripping, "100.0" has scale 0 and becomes Integer 100, and "1e3" gives Integer
		// 1000.
		bd = bd.stripTrailingZeros();
		// the case of integer
		if (bd.scale() <= 0) {
			if (bd.compareTo(MAX_INT) <= 0 && bd.compareTo(MIN_INT) >= 0) {
				return Integer.valueOf(bd.intValue());
			}

			if (bd.compareTo(MAX_LONG) <= 0 && bd.compareTo(MIN_LONG) >= 0) {
				return Long.valueOf(bd.longValue());
			}

			// in the worst case - just do not lose data
			return bd.toBigInteger();
		}

		// real numbers part
		if (bd.compareTo(MAX_DOUBLE) <= 0 && bd.compareTo(MIN_DOUBLE) >= 0) {
			double d = bd.doubleValue();
			String strNew = Double.toString(d);

			// A double is returned only when it prints back as the exact input. "0.5" matches, but
			// "0.50" gives "0.5" and stays a BigDecimal, as does "0.1234567890123456789", which
			// loses digits.
			if (numberStr.equalsIgnoreCase(strNew)) {
				return Double.valueOf(d);
			}
		}

		// the number is losing the precision when converted to double; 
		// return the big decimal without conversion
		return bd;
	}

	/**
	 * Converts string representation of number to exact type determined by {@code className}.<br>
	 * If {@code className} is {@code null} or {@link Number}, the value is converted by {@link #parseNumber(String)}.
	 * 
	 * @param className the class of number. Can be primitive or class, for example: {@link Integer}, {@link Float}, {@link BigInteger},
	 *            {@link Double}, {@link BigDecimal}, etc.
	 * @param val the number in <b>string</b> format.
	 * @return {@link Number} with exact type determined by {@code className}, for example {@link BigInteger} for "java.math.BigInteger";
	 *         {@code null} if {@code val} is {@code null}.
	 * @throws IllegalArgumentException when provided {@code className} is not<br>
	 *             one of the supported numeric types:
	 *             <ul>
	 *             <li>primitives</li>
	 *             <li>their wrapper classes</li>
	 *             <li>{@link Number}</li>
	 *             <li>{@link BigDecimal}</li>
	 *             <li>{@link BigInteger}</li>
	 *             </ul>
	 * @throws NumberFormatException if {@code val} cannot be converted to the requested type.
	 */
	public static Number parseNumber(String className, String val) {
		if (val == null) {
			return null;
		}
		// A null or Number class name lets the value pick its own type through
		// parseNumber(String).
		if (className == null || Number.class.getName().equals(className)) {
			return parseNumber(val);
		} else if (int.class.getName().equals(className)) {
			// The primitive and wrapper parsers reject values out of range or with a fraction,
			// e.g. "1.5" for int, throwing NumberFormatException.
			return Integer.valueOf(val);
		} else if (long.class.getName().equals(className)) {
			return Long.valueOf(val);
		} else if (short.class.getName().equals(className)) {
			return Short.valueOf(val);
		} else if (byte.class.getName().equals(className)) {
			return Byte.valueOf(val);
		} else if (float.class.getName().equals(className)) {
			return Float.valueOf(val);
		} else if (double.class.getName().equals(className)) {
			return Double.valueOf(val);
		} else if (Integer.class.getName().equals(className)) {
			return Integer.valueOf(val);
		} else if (Long.class.getName().equals(className)) {
			return Long.valueOf(val);
		} else if (Short.class.getName().equals(className)) {
			return Short.valueOf(val);
		} else if (Byte.class.getName().equals(className)) {
			return Byte.valueOf(val);
		} else if (Float.class.getName().equals(className)) {
			return Float.valueOf(val);
		} else if (Double.class.getName().equals(className)) {
			return Double.valueOf(val);
		} else if (BigDecimal.class.getName().equals(className)) {
			return new BigDecimal(val);
		} else if (BigInteger.class.getName().equals(className)) {
			return new BigInteger(val);
		} else {
			throw new IllegalArgumentException("Unsupported numeric type " + className);
		}
	}

	/**
	 * Returns null both for an absent key and for a JSON null. A number or boolean is returned in
	 * its text form.
	 */
	static String getAsString(JsonObject container, String name) {
		if (!container.has(name)) {
			return null;
		}
		JsonElement member = container.get(name);

		try {
			return member.isJsonNull() ? null : member.getAsString();
		} catch (ClassCastException | IllegalStateException e) {
			// An array or object value is reported as IllegalArgumentException naming the key.
			throw new IllegalArgumentException("Json error on reading key '" + name + '\'', e);
		}
	}
}
