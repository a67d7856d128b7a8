package com.welvera.easy.rest.localization.dto;

import java.io.Serializable;

/**
 * Defines the DTO for the localization effect: its int value (null when none is stored).
 */
public final class LocalizationEffectDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Integer, not int, so an absent or null JSON value stays null instead of becoming 0.
	 */
	private Integer effect;

	/**
	 * Basic constructor (for JSON reading)
	 */
	public LocalizationEffectDTO() {
	}

	/**
	 * @param effect the effect value
	 */
	public LocalizationEffectDTO(final Integer effect) {
		this.effect = effect;
	}

	public Integer getEffect() {
		return effect;
	}
}
