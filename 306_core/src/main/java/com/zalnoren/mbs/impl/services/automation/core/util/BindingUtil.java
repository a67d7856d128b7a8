package com.zalnoren.mbs.impl.services.automation.core.util;

import com.zalnoren.mbs.impl.services.automation.core.AutomationAdminAccess;
import com.zalnoren.mbs.impl.services.automation.core.AutomationAdminImpl;
import com.zalnoren.mbs.impl.services.automation.util.InputBindingUtil;
import com.zalnoren.mbs.services.automation.Handler;
import com.zalnoren.mbs.services.automation.InputBinding;
import com.zalnoren.mbs.services.automation.Instruction;
import com.zalnoren.mbs.services.automation.ParameterMetadata;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util for validating and retrieving system input bindings.
 *
 */
public final class BindingUtil {

    /** Current class LOGGER. */
    private static final Logger LOGGER = LoggerFactory.getLogger(BindingUtil.class.getName());

    /**
     * Mapping of input classes to the output classes they accept.
     * Boolean inputs (primitive and wrapper) accept boolean, Boolean and String outputs.
     * Char, String, numeric primitive and wrapper inputs, BigInteger, BigDecimal and Number
     * accept any of these classes as well as boolean and Boolean outputs.
     */
    static final Map<String, Set<String>> COMPATIBILITY_MAPPING;

    static {
        // Keys and values are class names as returned by getName(), so primitives appear as "int"
        // and "boolean" and wrappers as "java.lang.Integer". Both sets are shared between several
        // keys, so changing one set changes every key that points to it.
        COMPATIBILITY_MAPPING = new HashMap<String, Set<String>>();
        // boolean input assume output classes 
        Set<String> booleanMapping = new HashSet<String>();
        booleanMapping.add(Boolean.TYPE.getName());
        booleanMapping.add(Boolean.class.getName());
        // Boolean inputs accept String outputs but no numeric outputs.
        booleanMapping.add(String.class.getName());
        // numeric/char input assume output classes 
        Set<String> otherMapping = new HashSet<String>();
        // Non-boolean scalar inputs accept every scalar listed here, boolean included.
        otherMapping.add(Boolean.TYPE.getName());
        otherMapping.add(Boolean.class.getName());
        otherMapping.add(Character.TYPE.getName());
        otherMapping.add(Character.class.getName());
        otherMapping.add(String.class.getName());
        otherMapping.add(Byte.TYPE.getName());
        otherMapping.add(Byte.class.getName());
        otherMapping.add(Short.TYPE.getName());
        otherMapping.add(Short.class.getName());
        otherMapping.add(Integer.TYPE.getName());
        otherMapping.add(Integer.class.getName());
        otherMapping.add(Long.TYPE.getName());
        otherMapping.add(Long.class.getName());
        otherMapping.add(Float.TYPE.getName());
        otherMapping.add(Float.class.getName());
        otherMapping.add(Double.TYPE.getName());
        otherMapping.add(Double.class.getName());
        otherMapping.add(BigInteger.class.getName());
        otherMapping.add(BigDecimal.class.getName());
        otherMapping.add(Number.class.getName());
        // scalar input
        COMPATIBILITY_MAPPING.put(Boolean.TYPE.getName(), booleanMapping);
        COMPATIBILITY_MAPPING.put(Boolean.class.getName(), booleanMapping);
        COMPATIBILITY_MAPPING.put(Character.TYPE.getName(), otherMapping);
        COMPATIBILITY_MAPPING.put(Character.class.getName(), otherMapping);
        COMPATIBILITY_MAPPING.put(String.class.getName(), otherMapping);
        COMPATIBILITY_MAPPING.put(Byte.TYPE.getName(), otherMapping);
        COMPATIBILITY_MAPPING.put(Byte.class.getName(), otherMapping);
        COMPATIBILITY_MAPPING.put(Short.TYPE.getName(), otherMapping);
        COMPATIBILITY_MAPPING.put(Short.class.getName(), otherMapping);
        COMPATIBILITY_MAPPING.put(Integer.TYPE.getName(), otherMapping);
        COMPATIBILITY_MAPPING.put(Integer.class.getName(), otherMapping);
        COMPATIBILITY_MAPPING.put(Long.TYPE.getName(), otherMapping);
        COMPATIBILITY_MAPPING.put(Long.class.getName(), otherMapping);
        COMPATIBILITY_MAPPING.put(Float.TYPE.getName(), otherMapping);
        COMPATIBILITY_MAPPING.put(Float.class.getName(), otherMapping);
        COMPATIBILITY_MAPPING.put(Double.TYPE.getName(), otherMapping);
        COMPATIBILITY_MAPPING.put(Double.class.getName(), otherMapping);
        COMPATIBILITY_MAPPING.put(BigInteger.class.getName(), otherMapping);
        COMPATIBILITY_MAPPING.put(BigDecimal.class.getName(), otherMapping);
        COMPATIBILITY_MAPPING.put(Number.class.getName(), otherMapping);
    }

