/*
 * Declares a functional item that keeps light colors in numbered preset slots; annotated
 * operations save, apply, cycle and delete slots, and annotated constants name the properties that
 * expose the current slot and the saved-slot set.
 */
package com.welvera.items.color;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;
import java.util.Set;

/**
 * Stores/Loads Hue Color Presets. Each Call reflects Hue Light Color.
 */
@Item
@Name("HueColorPreset")
@Version("1.0.0")
@Description("Stores/Loads Hue Color Presets. Each Call reflects Hue Light Color.")
public interface HueColorPreset
    extends FunctionalItem {

    /**
     * Declared bound on the slot count; the operations here take a plain int and state no range of
     * their own.
     */
    public final static int MAX_COLOR_PRESET_SLOTS = 10;

    /**
     * Property key for the current slot, declared with value type int.
     */
    @Property(access = "E", type = int.class)
    @Description("Represents Current Color Preset Slot.")
    public static final String PROPERTY_PRESET = "preset";

    /**
     * The getter below names this constant in its annotation, which binds it to this property.
     */
    @Property
    @Description("Represents set of saved Color Preset Slots.")
    public final static String PROPERTY_SAVED_PRESET_SLOTS = "savedPresetSlots";

    @Operation
    @Description("Saves current Hue Light Color to preset position")
    public void savePreset(int slot) throws IOException;

    @Operation
    @Description("Sets Hue Light Color that is stored in preset.")
    public void loadPreset(int slot) throws IOException;

    /**
     * Takes no slot argument; which stored preset counts as next is left to the implementation.
     */
    @Operation
    @Description("Sets Next Hue Light Color from the stored presets.")
    public void loadNextPreset()
            throws IOException;

    @Operation
    @Description("Deletes Hue Light Color preset")
    public void deletePreset(int slot) throws IOException;


    /**
     * @return current saved preset slots
     */
    @Getter(PROPERTY_SAVED_PRESET_SLOTS)
    public Set<Integer> getSavedPresetSlots();

}
