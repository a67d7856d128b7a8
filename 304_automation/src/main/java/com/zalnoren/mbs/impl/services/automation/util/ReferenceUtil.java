package com.zalnoren.mbs.impl.services.automation.util;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.zalnoren.mbs.services.automation.InputBinding;
import com.zalnoren.mbs.services.automation.Instruction;
import com.zalnoren.mbs.services.automation.ParameterMetadata;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * An utility class providing common methods for validation of IDs, UIDs and namespaces and for
 * processing of flow.
 */
public final class ReferenceUtil {

	/**
	 * The ID pattern - alpha-numbers and limited symbols - '.', '_' and '-'.
	 */
	public static final String IDENTIFIER_PATTERN = "[a-zA-Z0-9._-]+"; //$NON-NLS-1$

	/**
	 * The namespace pattern - one or more IDs delimited with "/"
	 */
	public static final String NAMESPACE_PATTERN = IDENTIFIER_PATTERN + "(\\/" + IDENTIFIER_PATTERN + ")*"; //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Shared instance; Gson instances are thread-safe for serialization.
	 */
	private static final Gson GSON = new Gson();

	private ReferenceUtil() {
	}

	/**
	 * Validates the specified UID. If the specified UID is <code>null</code>, a random UID is generated,
	 * otherwise it should match to {@link #IDENTIFIER_PATTERN}.
	 *
	 * @param uid the UID to be validated
	 * @return the specified UID, or a generated one if the specified UID is <code>null</code>
	 * @throws IllegalArgumentException thrown if the specified UID does not match
	 * 	to the {@link #IDENTIFIER_PATTERN}
	 */
	public static String validateUID(String uid) {
		if (uid == null) {
			// A null UID is replaced by a random UUID, whose hex digits and dashes already match
			// the identifier pattern.
			return UUID.randomUUID().toString();
		} else {
			if (!uid.matches(IDENTIFIER_PATTERN)) {
				throw new IllegalArgumentException("The UID does not match to " + IDENTIFIER_PATTERN); //$NON-NLS-1$
			}
			return uid;
		}
	}

	/**
	 * Validates the specified instruction ID.
	 *
	 * @param id the instruction ID
	 * @param context specifying the context of the validation, for constructing proper messages
	 * @return the validated ID
	 * @throws IllegalArgumentException thrown if the specified ID is <code>null</code> or does not match
	 * 	to the {@link #IDENTIFIER_PATTERN}
	 */
	public static String validateID(String id, String context) {
		return validate(id, context, IDENTIFIER_PATTERN);
	}

	/**
	 * Validates the specified string to match the specified pattern and to be not <code>null</code>.
	 *
	 * @param str the string to be validated
	 * @param context for which the specified string is found, for constructing proper messages
	 * @param pattern the pattern to which the specified string should match
	 * @return the validated ID
	 * @throws IllegalArgumentException thrown if the specified ID is <code>null</code>, empty or does not match
	 * 	to the specified pattern
	 */

