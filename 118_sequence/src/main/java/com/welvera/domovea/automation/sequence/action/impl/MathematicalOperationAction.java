/*
 * Builds a JavaScript assignment that applies one arithmetic operator to two operands and stores
 * the outcome in a result item's value. buildSource fills GENERIC_SOURCE_ACTION_FORMAT as result =
 * operand1 operator operand2, checking the operator against the four accepted ones. Each operand
 * is either a literal number or a read from an item. Every item UID and property name is escaped
 * before it goes inside single quotes.
 */
package com.welvera.domovea.automation.sequence.action.impl;

import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;
import com.welvera.domovea.automation.sequence.services.SequenceRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>MathematicalOperationAction class.</p>
 *
 */
public class MathematicalOperationAction extends AbstractVariableOperationAction {

	/**
	 * Example: result.uid r, operand 1 a literal 5, operation "+", and operand 2 reading item a
	 * with useVariable true give mbs.fim.items.get('r').value = 5 +
	 * mbs.fim.items.get('a')['value'], with 5 printed by its toString.
	 */
	private static final String GENERIC_SOURCE_ACTION_FORMAT = "%1$s = %2$s %3$s %4$s";
	/**
	 * Any other operator, including a missing one, makes buildSourceOperation throw
	 * IllegalArgumentException.
	 */
	private static final Set<String> OPERATIONS_ACCEPTED = new HashSet<String>(Arrays.asList("+", "-", 
			"*", "/"));
	
	/**
	 * <p>Constructor for MathematicalOperationAction.</p>
	 *
	 * @param descriptor a {@link com.welvera.domovea.automation.commons.descriptor.ActionDescriptor} object.
	 * @param sequenceRegistry a {@link com.welvera.domovea.automation.sequence.services.SequenceRegistry} object.
	 * @param levelNesting a int.
	 * @param automationUID a {@link java.lang.String} object.
	 */
	public MathematicalOperationAction(ActionDescriptor descriptor, SequenceRegistry sequenceRegistry, int levelNesting, String automationUID) {
		super(descriptor, ActionType.MATHEMATICAL_OPERATION, sequenceRegistry, levelNesting, automationUID);
		Map<String, String> configuration = this.descriptor.getConfiguration();
		// Reads both operand values with the same call buildSource uses later; the results are not
		// kept here.
		ConfigurationUtil.getNumberProperty(configuration, false, "operand.1.value", null, this.getClass());
		ConfigurationUtil.getNumberProperty(configuration, false, "operand.2.value", null, this.getClass());			
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String buildSource(Map<String, String> configuration) {
		// Argument order must match the format positions: result, operand 1, operator, operand 2.
		// The operator is checked while the arguments are evaluated, so a bad one throws before
		// formatting.
		return String.format(GENERIC_SOURCE_ACTION_FORMAT, buildSourceResult(configuration), 
				buildSourceOperand(ConfigurationUtil.getNumberProperty(configuration, false, "operand.1.value", null, this.getClass()), 
						configuration.get("operand.1.uid"),
						ConfigurationUtil.getBooleanProperty(configuration, false, "operand.1.useVariable", false, this.getClass()), 
						configuration.get("operand.1.property")), buildSourceOperation(configuration),
						buildSourceOperand(ConfigurationUtil.getNumberProperty(configuration, false, "operand.2.value", null, this.getClass()), 
								configuration.get("operand.2.uid"),
								ConfigurationUtil.getBooleanProperty(configuration, false, "operand.2.useVariable", false, this.getClass()), 
								configuration.get("operand.2.property")));
	}
	
	private String buildSourceResult(Map<String, String> configuration){
		String resultUID = configuration.get("result.uid");
		// The result property is fixed to value; only the UID comes from configuration.
		return String.format("mbs.fim.items.get('%1$s').%2$s", escapeJavaScriptString(resultUID), "value");
	}
	
	private String buildSourceOperand(Number operandValue, String operandUID, boolean operandUseVariable, String operandProperty){
		final String result;
		// A literal value takes precedence over the UID when both are set. Without one,
		// useVariable forces the property to value; otherwise operand.N.property is used.
		if (operandValue == null){
			// no literal value: read the operand from the referenced item
			String property = operandUseVariable ? "value" : operandProperty;
			// Bracket notation with a quoted, escaped name, so any property string stays inside
			// the literal.
			result = String.format("mbs.fim.items.get('%1$s')['%2$s']", escapeJavaScriptString(operandUID), escapeJavaScriptString(property));
		} else {
			// Inserted unquoted, as the number's own toString text.
			result = operandValue.toString();
		}
		return result;
	}
	
	private String buildSourceOperation(Map<String, String> configuration){
		String operation = configuration.get("operation");
		if (!OPERATIONS_ACCEPTED.contains(operation)){
			throw new IllegalArgumentException("Operation not accepted: " + operation);
		}
		return operation;
	}
	
	private static String escapeJavaScriptString(String value){
		// String.valueOf turns null into the text "null", so a missing UID or property produces
		// that text rather than a NullPointerException.
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()){
			// Backslash and both quote kinds are escaped so a value cannot end the quoted literal.
			// For example, it's becomes it\'s.
			if (c == '\\' || c == '\'' || c == '"'){
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == 0x7f){
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * <p>getConfigurationMetadata.</p>
	 *
	 * @return a {@link java.util.List} object.
	 */
	public final static List<String> getConfigurationMetadata(){
		List<String> metadata = new ArrayList<String>();
		metadata.add("operand.1.useVariable");
		metadata.add("operand.1.value");
		metadata.add("operand.1.uid");
		metadata.add("operand.1.property");
		metadata.add("operation");
		metadata.add("operand.2.useVariable");
		metadata.add("operand.2.value");
		metadata.add("operand.2.uid");
		metadata.add("operand.2.property");
		metadata.add("result.uid");
		return metadata;
	}

	/** {@inheritDoc} */
	@Override
	protected Set<String> getOperationsAccepted() {
		// Returns a copy, so callers cannot change the shared static set.
		return new HashSet<String>(OPERATIONS_ACCEPTED);
	}

}
