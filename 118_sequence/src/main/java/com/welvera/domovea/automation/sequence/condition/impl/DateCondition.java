/*
 * Compares a date component against a configured value by emitting a JavaScript call to
 * evaluateDate on the item whose UID the DateTimeManager supplies. The constructor validates the
 * date format and the operator. Unless useVariable is set, it also checks that the value fits the
 * chosen format. It then keeps the registry's DateTimeManager for getSource. getSource maps the
 * sequence DateFormat to the system datetime DateFormat and passes it as a fully qualified enum
 * name. The value is quoted unless it comes from another item's value.
 */
package com.welvera.domovea.automation.sequence.condition.impl;

import com.welvera.domovea.automation.commons.descriptor.ConditionDescriptor;
import com.welvera.domovea.automation.commons.enums.ConditionType;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;
import com.welvera.domovea.automation.sequence.condition.DateConditionConfiguration;
import com.welvera.domovea.automation.sequence.enums.DateFormat;
import com.welvera.domovea.automation.sequence.services.SequenceRegistry;
import com.welvera.domovea.system.datetime.services.DateTimeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sequence condition that verifies a date.<br/><br/>
 * 
 * Needs the following properties :
 * <ul>
 * <li>dateFormat : {@link com.welvera.domovea.automation.sequence.enums.DateFormat}</li>
 * <li>operator : comparison operator</li>
 * <li>value : Value</li>
 * </ul>
 */
public class DateCondition extends AbstractGenericScriptCondition {	
	
	/**
	 * Allows digits only, so signs and decimal points are rejected.
	 */
	private static final String REGEX_INT="^[0-9]*$";
	
	/**
	 * Arguments in order: DateTimeManager item UID, fully qualified format enum name, operator,
	 * value. The last two are emitted as single-quoted literals.
	 */
	static final String EVALUATION_SOURCE_CONDITION_FORMAT = "(mbs.fim.items.get('%1$s').evaluateDate(%2$s, '%3$s', '%4$s'))";
	/**
	 * The same call, except that the fourth argument is an unquoted expression that reads another
	 * item's value.
	 */
	static final String EVALUATION_SOURCE_CONDITION_FORMAT_WITH_VARIABLE = "(mbs.fim.items.get('%1$s').evaluateDate(%2$s, '%3$s', %4$s))";
	
	/**
	 * Taken from the registry at construction. If it is null, getSource prints "null" as the item
	 * UID.
	 */
	private DateTimeManager dateTimeManager;
	
	private DateFormat dateFormatSelected;
	
