/*
 * An administration action that exports the measures listed in "uidsMeasures", separated by
 * semicolons. The static parser both validates the list and returns it: the constructor calls it
 * only to fail early, and getUIDsToVerify calls it again to add each measure UID after the fixed
 * administration UID.
 */
package com.welvera.domovea.automation.sequence.action.impl;

import com.welvera.domovea.automation.commons.descriptor.ActionDescriptor;
import com.welvera.domovea.automation.commons.enums.ActionType;
import com.welvera.domovea.automation.commons.util.ConfigurationUtil;
import com.welvera.domovea.automation.sequence.services.SequenceRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExportMeasuresAction extends AbstractSequenceAdminAction {

	public static final String SEPARATOR_DAYS = ";";
	private final static String METHOD_TO_CALL = "executeExportMeasuresAction";

	public ExportMeasuresAction(ActionDescriptor descriptor, SequenceRegistry sequenceRegistry, int levelNesting,
			String automationUID) {
		super(descriptor, ActionType.EXPORT_MEASURES, sequenceRegistry, levelNesting, true, false, automationUID);

		// check the measures uid list property
		getMeasuresUIDToExport(descriptor.getConfiguration());
	}

	public static final List<String> getMeasuresUIDToExport(Map<String, String> configuration) {
		List<String> result = new ArrayList<String>();

		ConfigurationUtil.checkKeyInConfiguration(configuration, "uidsMeasures",
				ExportMeasuresAction.class);

		String valueProperty = configuration.get("uidsMeasures");
		// "m1;m2" gives [m1, m2]. Because split drops trailing empty strings, "m1;" gives [m1] and
		// ";" gives an empty array.
		String values[] = valueProperty.split(SEPARATOR_DAYS);

		// Rejects values such as ";" that split into no parts.
		if (values.length == 0) {
			throw new IllegalArgumentException(ConfigurationUtil.getMessageForParameterValueNotCorrect(ExportMeasuresAction.class,
					"uidsMeasures"));
		}
		for (String value : values) {
			// Rejects an empty part, so "" (which splits into one empty string) and "m1;;m2" both
			// throw.
			if (value.isEmpty()) {
				throw new IllegalArgumentException(ConfigurationUtil.getMessageForParameterValueNotCorrect(ExportMeasuresAction.class,
						"uidsMeasures"));
			}
			result.add(value);
		}

		return result;
	}

	@Override
	protected String getOperation() {
		return METHOD_TO_CALL;
	}

	@Override
	protected List<String> getUIDsToVerify() {
		List<String> result = new ArrayList<String>();

		// The administration UID is always verified, even before any measure UID.
		result.add("fim:automation:SequenceAdmin");

		// The configuration is parsed again on each call, not cached.
		for (String uid : getMeasuresUIDToExport(descriptor.getConfiguration())) {
			result.add(uid);
		}

		return result;
	}

	/**
	 * Return the list of the configuration's fields of this item.
	 * 
	 * @return liste des champs de configuration
	 */
	public final static List<String> getConfigurationMetadata() {
		List<String> configurationMetadata = new ArrayList<String>();

		configurationMetadata.add("uidsMeasures");

		return configurationMetadata;
	}
}