	public static String validate(String str, String context, String pattern) {
		// The empty check also yields the clearer "required" message, since an empty string would
		// fail the '+' pattern anyway.
		if (str == null || str.isEmpty()) {
			throw new IllegalArgumentException("The " + context + " is required"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (!str.matches(pattern)) {
			throw new IllegalArgumentException("The string '" + str +
					"' provided as " + context + " does not match to the pattern " + pattern);
		}
		return str;
	}

	/**
	 * Validates the specified namespace. It must match to {@link #NAMESPACE_PATTERN}.
	 *
	 * @param namespace the namespace to be validated
	 * @return the specified namespace
	 * @throws IllegalArgumentException thrown if the specified namespace does not match
	 * 		to the pattern
	 */

	public static String validateNamespace(String namespace) {
		// A null namespace passes unchanged; only non-null values are checked.
		if (namespace != null && !namespace.matches(NAMESPACE_PATTERN)) {
			throw new IllegalArgumentException("The namespace does not match to " + NAMESPACE_PATTERN);
		}
		return namespace;
	}

	/**
	 * Propagates the specified variables in the string values that should be applied as input bindings for the
	 * recipient instructions.
	 *
	 * @param recipients the recipients of the control flow or flow instructions, to which the specified variables
	 *                  will be propagated
	 * @param variables the variables to be applied as input bindings to the recipient instructions
	 *
	 * @return the recipient instructions with their input bindings of type <code>variable</code> to be replaced
	 * 		with constant inputs referring to the specified variables
	 */
	public static Collection<Instruction> propagateVariablesToBindings(Collection<Instruction> recipients,
			Map<String, String> variables) {
		// Returns the argument itself when empty, otherwise a new list of the instructions
		// returned by bindings(...).
		if (recipients.isEmpty()) {
			return recipients;
		}

		List<Instruction> instructions = new ArrayList<>();
		for (Instruction recipient : recipients) {
			InputBinding[] inputBindings = propagateValues(recipient.getBindings(), variables);
			instructions.add(recipient.bindings(inputBindings));
		}
		return instructions;
	}

	/**
	 * Propagates the specified variables in the string values that should be applied as input bindings for the
	 * recipient instructions.
	 *
	 * @param bindings the input bindings to be initialized by the specified variables
	 * @param variables the variables to be used to initialize the specified input bindings
	 *
	 * @return the input bindings, with those of type <code>variable</code> replaced with constant inputs
	 * 		referring to the specified variables, or <code>null</code> if there are no bindings
	 */

	public static InputBinding[] propagateValues(Set<InputBinding> bindings, Map<String, String> variables) {
		int size = bindings.size();
		// Null rather than an empty array for no bindings; what bindings(null) does is up to
		// Instruction.
		if (size <= 0) {
			return null;
		}

		InputBinding[] result = new InputBinding[size];
		int index = 0;
		// Output order follows the set's iteration order, so it is stable only if the set is
		// ordered.
		for (InputBinding binding : bindings) {
			if (binding.getType() == InputBinding.Type.VARIABLE) {
				String variableId = binding.getSource();
				// A variable missing from the map becomes a constant with a null value rather than
				// an error.
				result[index] = InputBinding.constant(binding.getId(), variables.get(variableId));
			} else {
				result[index] = binding;
			}
			index++;
		}
		return result;
	}

	/**
	 * Resolves the specified variable metadata in accordance to the metadata and the value provided.
	 *
	 * @param variables the provided variable values that should correspond to the metadata.
	 *        If <code>null</code>, no values are considered provided.
	 * @param variablesMetadata the metadata of the variables including the default values.
	 * @return the resolved values as strings in a form that the engine should have them:
	 *   <code>ID</code> - key - the variable ID.
	 *   <code>value</code> - value - the value in a JSON string format, in the form that the engine is expecting
	 *   to receive it
	 * @throws IllegalArgumentException thrown if no value is provided for a required variable
	 */

	public static Map<String, String> getResolvedVariables(Map<String, ?> variables,
			List<ParameterMetadata> variablesMetadata) {
		// Returns an immutable map for empty metadata, a mutable HashMap otherwise.
		if (variablesMetadata.isEmpty()) {
			return Collections.emptyMap();
		}

		Map<String, String> resolvedVariables = new HashMap<>();
		variablesMetadata.forEach(metadata ->
			resolvedVariables.put(metadata.getId(),
					resolveVariable(metadata.getId(),
							variables == null ? Collections.emptyMap() : variables, metadata)));

		return resolvedVariables;
	}

	private static String resolveVariable(String variableId, Map<String, ?> variables,
			ParameterMetadata variableMetadata) {
		Object value = variables.get(variableId);
		// A key present with a null value is accepted even when required; only an absent key
		// fails, and both cases leave resolution to the engine by returning null.
		if (value == null) {
			if (variableMetadata.isRequired() && !variables.containsKey(variableId)) {
				throw new IllegalArgumentException("No variable value provided for '" + variableId + '\'');
			} else {
				// will be resolved on engine side
				return null;
			}
		}
		// ANY values skip class and metadata checks and keep class info in the JSON so the engine
		// can rebuild the type.
		if (variableMetadata.getType() == ParameterMetadata.Type.ANY) {
			return toJsonWithClassInfo(value);
		}

		Class<?> valueClass = value.getClass();
		List<String> variableClasses = variableMetadata.getClasses();
		try {
			// Only the first declared class is checked, so metadata must list at least one class;
			// an unloadable class name skips the compatibility check.
			ValidationUtil.checkClassesCompatibility(variableClasses.get(0), valueClass);
		} catch (ClassNotFoundException e) {
		}
		ValidationUtil.validateAgainstMetadata(variableMetadata, value);

		return toJson(value);
	}

	/**
	 * Splits the specified complex data reference to path tokens.
	 *
	 * @param reference the complex data reference, that should be in format as specified in
	 *                  {@link InputBinding#source(String)}
	 * @return a list of the path tokens in the provided complex data reference
	 */
	public static List<String> splitReferenceToTokens(String reference) throws IllegalArgumentException {
		if (reference == null) {
			return Collections.emptyList();
		}

		// Brackets and slashes are both separators and empty pieces are dropped, e.g. "a/b[2]/c"
		// gives ["a", "b", "2", "c"].
		Pattern pattern = Pattern.compile("\\[|\\]|\\/"); //$NON-NLS-1$
		String[] referenceTokens = pattern.split(reference);
		List<String> result = new ArrayList<>();
		for (String token : referenceTokens) {
			if (!token.isEmpty()) {
				result.add(token);
			}
		}
		return result;
	}

	/**
	 * Validates the specified value to be valid JSON string.
	 *
	 * @param value the value to be validated
	 * @param context the context that is used in the returned exception message
	 * @throws IllegalArgumentException thrown in the case of the specified value is not valid JSON.
	 */
	public static void validateJsonString(String value, String context) {
		try {
			// Any parsing failure, including runtime exceptions from the parser, is rethrown as
			// IllegalArgumentException without the original cause.
			JsonParser parser = new JsonParser();
			parser.parse(value);
		} catch (Exception ex) {
			StringBuilder msg = new StringBuilder();
			if (context != null) {
				msg.append("The ").append(context).append(" has an invalid JSON string representation '").append(value)
				   	.append('\'');
			} else {
				msg.append("Invalid JSON string representation '").append(value).append('\'');
			}
			if (ex.getMessage() != null) {
				msg.append(", caused by: ");
				msg.append(ex.getMessage());
			}

			throw new IllegalArgumentException(msg.toString());
		}
	}

	/**
	 * Converts the specified object to a JSON string representation that includes the class info.
	 * <p>The values are serialized with {@link Gson}, wrapped with their FIM friendly class names where
	 * needed.</p>
	 *
	 * @param value the value to be converted to JSON
	 * @return the JSON string representation of the specified value
	 */
	public static String toJsonWithClassInfo(Object value) {
		return asJSON(value, null);
	}

	/**
	 * Converts the specified object to a JSON string representation  without the class info.
	 * <p>
	 * Strings are enclosed in double quotes, other values are serialized with {@link Gson}.
	 * </p>
	 *
	 * @param value the value to be converted to JSON
	 * @return the JSON string representation of the specified value
	 */
	public static String toJson(Object value) {
		if (value instanceof String) {
			return stringAsJSON((String) value);
		} else {
			return GSON.toJson(value);
		}
	}

	/**
	 * Converts a string to a valid JSON string, enclosing it with double quotes.
	 *
	 * @param value the string value to be converted to JSON
	 * @return the JSON string representation of the specified string
	 */

	public static String stringAsJSON(String value) {
		// String.valueOf turns null into the text "null", which is then quoted, so null yields
		// "\"null\"" rather than JSON null.
		return GSON.toJson(String.valueOf(value));
	}

	/**
	 * arrayComponentType is the declared element type of an enclosing array; elements of exactly
	 * that type are written without a class wrapper, since the array's wrapper already implies it.
	 */
	public static String asJSON(Object value, Class<?> arrayComponentType) {
		if (value instanceof Map) {
			return asJSON((Map<?, ?>) value);
		} else if (value instanceof Set) {
			// Set is tested before List and the general Collection so the most specific friendly
			// name is used for the wrapper.
			return asJSON((Collection<?>) value, Set.class, arrayComponentType);
		} else if (value instanceof List) {
			return asJSON((Collection<?>) value, List.class, arrayComponentType);
		} else if (value instanceof Collection) {
			return asJSON((Collection<?>) value, Collection.class, arrayComponentType);
		}

		// Null is handled after the instanceof checks, which are false for null anyway, and
		// serializes to JSON null.
		if (value == null) {
			return toJson(value);
		}

		Class<? extends Object> clazz = value.getClass();
		if (clazz.isArray()) {
			return asJSONArray(value, clazz, arrayComponentType);
		} else if (MetadataUtil.isGeneric(clazz) || MetadataUtil.isNumeric(clazz)) {
			if (clazz.equals(arrayComponentType)) {
				return toJson(value);
			}

			return primaryAsJson(value);
		} else {
			if (clazz.equals(arrayComponentType)) {
				return toJson(value);
			}

			// Class info is a one-key object, e.g. {"@Name":{...}}; the closing brace here must
			// match the one opened by insertClassName.
			StringBuilder res = new StringBuilder();
			insertClassName(res, clazz);
			res.append(GSON.toJson(value));
			res.append('}');
			return res.toString();
		}
	}

	private static String asJSON(Map<?, ?> map) {
		StringBuilder res = new StringBuilder();
		res.append('{');
		Set<? extends Map.Entry<?, ?>> entrySet = map.entrySet();
		boolean addComma = false;
		for (Map.Entry<?, ?> entry : entrySet) {
			// key
			addComma = addComma(res, addComma);
			// Keys are always stringified because JSON object keys must be strings; values recurse
			// and keep class info.
			res.append(stringAsJSON(String.valueOf(entry.getKey()))).append(':');
			// value
			res.append(toJsonWithClassInfo(entry.getValue()));
		}
		res.append('}');
		return res.toString();
	}

	private static String primaryAsJson(Object value) {
		StringBuilder res = new StringBuilder();

		boolean addClassName = isNonGeneric(value);
		String json = GSON.toJson(value);
		if (addClassName) {
			insertClassName(res, value.getClass());
		}
		res.append(json);
		if (addClassName) {
			res.append('}');
		}

		return res.toString();
	}

	private static String asJSON(Collection<?> collection, Class<?> clazz, Class<?> arrayComponentType) {
		StringBuilder res = new StringBuilder();

		// Without an enclosing component type the collection is always wrapped, e.g. a List gives
		// {"@name":[...]}.
		boolean insertClassName = arrayComponentType == null || !clazz.equals(arrayComponentType);
		if (insertClassName) {
			insertClassName(res, clazz);
		}

		res.append('[');
		boolean addComma = false;

		for (Object element : collection) {
			addComma = addComma(res, addComma);
			res.append(toJsonWithClassInfo(element));
		}
		res.append(']');

		if (insertClassName) {
			res.append('}');
		}

		return res.toString();
	}

	private static String asJSONArray(Object value, Class<?> clazz, Class<?> arrayComponentType) {
		StringBuilder res = new StringBuilder();
		Class<?> componentType = clazz.getComponentType();
		// Object[] arrays are not wrapped since their friendly name adds no type information.
		boolean addFriendlyName = componentType != null && !componentType.equals(Object.class)
					&& !clazz.equals(arrayComponentType);
		if (addFriendlyName) {
			insertClassName(res, clazz);
		}
		res.append('[');
		int len = Array.getLength(value);
		for (int i = 0; i < len; i++) {
			if (i != 0) {
				res.append(",");
			}
			// The component type is passed down so elements of exactly that type are not wrapped
			// again.
			String json = asJSON(Array.get(value, i), componentType);
			res.append(json);
		}
		res.append(']');
		if (addFriendlyName) {
			res.append('}');
		}

		return res.toString();
	}

	private static boolean addComma(StringBuilder res, boolean addComma) {
		if (addComma) {
			res.append(",");
		}
		// Returns true unconditionally so every element after the first is preceded by a comma.
		return true;
	}

	private static boolean isNonGeneric(Object value) {
		if (value == null) {
			return false;
		}

		if (value instanceof String) {
			return false;
		}

		if (value instanceof Map) {
			return false;
		}

		if (value instanceof Collection) {
			return false;
		}

		Class<? extends Object> clazz = value.getClass();
		if (clazz != null && clazz.isArray()) {
			Class<?> compType = clazz.getComponentType();
			return !Object.class.equals(compType) && !isJsonGeneric(compType);
		}

		// Integer, Boolean and String are treated as JSON-native and left unwrapped; other numeric
		// types such as Long or Double get a class wrapper so their exact type survives.
		return !Object.class.equals(clazz) && !isJsonGeneric(clazz) && !Integer.class.equals(clazz);
	}

	private static boolean isJsonGeneric(Class<?> clazz) {
		Class<?> typeClazz = MetadataUtil.getComponentType(clazz);
		return typeClazz == boolean.class || typeClazz == Boolean.class || typeClazz == String.class;
	}

	private static void insertClassName(StringBuilder buffer, Class<? extends Object> clazz) {
		String className = MetadataUtil.getClassFriendlyName(clazz);
		buffer.append("{\"@" + className + "\":");
	}
}
