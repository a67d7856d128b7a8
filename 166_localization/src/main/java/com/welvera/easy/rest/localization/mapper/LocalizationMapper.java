package com.welvera.easy.rest.localization.mapper;

import com.welvera.easy.localization.exception.LocalizationException;
import com.welvera.easy.localization.exception.LocalizationExceptionCode;
import com.welvera.easy.localization.model.Localization;
import com.welvera.easy.rest.localization.dto.LocalizationDTO;
import com.welvera.easy.rest.localization.dto.LocalizationEffectDTO;

/**
 * Defines a mapper to transform a Localization into a LocalizationDTO
 *
 */
public class LocalizationMapper {

	/**
	 * Defines a private constructor to avoid instantiation
	 */
	private LocalizationMapper() {
	}

	/**
	 * This method returns a LocalizationDTO from a Localization
	 * 
	 * @param localization
	 *            a Localization as param
	 * @param visualizedChannelId
	 *            a Long defining the visualized channel id
	 * @return a LocalizationDTO
	 * @throws LocalizationException
	 *             raised if the localization is null
	 */
	public static LocalizationDTO convertToLocalizationDTO(final Localization localization, final Long visualizedChannelId) throws LocalizationException {
		if (localization == null) {
			throw new LocalizationException("Localization is null", LocalizationExceptionCode.BAD_REQUEST);
		}
		// The boolean state is sent as an int: started gives 1, otherwise 0.
		final int state = localization.getState() ? 1 : 0;
		// A null visualizedChannelId becomes an empty string in the DTO, and a value such as 7L
		// becomes "7".
		return new LocalizationDTO(state, localization.getDuration() / 1000, localization.isVisualization(), visualizedChannelId);
	}

	/**
	 * This method returns a LocalizationEffectDTO from a localization effect
	 * 
	 * @param localizationEffect
	 *            a Localization effect as a param
	 * @return a LocalizationEffectDTO
	 * 
	 */
	public static LocalizationEffectDTO convertToLocalizationEffectDTO(final Integer localizationEffect) {
		// The Integer is passed through unchanged, null included.
		return new LocalizationEffectDTO(localizationEffect);
	}

}
