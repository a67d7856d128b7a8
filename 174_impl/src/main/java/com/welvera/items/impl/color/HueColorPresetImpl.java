/*
 * Exposes ten color slots, numbered 0 to 9, for one color light as a functional item of its own.
 * Saving copies the light's current color into a slot, and loading writes a slot's color back to
 * the light. Each change to the slots goes to the manager for storage and is announced as a
 * savedPresetSlots property change. The preset field remembers the slot last saved or loaded and
 * is the start point for cycling through saved slots.
 */
package com.welvera.items.impl.color;

import com.welvera.items.color.HueColorPreset;
import com.zalnoren.mbs.services.da.items.Actuator;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItem;
import com.zalnoren.mbs.services.units.quantity.Color;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link HueColorPreset}.
 */
public class HueColorPresetImpl extends AbstractFunctionalItem implements HueColorPreset {

    /**
     * Appended to the light's uid so this item's uid differs from the light it controls.
     */
    private static final String COLOR_PRESET_SUFIX = ":ColorPreset";

    private static final List<String> INTERFACES =
        Arrays.asList(HueColorPreset.class.getName(), FunctionalItem.class.getName());

    /**
     * Copy of the light's attributes taken at construction, or an empty map if the light has none;
     * later changes on the light are not seen here.
     */
    private Map attributes = new HashMap();

    private static final Logger logger = LoggerFactory.getLogger(HueColorPreset.class);

    private final Actuator<Color> hueLight;
    private final HueColorPresetManager manager;
    /**
     * Keys are slot numbers, and only filled slots have entries.
     */
    private final Map<Integer, Color> presetMap;

    /**
     * Slot last saved or loaded; it starts at 0 even when slot 0 is empty.
     */
    private int preset;

    /**
     * Constructor a new HueColorPresetsImpl.
     *
     * @param uid the uid of the new HueColorPresetsImpl. Will be appended by the ":ColorPreset" suffix.
     * @param presetMap presetMap to use
     * @param hueLight hue light FI
     * @param manager manager used to persist the presets
     */
    protected HueColorPresetImpl(String uid, Map<Integer, Color> presetMap, Actuator<Color> hueLight, HueColorPresetManager manager) {
        super(uid + COLOR_PRESET_SUFIX, INTERFACES);
        this.presetMap = presetMap;
        this.hueLight = hueLight;
        this.manager = manager;
        if (hueLight.getAttributes() != null) {
            this.attributes = new HashMap(hueLight.getAttributes());
        }
    }

    @Override
    public Map<String, ?> getAttributes() {
        return attributes;
    }

    /* (non-Javadoc)
     * @see com.welvera.items.color.HueColorPreset#savePreset(int)
     */
    @Override
    public void savePreset(int preset) throws IOException {
        validatePreset(preset);
        logger.debug("[HueColorPreset] Save color preset [uid= " + uid + " ,preset= " + preset + "]");
        Color value = hueLight.getValue();
        // Saving the color a slot already holds writes nothing and fires no events.
        if (!value.equals(presetMap.get(preset))) {
            presetMap.put(preset, value);
            save();
            changePresetValue(preset);
        }
    }

    /* (non-Javadoc)
     * @see com.welvera.items.color.HueColorPreset#deletePreset(int)
     */
    @Override
    public void deletePreset(int preset) throws IOException {
        validatePreset(preset);
        logger.debug("[HueColorPreset] Delete color preset [uid= " + uid + " ,preset= " + preset + "]");
        if (presetMap.remove(preset) != null) {
            save();
        } else {
            throw new IOException("Invalid Color preset. There is no Color saved on preset= " + preset + ". Nothing to delete.");
        }
    }

    /* (non-Javadoc)
     * @see com.welvera.items.color.HueColorPreset#getSavedPresetSlots()
     */
    @Override
    public Set<Integer> getSavedPresetSlots() {
        // Returns the map's live key set, so callers see later saves and deletes.
        return presetMap.keySet();
    }

    private void save() {
        // Persisted under the light's uid, not this item's suffixed uid, so the manager can find
        // the presets again when the light reappears.
        manager.savePresets(hueLight.getUID(), presetMap);
        propertyChanged("savedPresetSlots", getSavedPresetSlots(), null, false);
    }

    /* (non-Javadoc)
     * @see com.welvera.items.color.HueColorPreset#loadPreset(int)
     */
    @Override
    public void loadPreset(int preset) throws IOException {
        validatePreset(preset);
        Color color = presetMap.get(preset);
        if (color != null) {
            logger.debug("[HueColorPreset] Load color preset to [uid= " + uid + " ,preset= " + preset + "]");
            hueLight.setValue(color);
            changePresetValue(preset);
        } else {
            throw new IOException("Invalid Color preset. There is no Color saved on preset= " + preset);
        }
    }

    private void changePresetValue(int preset) {
        int oldPreset = this.preset;
        this.preset = preset;
        // Reports the old and new slot; reloading the same slot gives equal values.
        propertyChanged("preset", preset, oldPreset, false);
    }

    /* (non-Javadoc)
     * @see com.welvera.items.color.HueColorPreset#loadNextPreset()
     */
    @Override
    public void loadNextPreset() throws IOException {
        // With slots saved, it moves to the next saved slot after the current one. Example: saved
        // {2, 7} and current 7 checks 8, 9, wraps to 0, 1, then 2, so slot 2 is loaded.
        if (!presetMap.isEmpty()) {
            int nextPresetSlot = getNextPresetSlot(preset);
            if (preset != nextPresetSlot) {
                loadPreset(nextPresetSlot);
            } else {
                logger.warn("There is only 1 saved preset. Nothing to change to.");
            }
        } else {
            throw new IOException("No saved colors. All Color Preset Slots are empty.");
        }
    }

    private int getNextPresetSlot(int preset) {
        // Wraps 9 to 0. The recursion ends because every key is a validated slot from 0 to 9 and
        // the caller checked that the map is non-empty, so at most ten steps find one. If the
        // current slot is the only one saved, the walk comes back to it.
        int nextPreset = (preset + 1) == 10 ? 0 : (preset + 1);
        return presetMap.containsKey(nextPreset) ? nextPreset : getNextPresetSlot(nextPreset);
    }

    private void validatePreset(int preset) throws IOException {
        // Accepts 0 through 9, matching the ten-entry array the manager persists.
        if (preset >= 0 && preset < 10) {
            return;
        }
        throw new IOException("Invalid Color preset value, not in supported range: [0, 10)");
    }
}
