package com.zalnoren.mbs.impl.services.history.producers;

import com.zalnoren.mbs.services.fim.util.TypeConverter;
import com.zalnoren.mbs.services.history.HistoryAdmin;

import java.util.List;
import java.util.Map;

/**
 * General eventing producer handler.
 */
public final class GeneralEventingProducerHandler
		extends AbstractEventingProducerHandler {
	
	
	public GeneralEventingProducerHandler(HistoryAdmin historyAdmin, TypeConverter typeConverter) {
		super(historyAdmin, typeConverter);
	}

	/**
	 * Allows the configuration to be set on this handler. 
	 * 
	 * @param cfgId the configuration's id.
	 * @param cfgGroup the configuration's group
	 * @param valueProperty the name of the event property holding the entry value
	 * @param namespacePattern the entry's namespace. This can be defined using the {@code ${variable-name}} syntax to get the value of the given event property.
	 * @param tokenPatterns the key/val patterns of tokens. These can be defined using the {@code ${variable-name}} syntax to get the value of the given event property.
	 */
	public void setConfiguration(
			String cfgId, String cfgGroup, 
			String valueProperty, String namespacePattern, 
			Map<String, String> tokenPatterns) {
		
		// The value property is required; a null namespace falls back to the shared eventing
		// namespace.
		if (valueProperty == null) {
			throw new IllegalArgumentException(
					"The value property cannot be null.");
		}
		if (namespacePattern == null) {
			namespacePattern = "mbs/history/eventing";
		}
		// Turns the dotted property name into the path list that the base class resolves against
		// event variables.
		List<String> valueReferencePath = Util
			.validateValueReferencePath(valueProperty);
		
		super.setConfiguration(cfgId, cfgGroup, valueReferencePath, namespacePattern, tokenPatterns);
	}
	
}
