/*
 * Turns a string-operation action's configuration into one line of JavaScript. Each operand
 * becomes a local variable named var1, var2 or var3, read either from a literal value or from a
 * property of an item through mbs.fim.items. The StringOperation's JavaScript format then combines
 * these variables into an assignment to the result item's value. The constructor checks that a
 * REPLACE without a literal third operand names an item to read it from. getUIDsToVerify adds that
 * item's UID to the UIDs to verify.
 */
package com.welvera.domovea.automation.sequence.action.impl;

import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;
import com.welvera.domovea.automation.sequence.enums.StringOperation;
import com.welvera.domovea.automation.sequence.services.SequenceRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Action dedicated to string operations.
 * Like Evaluation for simple operations or replace.
 */
public class StringOperationAction extends AbstractVariableOperationAction {
	
	/**
	 * Declares a JavaScript local. It is filled with the operand variable name and either a quoted
	 * literal or an item property lookup.
	 */
	private static final String INIT_VARIABLE_FORMAT = "var %s = %s;";
	/**
	 * Appended after item-sourced operands so that a null property reads as an empty string, e.g.
	 * "if(var1 === null){var1='';} ".
	 */
	private static final String VERIFY_NULLABLE_FORMAT = "if(%s === null){%s='';} ";
	/**
	 * The final assignment: the left side is the result item's value and the right side is the
	 * formatted operation expression. No trailing semicolon is added.
	 */
	private static final String GENERIC_SOURCE_ACTION_FORMAT = "%s = %s";
	private static final String GENERIC_SOURCE_VALUE_FORMAT = "'%s'";
	private static final String VARIABLE_OPERAND_1 = "var1";
	private static final String VARIABLE_OPERAND_2 = "var2";
	private static final String VARIABLE_OPERAND_3 = "var3";
	
	/**
	 * Filled with every StringOperation name on the first call of getOperationsAccepted, then
	 * reused.
	 */
	private Set<String> operationsAccepted;
	