    private BindingUtil() {
    }

    /* Validations */

    /**
     * Validates required inputs - all of them must be present.
     *
     * @param handler the handler with it's input parameters metadata
     * @param inputs the inputs to check
     * @throws IllegalArgumentException if there are some invalid
     *             inputs metadata or if there a non connected required inputs
     */
    public static void validateRequiredInputs(Handler handler, Map<String, Object> inputs) {
        // A handler with no inputs metadata accepts any inputs map.
        List<ParameterMetadata> inputsMetadata = handler.getInputs();
        if (inputsMetadata == null || inputsMetadata.isEmpty()) {
            return;
        }
        String handlerUid = handler.getUID();
        for (ParameterMetadata input : inputsMetadata) {
            // A null entry in the metadata is rejected, even when earlier entries were valid.
            if (input == null) {
                throw new IllegalArgumentException("Handler '" + handlerUid
                                                   + "' provides invalid inputs metadata.");
            }
            if (input.isRequired()) {
                String name = input.getId();
                // Only the presence of the key is checked, so a key mapped to null still satisfies
                // a required input.
                if (!inputs.containsKey(name)) {
                    throw new IllegalArgumentException("Input '" + name + "' is required.");
                }
            }
        }
    }

    /**
     * Validates the input bindings of an instruction against the handler inputs
     * and, for instruction bindings, against the outputs of the providing instruction.
     * Constant bindings whose classes can not be loaded currently are not validated.
     *
     * @param admin the implementation object with already registered handlers.
     * @param providers all automation service instructions which act as providers for
     *            the current validating one
     * @param instruction the instruction for which inputs must be analyzed
     * @param instructionHandler the handler to check the data types for the instruction
     * @throws IllegalArgumentException if there are some detected incompatibilities or
     *             incorrect detections
     */
    public static void validateBindings(AutomationAdminImpl admin, List<Instruction> providers, 
                                        Instruction instruction, Handler instructionHandler) {
        // If the handler declares no inputs, the instruction must have no bindings. The bindings
        // set is assumed to be non-null.
        List<ParameterMetadata> inputs = instructionHandler.getInputs();
        Set<InputBinding> bindings = instruction.getBindings();
        if (inputs == null || inputs.isEmpty()) {
            if (bindings.isEmpty()) {
                // valid case
                return;
            } else {
                throw new IllegalArgumentException("No inputs expected from handler '"
                                                   + instructionHandler.getUID() + "'.");
            }
        }

        // Required inputs are all checked first, so a missing binding is reported before any type
        // problem.
        for (ParameterMetadata input : inputs) {
            if (input.isRequired() && !isConnected(input, bindings)) {
                throw new IllegalArgumentException("Input '" + input.getId() + "' is required.");
            }
        }
        for (InputBinding binding : bindings) {
            final String bindingId = binding.getId();
            final String bindingSource = binding.getSource();
            InputBinding.Type bindingType = binding.getType();
            
            // Every binding id must name a declared input, otherwise IllegalArgumentException is
            // thrown, whatever the binding type.
            ParameterMetadata input = BindingUtil.getMetadataById(bindingId, true, inputs);
            if (bindingType == InputBinding.Type.INSTRUCTION) {
                String[] tokens = InputBindingUtil.splitBindingSource(bindingSource);
                // A source of one token names only the instruction, so there is no output to
                // compare types against.
                if (tokens.length == 1) {
                    // the source names no output, so there is nothing to validate
                    continue;
                }
                Instruction provider = InputBindingUtil.getOutputProvider(instruction.getId(), 
                                                                          bindingId, tokens[0], 
                                                                          providers);
                // The provider's handler is looked up by UID and used without a null check.
                Handler providerHandler = admin.getHandlerInternal(provider.getHandlerUID());
                BindingUtil.checkCompatibility(bindingId, tokens, input, providerHandler.getOutputs());
            } else if (bindingType == InputBinding.Type.CONSTANT) {
                try {
                    // Deserializing the constant is the validation step: a failure other than
                    // ClassNotFoundException propagates to the caller.
                    ConstantBindingUtil.deserializeConstant(binding, 
                                       AutomationAdminAccess.getFunctionalItemAdminSpi(admin),
                                       input);
                } catch (ClassNotFoundException e) {
                    // A missing class only postpones validation. The binding is accepted.
                    LOGGER.debug("[Input " + bindingId + "] Currently can't validate binding", e);
                }
            } else if (bindingType == InputBinding.Type.SYSTEM) {
                if (hasClassIncompatibility(input.getClasses(), 
                                            getSystemBindingClasses(bindingSource))) {
                    throw new IllegalArgumentException("Input '" + bindingId
                                                       + "' has incompatible type with output '"
                                                       + bindingSource + "'.");
                }
            }
        }
    }

