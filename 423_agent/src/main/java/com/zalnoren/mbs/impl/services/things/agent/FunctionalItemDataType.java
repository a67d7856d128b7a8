package com.zalnoren.mbs.impl.services.things.agent;

/**
 * How a functional item is mapped onto things: as a thing of its own, as a feature of another
 * thing, or not at all (INVALID).
 */
public enum FunctionalItemDataType {
    /** The item has no item interfaces, or an item UID that cannot be used. */
    INVALID,
    /** The item names its thing in the representation.thingId attribute. */
    REPRESENTATION_THING_ID,
    /** The item was made by a factory, and becomes a feature of the factory's thing. */
    FUNCTIONAL_ITEM_OF_FACTORY,
    /** The item interface is annotated to be a thing of its own. */
    ANNOTATION_REPRESENTATION_THING,
    /** The item interface is annotated to be a feature of a fixed thing. */
    ANNOTATION_REPRESENTATION_FEATURE,
    /** The item is a device; it becomes a thing. */
    DEVICE,
    /** The item is a functional item factory; it becomes a thing. */
    FUNCTIONAL_ITEM_FACTORY,
    /** The item belongs to a device (device.uid attribute); it becomes a feature of the device thing. */
    DEVICE_ITEM,
    /** A plain item; it becomes a feature of the runtime thing. */
    FUNCTIONAL_ITEM
}
