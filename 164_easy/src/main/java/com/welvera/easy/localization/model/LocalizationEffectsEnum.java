package com.welvera.easy.localization.model;

import com.hg.osgi.fwk.utils.validation.EnumWithIntValue;

public enum LocalizationEffectsEnum implements EnumWithIntValue {

    /**
     * The int values are persisted through LocalizationManagerConfiguration, so existing numbers
     * must not be renumbered.
     */
    PHYSICAL_EFFECT(0), VISUAL_EFFECT(1), BOTH_EFFECT(2);

    private int intValue;

    /**
     * all values of the enum
     */
    private static final LocalizationEffectsEnum[] enumValueArray = values();

    LocalizationEffectsEnum(int intValue) {
        this.intValue = intValue;
    }

    @Override
    public int getIntValue() {
        return intValue;
    }

    /**
     * @param effect
     *            the integer value of the desired enum
     * @return the corresponding {@link LocalizationEffectsEnum}, or null if none matches
     */
    public static LocalizationEffectsEnum getEnum(int effect) {
        // Linear scan over three entries; any unknown value, such as 3 or -1, returns null, so
        // callers must handle null.
        for (LocalizationEffectsEnum localizationEffect : enumValueArray) {
            if (effect == localizationEffect.getIntValue()) {
                return localizationEffect;
            }
        }
        return null;
    }

}