    /**
     * List of classes provided by a system binding source.
     * Currently only the timestamp system source is supported, which provides a long.
     *
     * @param bindingSource  the system binding source
     * @return the list of system classes
     */
    private static List<String> getSystemBindingClasses(String bindingSource) {
        // "timestamp" is the only system source. Any other source is reported as an unknown input
        // id.
        if ("timestamp".equals(bindingSource)) {
            return Collections.singletonList(Long.TYPE.getName());
        }
        throw BindingUtil.invalidIdException(bindingSource, true);

    }

    private static IllegalArgumentException invalidIdException(String id, boolean isInput) {
        return new IllegalArgumentException(((isInput) ? "Input '" : "Output '") 
                                                      + id + "' is not found");
    }

    /**
     * Retrieves the the parameter metadata object for a given input/output .
     *
     * @param id the input/output id
     * @param isInput if the id corresponds to input or output
     * @param inputs the list of input/output this id must be in context of
     * @return the parameter metadata corresponding to the given id
     * @throws IllegalArgumentException if there's no such id
     */
    public static ParameterMetadata getMetadataById(String id, boolean isInput, List<ParameterMetadata> inputs) {
        for (ParameterMetadata metadata : inputs) {
            // Returns the first match, so duplicate ids resolve to the earliest entry.
            if (metadata.getId().equals(id)) {
                return metadata;
            }
        }
        throw invalidIdException(id, isInput);
    }

