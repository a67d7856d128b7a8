/*
 * Common base for conditions that run as a JavaScript script module of type condition.Script. The
 * constructor reads useVariable and, when it is set, requires uidVariable and stores it.
 * Subclasses read both through the accessors when they build their source. getConfiguration copies
 * the given map, adds the subclass's getSource() output and the language, and delegates to
 * AbstractCondition.
 */
package com.welvera.domovea.automation.sequence.condition.impl;

import com.welvera.domovea.automation.commons.condition.impl.AbstractCondition;
import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.enums.ConditionType;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;
import com.welvera.domovea.automation.sequence.services.SequenceRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.config.core.Configuration;

/**
 * Abstract class for sequence conditions that defines behavior for condition with Javascript script.
 */
public abstract class AbstractGenericScriptCondition extends AbstractCondition {
	
	/**
	 * Reads the value of the item whose UID fills the placeholder. Subclasses use it for
	 * variable-sourced operands, after escaping the UID.
	 */
	protected static final String VARIABLE_VALUE_FORMAT = "mbs.fim.items.get('%1$s').value";
	
	public static final String MODULE_TYPE_CORRESPONDING="condition.Script";
	
	static final String GENERIC_SCRIPT_CONDITION_JAVASCRIPT="JavaScript";
	
	/**
	 * Set once in the constructor. uidVariable stays null whenever this is false.
	 */
	private boolean useVariable;
	

	private String uidVariable;
	
	/**
	 * Create an instance of AbstractGenericScriptCondition.
	 * 
	 * @param descriptor {@link ConditionDescriptor} to construct instance.
	 * 
	 * @param conditionType the {@link ConditionType} of this condition.
	 * 
	 * @param sequenceRegistry {@link SequenceRegistry} in which this AbstractGenericScriptCondition is used.
	 * 
	 * @param levelNesting level of nesting for this AbstractGenericScriptCondition.
	 * 
	 * @param automationUID UID of the automation which contains this condition.
	 * 
	 */
	protected AbstractGenericScriptCondition(final ConditionDescriptor descriptor,
								 final ConditionType conditionType,
								 final SequenceRegistry sequenceRegistry,
		    					 final int levelNesting,
		    					 final String automationUID) {
		
		super(descriptor,
			 conditionType,
			 MODULE_TYPE_CORRESPONDING,
			 sequenceRegistry,
			 levelNesting, 
			 automationUID);
					
		final Map<String,String> configuration = descriptor.getConfiguration();
																		
		this.useVariable = ConfigurationUtil.getBooleanProperty(configuration, false, "useVariable", false, getClass());			
																						
		// In variable mode a missing uidVariable fails construction here, not later when the
		// script is built.
		if(this.useVariable){
			ConfigurationUtil.checkKeyInConfiguration(configuration, "uidVariable", getClass());
			this.uidVariable=this.descriptor.getConfiguration().get("uidVariable");
		}
				
	}	
		
	protected final boolean useVariable(){
		return useVariable;
	}
	
	protected final String getUIDVariable(){		
		return uidVariable;
	}

	/**
	 * getSource() runs on every call, so the source reflects the subclass's state at that moment.
	 * Entries from the argument are kept, except source and language, which are overwritten.
	 */
	@Override
	protected Configuration getConfiguration(Map<String,String> configuration){
		
		final Map<String,String> newConfiguration=new HashMap<String,String>();
		
		newConfiguration.putAll(configuration);
		
		//this will add the source code for the condition too
		newConfiguration.put("source", getSource());
		newConfiguration.put("language", GENERIC_SCRIPT_CONDITION_JAVASCRIPT);
										
		return super.getConfiguration(newConfiguration);
	}
	
	/**
	 * Get Javascript script source code for this AbstractGenericScriptCondition.
	 *  
	 * @return
	 * Javascript script source code for this AbstractGenericScriptCondition.
	 * 
	 */
	public abstract String getSource();
	
	/**
	 * Returns the declaring class name plus the constant name. For example, constant DATE of class
	 * a.b.DateFormat gives "a.b.DateFormat.DATE". null gives an empty string.
	 */
	protected String getFullName(final Enum<?> value){
		return value != null ? String.format("%1$s.%2$s", value.getDeclaringClass().getName(), value.name()) : "";
	}
	
    /**
     * In variable mode the variable item's UID is appended to the parent's list, at most once.
     */
    @Override
    public List<String> getUIDsToVerifyForValidation(){
		
    	final List<String> result=super.getUIDsToVerifyForValidation();
		
		if(useVariable() && !result.contains(getUIDVariable())){
			result.add(getUIDVariable());
		}
		
		return result;
		
	}
	
	
	

}
