/*
 * Pairs a color switch component with its value in an immutable object whose equality, hash and
 * text all use both fields.
 */
package com.zalnoren.mbs.services.zwave.da.items.data;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.zwave.da.items.ColorSwitch;

/**
 * The value of one color component of a color switch.
 */
@Version("1.0.0")
public final class ColorValue {

	/** The color component. */
	private final ColorSwitch.Component id;

	/** The component's value. */
	private final int value;

	@Constructor({"id", "value"})
	public ColorValue(ColorSwitch.Component id, int value) {
		this.id = id;
		this.value = value;
	}

	@Description("The color component.")
	public ColorSwitch.Component getId() {
		return id;
	}

	@Description("The value of the color component.")
	public int getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ColorValue)) {
			return false;
		}
		ColorValue c = (ColorValue) o;
		// Components are compared with ==, so two values are equal only for the same component
		// reference and the same number. A null component equals only another null.
		return id == c.id && value == c.value;
	}

	@Override
	public int hashCode() {
		return 31 * (id == null ? 0 : id.hashCode()) + value;
	}

	@Override
	public String toString() {
		// Gives the component's toString, an equals sign and the value, e.g. "null=5" for a null
		// component.
		return id + "=" + value;
	}
}