	public StringOperationAction(ActionDescriptor actionDescriptor,
			SequenceRegistry sequenceRegistry,
			int levelNesting,
			String automationUID) {
		
		super(actionDescriptor, ActionType.STRING_OPERATION, sequenceRegistry, levelNesting, automationUID);
		
		final Map<String,String> configuration= descriptor.getConfiguration();
		
		final StringOperation operation = ConfigurationUtil.getEnumProperty(configuration, "operation", StringOperation.class, getClass());
		
		// REPLACE needs a third operand. When no literal is given it must come from an item, so
		// uid is required. property is also required unless useVariable is set, because
		// initVariable then reads 'value' instead.
		if(operation == StringOperation.REPLACE 
				&& configuration.get("operand.3.value")==null){//no value defined
			
			ConfigurationUtil.checkKeyInConfiguration(configuration, "operand.3.uid", getClass());
			
			boolean operand3UseVariable = ConfigurationUtil.getBooleanProperty(configuration, false, "operand.3.useVariable", false, getClass());
			
			if(!operand3UseVariable) ConfigurationUtil.checkKeyInConfiguration(configuration, "operand.3.property", getClass());
		}
	}
	
	
	@Override
	protected String buildSource(final Map<String,String> configuration){
		final StringBuilder result=new StringBuilder();
		
		// var1 and var2 are always declared. The operation format refers to them by the names
		// passed to it, so these names and the format arguments must stay aligned.
		result.append(initVariable(VARIABLE_OPERAND_1,
								   configuration.get("operand.1.value"),
								   configuration.get("operand.1.uid"), 
								   ConfigurationUtil.getBooleanProperty(configuration, false, "operand.1.useVariable", false, getClass()),
								   configuration.get("operand.1.property")));
		
		result.append(initVariable(VARIABLE_OPERAND_2,
								   configuration.get("operand.2.value"),
								   configuration.get("operand.2.uid"), 
								   ConfigurationUtil.getBooleanProperty(configuration, false, "operand.2.useVariable", false, getClass()),
								   configuration.get("operand.2.property")));
		
		final String operationSection;		
		StringOperation operation = ConfigurationUtil.getEnumProperty(configuration, "operation", StringOperation.class, getClass());
		
		// Only REPLACE declares var3 and passes it to its format; every other operation gets var1
		// and var2.
		if(operation == StringOperation.REPLACE){
			
			result.append(initVariable(VARIABLE_OPERAND_3,
						  configuration.get("operand.3.value"),
						  configuration.get("operand.3.uid"), 
						  ConfigurationUtil.getBooleanProperty(configuration, false, "operand.3.useVariable", false, getClass()),
						  configuration.get("operand.3.property")));
			
			operationSection = String.format(operation.getJavascriptFormat(),
											 VARIABLE_OPERAND_1,
											 VARIABLE_OPERAND_2,
											 VARIABLE_OPERAND_3);
			
		}else{
			operationSection = String.format(operation.getJavascriptFormat(),
							 VARIABLE_OPERAND_1,
							 VARIABLE_OPERAND_2);
		}
		
		
		// With result.uid 'r1' this appends "mbs.fim.items.get('r1').value = <expression>"
		// directly after the declarations, so the whole source is a single line.
		result.append(String.format(GENERIC_SOURCE_ACTION_FORMAT,
									buildSourceResult(configuration),
									operationSection));
		
		return result.toString();
	}
	
	
	/**
	 * A non-null literal value always wins over an item lookup, even if uid and property are also
	 * configured.
	 */
	private String initVariable(final String variableName, final String operandValue, final String operandUID, final boolean operandUseVariable, final String operandProperty){
		String result;
		
		if(operandValue == null){
			final StringBuilder sb=new StringBuilder();
		
			// In variable mode the item's 'value' key is read regardless of the configured
			// property.
			final String property=operandUseVariable ? "value" : operandProperty;
			
			// For uid 'lamp' and property 'state' this produces "var var1 =
			// mbs.fim.items.get('lamp')['state'];if(var1 === null){var1='';} ".
			final String section = String.format("mbs.fim.items.get('%1$s')['%2$s']",
					 escapeJavaScript(operandUID),
					 escapeJavaScript(property));
			
			sb.append(String.format(INIT_VARIABLE_FORMAT,
									variableName,
									section)).append(String.format(VERIFY_NULLABLE_FORMAT, variableName, variableName));
			
			result = sb.toString();	
		}else{			
			
			// Literals are always emitted as single-quoted JavaScript strings, so a numeric input
			// 5 becomes '5'.
			result = String.format(INIT_VARIABLE_FORMAT,
					variableName,
					String.format(GENERIC_SOURCE_VALUE_FORMAT, escapeJavaScript(operandValue)));
		}
			
		return result;
					
	}
	
	
	private static String escapeJavaScript(final String value){
		if(value == null) return null;
		final StringBuilder sb = new StringBuilder(value.length());
		for(final char c : value.toCharArray()){
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if(c < 0x20 || c == 0x2028 || c == 0x2029){
						sb.append(String.format("\\u%04x", (int) c));
					}else{
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}
	
	
	private String buildSourceResult(final Map<String,String> configuration){
		
		final String resultUID=configuration.get("result.uid");
		
		return String.format("mbs.fim.items.get('%1$s').%2$s",
							 escapeJavaScript(resultUID),
							 "value");
		
	}
	
	
	/**
	 * Lists every configuration key this action reads, in a fixed order. A new list is built on
	 * each call.
	 */
	public static final List<String> getConfigurationMetadata(){
		
		final List<String> configurationMetadata= new ArrayList<String>();
		
		configurationMetadata.add("operand.1.useVariable");
		configurationMetadata.add("operand.1.value");
		configurationMetadata.add("operand.1.uid");
		configurationMetadata.add("operand.1.property");
		configurationMetadata.add("operation");
		configurationMetadata.add("operand.2.useVariable");
		configurationMetadata.add("operand.2.value");
		configurationMetadata.add("operand.2.uid");
		configurationMetadata.add("operand.2.property");
		configurationMetadata.add("operand.3.useVariable");
		configurationMetadata.add("operand.3.value");
		configurationMetadata.add("operand.3.uid");
		configurationMetadata.add("operand.3.property");
		configurationMetadata.add("result.uid");
		
		return configurationMetadata;
		
	}


	@Override
	protected Set<String> getOperationsAccepted() {
		
		if(operationsAccepted==null){
			
			operationsAccepted=new HashSet<String>();
			
			for(StringOperation operation : StringOperation.values()){
				operationsAccepted.add(operation.name());
			}
			
		}
		
		// Returns a copy so that callers cannot alter the cached set.
		return new HashSet<String>(operationsAccepted);
	}


	/**
	 * Uses the same condition as the constructor check. The third operand's item UID is added to
	 * the list the superclass returns.
	 */
	@Override
	protected List<String> getUIDsToVerify() {
		
		List<String> result=super.getUIDsToVerify();
		
		final Map<String,String> configuration= descriptor.getConfiguration();
		
		final StringOperation operation = ConfigurationUtil.getEnumProperty(configuration, "operation", StringOperation.class, getClass());
		
		if(operation == StringOperation.REPLACE 
				&& configuration.get("operand.3.value")==null){//no value defined
			
			result.add(configuration.get("operand.3.uid"));		
			
		}
		
		return result;
		
	}
	
	


}
