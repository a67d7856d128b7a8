package com.welvera.easy.rest.localization.dto;

import java.io.Serializable;

/**
 * Defines the DTO for a localization item: the item id (as text), its type and its effect (the
 * int values of their enumerations).
 */
public final class LocalizationItemDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	/**
	 * Primitive ints: an absent JSON field reads as 0, which cannot be told apart from the value
	 * 0.
	 */
	private int type;
	private int effect;

	/**
	 * Basic constructor (for JSON reading)
	 */
	public LocalizationItemDTO() {
	}

	/**
	 * @param id the item id
	 * @param type the item type value
	 * @param effect the effect value
	 */
	public LocalizationItemDTO(final String id, final int type, final int effect) {
		this.id = id;
		this.type = type;
		this.effect = effect;
	}

	public String getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public int getEffect() {
		return effect;
	}
}
