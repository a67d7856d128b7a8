package com.zalnoren.mbs.impl.services.automation.util;

import com.zalnoren.mbs.services.automation.InputBinding;
import com.zalnoren.mbs.services.automation.Instruction;
import com.zalnoren.mbs.services.fim.metadata.BeanMetadata;
import com.zalnoren.mbs.services.fim.metadata.FieldMetadata;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * An utility class to process input bindings of instructions.
 */
public final class InputBindingUtil {

	private InputBindingUtil() {
	}

	/**
	 * Validates the input bindings of the specified flow instructions.
	 * <p>
	 *     To be valid for the flow instructions the following conditions should be satisfied:
	 *     <ul>
	 *         <li>The IDs of instructions, including the trigger ones, should be unique.</li>
	 *         <li>For instruction input with binding type <code>INSTRUCTION</code>, the binding source provider should
	 *         be part of the flow instructions or to be part of the trigger instructions.</li>
	 *         <li>For instruction input with binding type <code>SYSTEM</code>, the binding source should be
	 *         <code>timestamp</code>.</li>
	 *     </ul>
	 *
	 * </p>
	 * @param triggers the trigger instructions of the flow
	 * @param flow the flow instructions
	 * @return a copy of the flow instructions, ensuring non null elements
	 * @throws IllegalArgumentException thrown if a least one input binding is not valid for the instruction
	 * @throws IllegalStateException thrown if the specified data is in an inconsistent state
	 */
	public static List<Instruction> validateBindings(Set<Instruction> triggers, List<Instruction> flow) {
		// The returned list is the one that gets validated and handed back, so callers receive the
		// null-free copy rather than the argument.
		List<Instruction> flowNonNullElements = TypeUtil.nonNullElements(flow, "flow");
		if (flowNonNullElements.isEmpty()) {
			return flowNonNullElements;
		}
		// Providers start with the triggers and grow in flow order, so an instruction may bind
		// only to triggers or to instructions listed before it; a forward reference fails as an
		// unknown provider.
		List<Instruction> providers = new ArrayList<>(triggers);
		Set<String> instructionIds = new HashSet<>();
		// Trigger IDs are seeded first so a flow instruction reusing a trigger ID is reported as a
		// duplicate.
		triggers.forEach(t -> instructionIds.add(t.getId()));

		for (Instruction recipient : flowNonNullElements) {
			String recipientId = recipient.getId();
			// Set.add returns false on a repeated ID, which is how duplicates are detected in one
			// pass.
			if (!instructionIds.add(recipientId)) {
				throw new IllegalArgumentException("Instruction '" + recipientId + "' already exists");
			}
			validateBindings(recipientId, providers, recipient);
			// Added only after its own bindings pass, so an instruction can never be its own
			// provider.
			providers.add(recipient);
		}

		return flowNonNullElements;
	}

	private static void validateBindings(String instructionId, List<Instruction> providers, Instruction recipient) {
		Set<InputBinding> bindings = recipient.getBindings();
		for (InputBinding binding : bindings) {
			String inputId = binding.getId();
			if (binding.getType() == InputBinding.Type.INSTRUCTION) {
				String[] tokens = splitBindingSource(binding.getSource());
				// String.split never returns an empty array for a non-empty input, so this mainly
				// guards against unusual sources; only the first token, the provider ID, is
				// checked here.
				if (tokens.length < 1) {
					throw new IllegalArgumentException(" Instruction '" + instructionId + "' has input '" + inputId
							+ "' with no provider instruction set");
				}
				getOutputProvider(instructionId, inputId, tokens[0], providers);
			} else if (binding.getType() == InputBinding.Type.SYSTEM) {
				// Only "timestamp" is accepted for system bindings; other binding types are not
				// checked here.
				if (!binding.getSource().equals("timestamp")) {
					throw new IllegalArgumentException(" Instruction '" + instructionId + "' has input '" + inputId
							+ "' with unknown system binding '" + binding.getSource() + '\'');
				}
			}
		}
	}

	/**
	 * Gets the output provider for the specified instruction by its ID.
	 *
	 * @param instructionId the ID of the instruction
	 * @param inputId the ID of the instruction input
	 * @param providerId the ID of the provider instruction
	 * @param providers the instructions among which the specified provider should be found
	 * @return the found provider instruction
	 * @throws IllegalArgumentException thrown if there is no instruction with the specified ID among the specified
	 * 		<code>providers</code>
	 */
	public static Instruction getOutputProvider(String instructionId, String inputId, String providerId,
			List<Instruction> providers) {
		for (Instruction provider : providers) {
			if (provider.getId().equals(providerId)) {
				return provider;
			}
		}
		throw new IllegalArgumentException(" Instruction '" + instructionId + "' has input '" + inputId
				+ "' with unknown provider instruction '" + providerId + '\'');
	}