    /**
     * Checks the compatibility between given input metadata and source metadata.
     * Validation is done only for data types returned from this source.
     * If data types can not be checked, then they are assumed to be compatible.
     *
     * @param inputId the input id
     * @param tokens the tokens of the binding source string
     * @param inputMetadata the input metadata for which the source must be compatible
     * @param outputsMetadata the list of output metadata of the instruction source
     * @throws IllegalArgumentException if there is some incompatibility
     */
    private static void checkCompatibility(String inputId,
                                           String[] tokens,
                                           ParameterMetadata inputMetadata,
                                           List<ParameterMetadata> outputsMetadata) {
        // Callers pass at least two tokens. Token 1 is the output id on the provider.
        String outpuReferenceId = tokens[1];
        if (outputsMetadata == null || outputsMetadata.isEmpty()) {
            throw new IllegalArgumentException(
                            "Input '" + inputId + "' has undefined instuction output '"
                                    + outpuReferenceId + '\'');
        } else {
            ParameterMetadata outputMetadata = BindingUtil.getMetadataById(
                                                               outpuReferenceId, false, outputsMetadata);
            // A three-token source refers to part of an output, so only the existence of the
            // output is checked, not its type.
            if (inputMetadata.getType() == ParameterMetadata.Type.ANY
                    || outputMetadata.getType() == ParameterMetadata.Type.ANY
                    || tokens.length == 3) { // references to output
                // the data type of referenced output parts is not checked
                return;
            }
            if (outputMetadata.getId().equals(outpuReferenceId)) {
                if (hasClassIncompatibility(inputMetadata.getClasses(), outputMetadata.getClasses())) {
                    throw new IllegalArgumentException("Input '" + inputId
                                                       + "' has incompatible type with output '"
                                                       + outpuReferenceId + '\'');
                }
            }
        }
    }

    /** Returns if the given input is connected
     * by looking to the list of input bindings.*/
    private static boolean isConnected(ParameterMetadata input, Set<InputBinding> bindings) {
        for (InputBinding binding : bindings) {
            if (binding != null && binding.getId().equals(input.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns if the outputMetadataClasses can not be assigned to the
     * inputMetadataClasses, in accordance with COMPATIBILITY_MAPPING.
     * Array classes are treated as List. Set outputs are accepted for List inputs
     * and List outputs for Collection inputs.
     *
     * @param inputMetadataClasses 
     *             the input classes. Supports the array notation for classes.
     * @param outputMetadataClasses 
     *             the output classes. Supports the array notation for classes.
     * @return  true if the inputMetadataClasses can not have the values provided
     *          by outputMetadataClasses
     */
    public static boolean hasClassIncompatibility(List<String> inputMetadataClasses,
                                                  List<String> outputMetadataClasses) {
        // Arrays are flattened first, so "int[]" becomes [List, int] and is compared as a List of
        // int.
        final List<String> inClasses = BindingUtil.replaceArrayClasses(inputMetadataClasses);
        final List<String> outClasses = BindingUtil.replaceArrayClasses(outputMetadataClasses);
        final int outSize = outClasses.size();
        // The two lists are aligned at their ends. For example, input [Collection, List, int]
        // against output [List, int] gives index 1: List is compared with List, int with int, and
        // the leading Collection has no counterpart.
        int index = inClasses.size() - outSize;
        // An output with more levels than the input can never fit.
        if (index < 0) {
            return true;
        }
        // the leading input classes that have no output counterpart must not be Map
        for (int i = 0; i < index; i++) {
            // An extra leading input level may wrap the output, but not when it is a Map.
            if (Map.class.getName().equals(inClasses.get(i))) {
                return true;
            }
        }
        for (int i = outSize - 1; i >= 0; i--) {
            final String inClass = inClasses.get(index + i);
            final String outClass = outClasses.get(i);

            if (inClass.equals(outClass)) {
                continue;
            }
            // compatible special case List <-> Set
            if (Set.class.getName().equals(outClass) && List.class.getName().equals(inClass)) {
                continue;
            }
            // compatible special case List <-> Collection
            if (Collection.class.getName().equals(inClass) && List.class.getName().equals(outClass)) {
                continue;
            }
            // verify for convertible classes according to COMPATIBILITY_MAPPING
            if (COMPATIBILITY_MAPPING.containsKey(inClass)
                && !COMPATIBILITY_MAPPING.get(inClass).contains(outClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns list where every array dimension is replaced by List.
     * @param classes the entry types
     * @return tha list with replaced array classes
     */
    private static List<String> replaceArrayClasses(List<String> classes) {
        final List<String> resultClasses = new ArrayList<String>();
        for (String clazz : classes) {
            // Array is directly converted to List.
            while (clazz.endsWith("[]")) {
                resultClasses.add(List.class.getName());
                clazz = clazz.substring(0, clazz.length() - 2);
            }
            resultClasses.add(clazz);
        }
        return resultClasses;
    }

}
