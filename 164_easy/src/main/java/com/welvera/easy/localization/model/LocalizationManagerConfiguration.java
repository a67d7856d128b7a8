/*
 * Holds the localization effect setting and converts it to and from a property map under the key
 * "effect", storing the enum's integer value. toMap writes that entry and fromMap reads it back.
 * getConfigurable and getNodeName return fixed type and node names.
 */
package com.welvera.easy.localization.model;

import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.HashMap;
import java.util.Map;

public class LocalizationManagerConfiguration implements MappableEntity {

	/**
	 * Configurable type (Platform Configuration)
	 */
	public static final String CONFIGURABLE_TYPE = "PlatformConfiguration";

	/**
	 * Configuration node
	 */
	public static final String CONFIGURATION_NODE = "LocalizationManager";

	/**
	 * Property that indicates the localization effect
	 */
	public static final String LOCALIZATION_PRODUCT_EFFECT = "effect";

	public static final LocalizationEffectsEnum LOCALIZATION_PRODUCT_EFFECT_DEFAULT_VALUE = LocalizationEffectsEnum.VISUAL_EFFECT;

	private LocalizationEffectsEnum localizationEffects = LOCALIZATION_PRODUCT_EFFECT_DEFAULT_VALUE;

	public LocalizationManagerConfiguration() {
		super();
	}

	/**
	 * Runs the no-arg constructor first, then replaces the default effect with the given one,
	 * which may be null.
	 */
	public LocalizationManagerConfiguration(LocalizationEffectsEnum localizationEffect) {
		this();
		this.localizationEffects = localizationEffect;

	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> config = new HashMap<String, Object>();
		// The map holds the int value, not the enum; VISUAL_EFFECT, for example, is stored as 1.
		config.put(LOCALIZATION_PRODUCT_EFFECT, localizationEffects.getIntValue());
		return config;
	}

	@Override
	public void fromMap(Map<String, Object> properties) throws PersistenceException {
		// A null map, a missing key or a value that is not an Integer (a Long, say) leaves the
		// current effect unchanged.
		if (properties != null && properties.containsKey(LOCALIZATION_PRODUCT_EFFECT)) {
			Object locMode = properties.get(LOCALIZATION_PRODUCT_EFFECT);
			if (locMode instanceof Integer) {
				// getEnum returns null for integers outside 0 to 2, so a stored 5 leaves the field
				// null.
				this.localizationEffects = LocalizationEffectsEnum.getEnum((Integer) locMode);
			}
		}

	}

	public String getConfigurable() {
		return CONFIGURABLE_TYPE;
	}

	public String getNodeName() {
		return CONFIGURATION_NODE;
	}

	public LocalizationEffectsEnum getLocalizationEffects() {
		return localizationEffects;
	}

	/**
	 * Despite its getter name, this one-argument overload overwrites the effect.
	 */
	public void getLocalizationEffects(LocalizationEffectsEnum localizationEffects) {
		this.localizationEffects = localizationEffects;
	}

}