	/**
	 * Splits the input binding source to tokens.
	 *
	 * @param source the input binding source
	 * @return the resulting tokens
	 */
	public static String[] splitBindingSource(String source) {
		// The limit of 3 keeps everything after the second '/' in the last token, e.g. "a/b/c/d"
		// gives ["a", "b", "c/d"].
		Pattern pattern = Pattern.compile("\\/"); //$NON-NLS-1$
		return pattern.split(source, 3);
	}

	/**
	 * Resolves a complex data reference to a value.
	 *
	 * @param fiAdminSpi the instance of {@link FunctionalItemAdminSpi} that is used if
	 *         a field value should be extracted from a provided bean, and the bean metadata
	 *         provides the field getter for the corresponding bean class
	 * @param object the root object
	 * @param tokens the list of tokens, which are applied to the root object consecutively to reach the referenced data
	 * @return the resolved value
	 * @throws IllegalArgumentException thrown if:
	 *         <ol>
	 *          <li>The root object is <code>null</code>.</li>
	 *          <li>The list of tokens is <code>null</code>.</li>
	 *          <li>If any object matching the list of tokens is a bean and for it no configuration is provided.</li>
	 *          <li>If any token cannot be resolved to a value in the root object.</li>
	 *         </ol>
	 * @throws IllegalAccessException from {@link Field#get(Object)}
	 * @throws InvocationTargetException from {@link Method#invoke(Object, Object...)}
	 */

	public static Object resolveComplexDataReference(FunctionalItemAdminSpi fiAdminSpi, Object object,
			List<String> tokens) throws IllegalAccessException, InvocationTargetException {

		// A null produced by an intermediate token also lands here, so a path through a missing
		// map key fails as "Object is null".
		if (object == null) {
			throw new IllegalArgumentException("Object is null."); //$NON-NLS-1$
		}
		if (tokens == null) {
			throw new IllegalArgumentException("Invalid variable reference."); //$NON-NLS-1$
		}
		if (!tokens.isEmpty()) {
			// The list is consumed destructively, so callers must pass a mutable list they no
			// longer need; an immutable list throws on remove.
			String token = tokens.remove(0);
			return resolveComplexDataReference(fiAdminSpi, resolveToken(fiAdminSpi, object, token), tokens);
		}

		return object;
	}

	private static Object resolveToken(FunctionalItemAdminSpi fiAdminSpi, Object object, String token) throws
			IllegalAccessException, InvocationTargetException {
		// Maps are checked before lists and arrays; a list or array token must parse as an int,
		// otherwise NumberFormatException escapes, and an out-of-range index throws the
		// collection's own exception.
		if (object instanceof Map) {
			return ((Map<?, ?>) object).get(token);
		} else if (object instanceof List) {
			return ((List<?>) object).get(Integer.parseInt(token));
		} else {
			Class<?> objClass = object.getClass();
			if (objClass.isArray()) {
				return Array.get(object, Integer.parseInt(token));
			} else {
				return getValueFromBean(fiAdminSpi, objClass, object, token);
			}
		}
	}

	private static Object getValueFromBean(FunctionalItemAdminSpi fiAdminSpi, Class<?> clazz, Object bean,
			String fieldName) throws IllegalAccessException, InvocationTargetException {

		// Bean metadata wins over reflection: if it declares the field, its getter must exist, and
		// only when metadata is absent or lacks the field does lookup fall back to a public field.
		BeanMetadata beanMetadata = fiAdminSpi.getBeanMetadata(clazz);
		if (beanMetadata != null) {
			FieldMetadata fieldMetadata = beanMetadata.getFields().get(fieldName);
			if (fieldMetadata != null) {
				Method m = MetadataUtil.getGetter(fieldMetadata);
				if (m != null) {
					return m.invoke(bean);
				} else {
					throw new IllegalArgumentException("For bean type " + clazz.getName() //$NON-NLS-1$
							+ " the field metadata is not provided or if it has no getter method for field " //$NON-NLS-1$
							+ fieldName);
				}
			}
		}

		try {
			// getField finds public fields only, including inherited ones.
			Field f = clazz.getField(fieldName);
			return f.get(bean);
		} catch (NoSuchFieldException e) {
			throw new IllegalArgumentException("For bean type " + clazz.getName() //$NON-NLS-1$
					+ " the field with the specified name " + fieldName + " is not found.", e); //$NON-NLS-1$
		}
	}
}
