package com.welvera.domovea.automation.sequence.condition.impl;

import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.enums.ConditionType;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;
import com.welvera.domovea.automation.sequence.condition.EvaluationConditionConfiguration;
import com.welvera.domovea.automation.sequence.services.SequenceRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.smarthome.config.core.Configuration;

/**
 * Abstract class for sequence conditions that compare a property of an item with a value.
 */
public abstract class AbstractEvaluationCondition extends AbstractGenericScriptCondition {
	

	private static final String EVALUATION_SOURCE_CONDITION_FORMAT = "(mbs.fim.items.get('%1$s').%2$s %3$s %4$s)";

	private static final Pattern PROPERTY_ACCEPTED = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*(\\(\\))?");

	private static final Pattern VALUE_LITERAL = Pattern.compile("[ \\t]*(-?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?"
			+ "|'([^'\\\\\\r\\n\\u2028\\u2029]|\\\\[^\\r\\n\\u2028\\u2029])*'"
			+ "|\"([^\"\\\\\\r\\n\\u2028\\u2029]|\\\\[^\\r\\n\\u2028\\u2029])*\""
			+ "|[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*)[ \\t]*");

	
	/**
	 * Create an instance of AbstractEvaluationCondition.
	 * 
	 * @param descriptor {@link ConditionDescriptor} to construct instance.
	 * 
	 * @param conditionType the {@link ConditionType} of this condition.
	 * 
	 * @param sequenceRegistry {@link SequenceRegistry} in which this AbstractEvaluationCondition is used.
	 * 
	 * @param levelNesting level of nesting for this AbstractEvaluationCondition.
	 * 
	 * @param automationUID UID of the automation which contains this condition.
	 * 
	 */
	protected AbstractEvaluationCondition(final ConditionDescriptor descriptor,
										  final ConditionType conditionType,
		    							final SequenceRegistry sequenceRegistry,
		    							final int levelNesting,
		    							final String automationUID) {
		
		super(descriptor,
			  conditionType,
			  sequenceRegistry,
			  levelNesting,
			  automationUID);
											
		final Map<String,String> configuration = descriptor.getConfiguration();
		
		ConfigurationUtil.checkKeyInConfiguration(configuration, "uid", getClass());
		ConfigurationUtil.checkKeyInConfiguration(configuration, "property", getClass());
		
		final String property = configuration.get("property");
		
		if(property != null && !PROPERTY_ACCEPTED.matcher(property).matches()){
			throw new IllegalArgumentException(getClass()+" : '"+"property"+"' is invalid.");
		}
		
		if(!useVariable()){
			ConfigurationUtil.checkKeyInConfiguration(configuration, "value", getClass());
		}
										
		ConfigurationUtil.checkKeyInConfiguration(configuration, "operator", getClass());
		
		final String operator = configuration.get("operator");
		
		if(!EvaluationConditionConfiguration.COMPARISON_OPERATORS_ACCEPTED.contains(operator)){
			throw new IllegalArgumentException(getClass()+" : '"+"operator"+"' is invalid.");
		}											
		
			
	}
	
	
	@Override
	protected Configuration getConfiguration(Map<String,String> configuration){
		
		final Map<String,String> newConfiguration=new HashMap<String,String>();
			
		//this will add the source code for the condition too
		newConfiguration.put("source", getSource()); 
		return super.getConfiguration(newConfiguration);
		
	}
	
	
	protected final String buildSource(final Map<String,String> configuration){
		
		final String operandUID = configuration != null ? escapeJavaScript(configuration.get("uid")) : null;
		final String operandProperty = configuration != null ? configuration.get("property") : null;
		final String comparisonOperator = configuration != null ? configuration.get("operator") : null;

		final String value;
		
		if(useVariable()){
			value = String.format(VARIABLE_VALUE_FORMAT,
					escapeJavaScript(getUIDVariable()));
		}else{
			value = configuration != null ? toScriptValue(configuration.get("value")) : null;
		}		
		
		final String result= String.format(getEvaluationSourceConditionFormat(), operandUID, operandProperty, comparisonOperator, value);
		
		return result;
		
	}
	
	protected String getEvaluationSourceConditionFormat(){
		return EVALUATION_SOURCE_CONDITION_FORMAT;
	}
	
	/**
	 * Get the value as it is placed in the source: a number, a quoted string or a plain name is kept,
	 * any other text becomes a quoted string.
	 */
	protected String toScriptValue(final String value){
		return value == null || VALUE_LITERAL.matcher(value).matches() ? value : "'"+escapeJavaScript(value)+"'";
	}
	
	protected static String escapeJavaScript(final String value){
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
	
	/**
	 * Get Javascript script source code for this AbstractEvaluationCondition.
	 *  
	 * @return
	 * Javascript script source code for this AbstractEvaluationCondition.
	 * 
	 */
	@Override
	public String getSource(){

		final Map<String,String> configuration= descriptor.getConfiguration();
			
		return buildSource(configuration);
		
	}

    @Override
    public List<String> getUIDsToVerifyForValidation(){
		
    	final List<String> result=super.getUIDsToVerifyForValidation();
		
		final String operandUID= getUID();
		
		if(operandUID!=null && !result.contains(operandUID)){
			result.add(operandUID);
		}
		
		return result;
		
	}
	
	/**
	 * Get UID of {@link org.eclipse.smarthome.core.items.Item} that this AbstactEvaluationCondition checks.
	 * 
	 * @return
	 * the UID of {@link org.eclipse.smarthome.core.items.Item} that this AbstactEvaluationCondition checks.
	 * 
	 */
	protected String getUID(){
		return descriptor.getConfiguration().get("uid");
	}
		

}
