package com.zalnoren.mbs.services.units.system;

import com.zalnoren.mbs.impl.services.units.UnitNumbers;
import com.zalnoren.mbs.impl.services.units.system.InformationPrefix;
import com.zalnoren.mbs.impl.services.units.system.UnitPrefix;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;
import com.zalnoren.mbs.services.units.operation.MultiplyOperation;
import com.zalnoren.mbs.services.units.quantity.Dimensionless;

/**
 * Contains units and prefixes for information sizes.
 * 
 */
public final class Information {
	/** The name of the system of units. */
	public static final String NAME = "Information";

	/** {@value #NAME}/bit. */
	public static final Unit<Dimensionless> BIT;
	/** {@value #NAME}/B. */
	public static final Unit<Dimensionless> BYTE;

	/**
	 * Initialises the constants in dependency order.
	 */
	static {
		// BIT is the base unit, and BYTE is derived from it, so BIT must be created first.
		UnitFactory factory = new UnitFactory(NAME);

		// #1+ byte(s).
		BIT = factory.create("bit", new String[] { "b" }, Dimensionless.class);
		// 1 B = 8 bit, so 2 B converts to 16 bit.
		BYTE = factory.transform(BIT, "B", new MultiplyOperation(
				UnitNumbers.INTEGER_8));
	}

	/**
	 * Returns the <i>unit</i> with the binary prefix "Ki".
	 * 
	 * @param <Q>
	 *            The type of quantity that is measured.
	 * @param unit
	 *            The source of the transformation.
	 * @return The prefixed unit.
	 */
	public static <Q extends Quantity<Q>> Unit<Q> KIBI(Unit<Q> unit) {
		// Each prefix method builds a new transformed unit from the given one; the result is not
		// one of this class's static constants.
		return UnitPrefix.transform(unit, InformationPrefix.OPER_KIBI, "Ki");
	}

	/**
	 * Returns the <i>unit</i> with the binary prefix "Mi".
	 * 
	 * @param <Q>
	 *            The type of quantity that is measured.
	 * @param unit
	 *            The source of the transformation.
	 * @return The prefixed unit.
	 */
	public static <Q extends Quantity<Q>> Unit<Q> MEBI(Unit<Q> unit) {
		return UnitPrefix.transform(unit, InformationPrefix.OPER_MEBI, "Mi");
	}

	/**
	 * Returns the <i>unit</i> with the binary prefix "Gi".
	 * 
	 * @param <Q>
	 *            The type of quantity that is measured.
	 * @param unit
	 *            The source of the transformation.
	 * @return The prefixed unit.
	 */
	public static <Q extends Quantity<Q>> Unit<Q> GIBI(Unit<Q> unit) {
		return UnitPrefix.transform(unit, InformationPrefix.OPER_GIBI, "Gi");
	}

	/**
	 * Returns the <i>unit</i> with the binary prefix "Ti".
	 * 
	 * @param <Q>
	 *            the type of quantity that is measured
	 * @param unit
	 *            the source of the transformation
	 * @return The prefixed unit.
	 */
	public static <Q extends Quantity<Q>> Unit<Q> TEBI(Unit<Q> unit) {
		return UnitPrefix.transform(unit, InformationPrefix.OPER_TEBI, "Ti");
	}

	/**
	 * Returns the <i>unit</i> with the binary prefix "Pi".
	 * 
	 * @param <Q>
	 *            the type of quantity that is measured
	 * @param unit
	 *            the source of the transformation
	 * @return The prefixed unit.
	 */
	public static <Q extends Quantity<Q>> Unit<Q> PEBI(Unit<Q> unit) {
		return UnitPrefix.transform(unit, InformationPrefix.OPER_PEBI, "Pi");
	}

	/**
	 * Returns the <i>unit</i> with the binary prefix "Ei".
	 * 
	 * @param <Q>
	 *            the type of quantity that is measured
	 * @param unit
	 *            the source of the transformation
	 * @return The prefixed unit.
	 */
	public static <Q extends Quantity<Q>> Unit<Q> EXBI(Unit<Q> unit) {
		return UnitPrefix.transform(unit, InformationPrefix.OPER_EXBI, "Ei");
	}

	/**
	 * Returns the <i>unit</i> with the binary prefix "Zi".
	 * 
	 * @param <Q>
	 *            the type of quantity that is measured
	 * @param unit
	 *            the source of the transformation
	 * @return The prefixed unit.
	 */
	public static <Q extends Quantity<Q>> Unit<Q> ZEBI(Unit<Q> unit) {
		return UnitPrefix.transform(unit, InformationPrefix.OPER_ZEBI, "Zi");
	}

	/**
	 * Returns the <i>unit</i> with the binary prefix "Yi".
	 * 
	 * @param <Q>
	 *            the type of quantity that is measured
	 * @param unit
	 *            the source of the transformation
	 * @return The prefixed unit.
	 */
	public static <Q extends Quantity<Q>> Unit<Q> YOBI(Unit<Q> unit) {
		return UnitPrefix.transform(unit, InformationPrefix.OPER_YOBI, "Yi");
	}

	/**
	 * Returns the <i>unit</i> with the prefix "K".
	 * 
	 * @param <Q>
	 *            the type of quantity that is measured
	 * @param unit
	 *            the source of the transformation
	 * @return The prefixed unit.
	 */
	public static <Q extends Quantity<Q>> Unit<Q> KILO(Unit<Q> unit) {
		// The decimal-style prefixes use the operations defined by InformationPrefix, and their
		// symbol is the upper-case "K", unlike the SI lower-case "k".
		return UnitPrefix.transform(unit, InformationPrefix.OPER_KILO, "K");
	}

	/**
	 * Returns the <i>unit</i> with the prefix "M".
	 * 
	 * @param <Q>
	 *            the type of quantity that is measured
	 * @param unit
	 *            the source of the transformation
	 * @return The prefixed unit.
	 */
	public static <Q extends Quantity<Q>> Unit<Q> MEGA(Unit<Q> unit) {
		return UnitPrefix.transform(unit, InformationPrefix.OPER_MEGA, "M");
	}

	/**
	 * Returns the <i>unit</i> with the prefix "G".
	 * 
	 * @param <Q>
	 *            the type of quantity that is measured
	 * @param unit
	 *            the source of the transformation
	 * @return The prefixed unit.
	 */
	public static <Q extends Quantity<Q>> Unit<Q> GIGA(Unit<Q> unit) {
		return UnitPrefix.transform(unit, InformationPrefix.OPER_GIGA, "G");
	}

	// Prevents instantiation.
	private Information() {
		// Never runs from outside; the class only serves as a holder of static constants.
		super();
	}

}