	/**
	 * Create an instance of DateCondition.
	 * 
	 * @param descriptor {@link ConditionDescriptor} to construct instance.
	 * 
	 * @param sequenceRegistry {@link SequenceRegistry} in which this DateCondition is used.
	 * 
	 * @param levelNesting level of nesting for this DateCondition.
	 * 
	 * @param automationUID UID of the automation which contains this condition.
	 * 
	 */
	public DateCondition(final ConditionDescriptor descriptor,
						final SequenceRegistry sequenceRegistry,
		    			final int levelNesting,
		    			final String automationUID) {
		
		super(descriptor,
			 ConditionType.DATE_CONDITION,			 
			 sequenceRegistry,
			 levelNesting, 
			 automationUID);
					
		final Map<String,String> configuration = descriptor.getConfiguration();
		
		// Must run after super because verifyConfiguration calls useVariable(), which the parent
		// constructor sets.
		verifyConfiguration(configuration);
		
		dateTimeManager = sequenceRegistry.getDateTimeManager();
					
	}
	
	
	private void verifyConfiguration(final Map<String,String> configuration){		
		
		ConfigurationUtil.checkKeyInConfiguration(configuration, "dateFormat", getClass());
		
		// Kept both for value validation and for choosing the enum name in getSource.
		dateFormatSelected = getEnumProperty(configuration, "dateFormat", DateFormat.class);
																					
		ConfigurationUtil.checkKeyInConfiguration(configuration, "operator", getClass());
		
		String operator = configuration.get("operator");
		// The operator is placed in the script, so it must belong to DateConditionConfiguration's
		// accepted set.
		if(!DateConditionConfiguration.COMPARISON_OPERATORS_ACCEPTED.contains(operator)){
			throw new IllegalArgumentException(DateCondition.class+" : '"+operator+"' is invalid.");
		}
					
		if(!useVariable()){
			verifyValue(configuration);
		}
		
	}
	
	
	/**
	 * Checks the literal against the selected format: MONTH allows 1 to 12, DAY_OF_WEEK 1 to 7,
	 * DAY_OF_MONTH 1 to 31 and DAY_OF_YEAR 1 to 366. DATE is parsed by
	 * ConfigurationUtil.getDateProperty. The parsed results are discarded; only a thrown exception
	 * matters.
	 */
	private void verifyValue(final Map<String,String> configuration){
		
		if(!useVariable()){
			switch (dateFormatSelected) {
				case DATE:
					ConfigurationUtil.getDateProperty(configuration, "value", getClass());
					break;
					
				case MONTH:
					getIntProperty(configuration, "value", REGEX_INT, 1, 12);
					break;
					
				case YEAR:
					getIntProperty(configuration, "value", REGEX_INT, 1900, 2099);
					break;
					
				case DAY_OF_WEEK:
					getIntProperty(configuration, "value", REGEX_INT, 1, 7);
					break;
					
				case DAY_OF_MONTH:
					getIntProperty(configuration, "value", REGEX_INT, 1, 31);
					break;
					
				case DAY_OF_YEAR:
					getIntProperty(configuration, "value", REGEX_INT, 1, 366);
					break;

				default:
					throw new IllegalArgumentException(ConfigurationUtil.getMessageForParameterValueNotSupported(getClass(), dateFormatSelected));
					
					
			}			
		}
		
	}
	
	
	/**
	 * Example: DAY_OF_WEEK with operator '==' and value '3' gives
	 * "(mbs.fim.items.get('<uid>').evaluateDate(<system DateFormat>.DAY_OF_WEEK, '==', '3'))".
	 * With useVariable, the last argument becomes the other item's value expression.
	 */
	@Override
	public String getSource(){
		
		final Map<String,String> configuration= descriptor.getConfiguration();
			
		final String uid=dateTimeManager != null ? dateTimeManager.getUID() : null; 
		
		final String dateFormat=getDateFormatCorresponding(dateFormatSelected);
		
		final String operator = configuration.get("operator");
		
		final String result;
		
		if(useVariable()){
			
			final String value = String.format(VARIABLE_VALUE_FORMAT,
					escapeJavaScript(getUIDVariable()));
			
			result = String.format(EVALUATION_SOURCE_CONDITION_FORMAT_WITH_VARIABLE, uid, dateFormat, operator, value);	
			
		}else{
			final String value = configuration.get("value");
			
			result = String.format(EVALUATION_SOURCE_CONDITION_FORMAT,
						uid,
						dateFormat,
						operator,
						value);
		}

		
		return result;
		
	}
	
	
	/**
	 * Maps each sequence DateFormat constant to the system constant of the same name, then returns
	 * its qualified name via getFullName. A sequence constant without a case here throws
	 * UnsupportedOperationException.
	 */
	private String getDateFormatCorresponding(final DateFormat dateFormat){
		
		final com.welvera.domovea.system.datetime.enums.DateFormat value;
		
		switch (dateFormat) {
		
			case DATE:
				value = com.welvera.domovea.system.datetime.enums.DateFormat.DATE;
				break;
				
			case MONTH:
				value = com.welvera.domovea.system.datetime.enums.DateFormat.MONTH;
				break;
				
			case YEAR:
				value = com.welvera.domovea.system.datetime.enums.DateFormat.YEAR;
				break;
				
			case DAY_OF_WEEK:
				value = com.welvera.domovea.system.datetime.enums.DateFormat.DAY_OF_WEEK;
				break;
				
			case DAY_OF_MONTH:
				value = com.welvera.domovea.system.datetime.enums.DateFormat.DAY_OF_MONTH;
				break;
				
			case DAY_OF_YEAR:
				value = com.welvera.domovea.system.datetime.enums.DateFormat.DAY_OF_YEAR;
				break;
	
			default:
				throw new UnsupportedOperationException(ConfigurationUtil.getMessageForParameterValueNotSupported(getClass(), dateFormat));
				
		}
		
		return getFullName(value);
		
	}
	
	/**
	 * Here only the variable item's UID is escaped before it goes into the script.
	 */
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

	/**
	 * Lists the configuration keys this condition reads, including the inherited useVariable and
	 * uidVariable. A new list is built on each call.
	 */
	public static final List<String> getConfigurationMetadata(){
		
		final List<String> configurationMetadata= new ArrayList<String>();
		
		configurationMetadata.add("dateFormat");
		configurationMetadata.add("operator");
		configurationMetadata.add("value");
		configurationMetadata.add("useVariable");
		configurationMetadata.add("uidVariable");
		
		return configurationMetadata;
		
	}

}
