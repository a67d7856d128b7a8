package com.welvera.easy.link.model;

import com.welvera.easy.link.constants.LinkConstants;
import com.hg.osgi.fwk.utils.validation.ValidationHelper;
import com.hg.osgi.fwk.utils.validation.Validator;

import java.util.Map;

/**
 * Checks a group link property map before GroupLink.fromMap reads it. Each entry is checked in
 * turn through ValidationHelper: the two dates, the function id, the three map-valued entries and
 * the state. fromMap catches a ValidationException from this method, treats it as rejection and
 * logs it.
 */
public class GroupLinkPropertiesValidator implements Validator<Map<String, Object>> {

	@Override
	public void validate(Map<String, Object> properties) {

		Object dateObj = properties.get(LinkConstants.GROUP_LINK_CREATION_DATE_LABEL.getValue());
		ValidationHelper.validateAsDate("Creation date", dateObj);

		dateObj = properties.get(LinkConstants.GROUP_LINK_MODIFICATION_DATE_LABEL.getValue());
		ValidationHelper.validateAsDate("Modification date", dateObj);

		// The function id is checked here, but GroupLink neither writes it in toMap nor reads it
		// in fromMap.
		Object functionIdObj = properties.get(LinkConstants.GROUP_LINK_FUNCTION_ID.getValue());
		ValidationHelper.validateAsLong("Function id", functionIdObj);

		Object inputChannelsObj = properties.get(LinkConstants.GROUP_LINK_INPUT_CHANNELS_LABEL.getValue());
		ValidationHelper.validateAsMap("Input channels", inputChannelsObj);

		Object outputChannelsObj = properties.get(LinkConstants.GROUP_LINK_OUTPUT_CHANNELS_LABEL.getValue());
		ValidationHelper.validateAsMap("Output channels", outputChannelsObj);

		Object linksObj = properties.get(LinkConstants.GROUP_LINK_LINKS_LABEL.getValue());
		ValidationHelper.validateAsMap("Links", linksObj);

		Object stateObj = properties.get(LinkConstants.GROUP_LINK_STATE_LABEL.getValue());
		// The state is checked against LinkState, matching the LinkState.valueOf call in fromMap.
		ValidationHelper.validateAsGoodValue(stateObj, LinkState.class);
	}
}
