/*
 * Defines a three-dimensional counterpart, named "SI 3-D", of a few SI units, together with
 * decimal prefix functions for it. A UnitFactory bound to NAME first creates three base units that
 * reuse the symbols of the matching SI units. It then derives five more units from those by
 * chaining SI3-specific multiply, divide and prefix operations. The base units must be assigned
 * before the derived ones, because each transform call reads its base field. The prefix methods
 * apply the same family of operations to any unit the caller passes in.
 */
package com.zalnoren.mbs.services.units.system;

import com.zalnoren.mbs.impl.services.units.UnitNumbers;
import com.zalnoren.mbs.impl.services.units.system.Divide3Operation;
import com.zalnoren.mbs.impl.services.units.system.Multiply3Operation;
import com.zalnoren.mbs.impl.services.units.system.SI3Prefix;
import com.zalnoren.mbs.impl.services.units.system.UnitPrefix;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;
import com.zalnoren.mbs.services.units.quantity.Acceleration;
import com.zalnoren.mbs.services.units.quantity.AngularVelocity;
import com.zalnoren.mbs.services.units.quantity.MagneticFluxDensity;

/**
 * Extension of SI for three dimensions.
 * 
 */
public final class SI3 {

    /**
     * The system name given to the UnitFactory, so every unit built here is tagged "SI 3-D" even
     * where its symbol is the same as the SI one.
     */
    public static final String NAME = "SI 3-D";

    /**
     * These three are created with no transformations and serve as bases: GAL and G_FORCE derive
     * from acceleration, GAUSS from TESLA, and the two angular rates from RADIAN_PER_SECOND.
     */
    public static final Unit<Acceleration> METRE_PER_SECOND_SQUARED;
    public static final Unit<MagneticFluxDensity> TESLA;
    public static final Unit<AngularVelocity> RADIAN_PER_SECOND;
     
    /**
     * Derived units; each takes its symbol from the same-named SI unit but scales the 3-D base
     * instead of the SI one.
     */
    public static final Unit<Acceleration> GAL;
    public static final Unit<MagneticFluxDensity> GAUSS;
    public static final Unit<AngularVelocity> REVOLUTIONS_PER_MINUTE;
    public static final Unit<Acceleration> G_FORCE;
    public static final Unit<AngularVelocity> DEGREE_PER_SECOND;
    
    static {
        // The factory passes NAME on to each unit it creates or transforms, and transform rejects
        // a null base with IllegalArgumentException.
        UnitFactory uf = new UnitFactory(NAME);
        METRE_PER_SECOND_SQUARED = uf.create(SI.METRE_PER_SECOND_SQUARED.getSymbol(), Acceleration.class);
        TESLA = uf.create(SI.TESLA.getSymbol(), MagneticFluxDensity.class);
        RADIAN_PER_SECOND = uf.create(SI.RADIAN_PER_SECOND.getSymbol(), AngularVelocity.class);
        
        // Gal applies the centi prefix operation directly to metre per second squared rather than
        // a multiply or divide operation.
        GAL = uf.transform(METRE_PER_SECOND_SQUARED, SI.GAL.getSymbol(), SI3Prefix.OPER_CENTI);
        // Gauss divides tesla by ten thousand (INTEGER_1E4).
        GAUSS = uf.transform(TESLA, SI.GAUSS.getSymbol(), new Divide3Operation(UnitNumbers.INTEGER_1E4));
        // One revolution per minute is 2π radians per 60 seconds, so the chain multiplies by π and
        // then divides by 30, giving π/30 rad/s per rpm.
        REVOLUTIONS_PER_MINUTE = uf.transform(RADIAN_PER_SECOND, SI.REVOLUTIONS_PER_MINUTE.getSymbol(), 
                new Multiply3Operation(UnitNumbers.DECIMAL_PI), new Divide3Operation(UnitNumbers.INTEGER_30));
        // A single multiply by the gravity constant from UnitNumbers.
        G_FORCE = uf.transform(METRE_PER_SECOND_SQUARED, SI.G_FORCE.getSymbol(), 
                new Multiply3Operation(UnitNumbers.DECIMAL_GRAVITY));
        
        // This uses the same chain as RPM but divides by 180: one degree per second is π/180
        // radian per second.
        DEGREE_PER_SECOND = uf.transform(RADIAN_PER_SECOND, SI.DEGREE_PER_SECOND.getSymbol(), 
                new Multiply3Operation(UnitNumbers.DECIMAL_PI), new Divide3Operation(UnitNumbers.INTEGER_180));
    }

    /**
     * Each prefix method hands the unit, the matching SI3 prefix operation and the symbol prefix
     * to UnitPrefix.transform, which builds the prefixed unit. DECA yields a symbol starting with
     * "da".
     */
    public static <Q extends Quantity<Q>> Unit<Q> DECA(Unit<Q> unit) {
        return UnitPrefix.transform(unit, SI3Prefix.OPER_DECA, "da");
    }

    public static <Q extends Quantity<Q>> Unit<Q> HECTO(Unit<Q> unit) {
        return UnitPrefix.transform(unit, SI3Prefix.OPER_HECTO, "h");
    }

    public static <Q extends Quantity<Q>> Unit<Q> KILO(Unit<Q> unit) {
        return UnitPrefix.transform(unit, SI3Prefix.OPER_KILO, "k");
    }

    public static <Q extends Quantity<Q>> Unit<Q> MEGA(Unit<Q> unit) {
        return UnitPrefix.transform(unit, SI3Prefix.OPER_MEGA, "M");
    }

    public static <Q extends Quantity<Q>> Unit<Q> GIGA(Unit<Q> unit) {
        return UnitPrefix.transform(unit, SI3Prefix.OPER_GIGA, "G");
    }

    public static <Q extends Quantity<Q>> Unit<Q> TERA(Unit<Q> unit) {
        return UnitPrefix.transform(unit, SI3Prefix.OPER_TERA, "T");
    }

    public static <Q extends Quantity<Q>> Unit<Q> PETA(Unit<Q> unit) {
        return UnitPrefix.transform(unit, SI3Prefix.OPER_PETA, "P");
    }

    public static <Q extends Quantity<Q>> Unit<Q> EXA(Unit<Q> unit) {
        return UnitPrefix.transform(unit, SI3Prefix.OPER_EXA, "E");
    }

    public static <Q extends Quantity<Q>> Unit<Q> ZETTA(Unit<Q> unit) {
        return UnitPrefix.transform(unit, SI3Prefix.OPER_ZETTA, "Z");
    }

    public static <Q extends Quantity<Q>> Unit<Q> YOTTA(Unit<Q> unit) {
        return UnitPrefix.transform(unit, SI3Prefix.OPER_YOTTA, "Y");
    }

    /**
     * The fractional prefixes follow the same pattern, using the operations for tenths down to
     * 10⁻²⁴.
     */
    public static <Q extends Quantity<Q>> Unit<Q> DECI(Unit<Q> unit) {
        return UnitPrefix.transform(unit, SI3Prefix.OPER_DECI, "d");
    }

    public static <Q extends Quantity<Q>> Unit<Q> CENTI(Unit<Q> unit) {
        return UnitPrefix.transform(unit, SI3Prefix.OPER_CENTI, "c");
    }

    public static <Q extends Quantity<Q>> Unit<Q> MILLI(Unit<Q> unit) {
        return UnitPrefix.transform(unit, SI3Prefix.OPER_MILLI, "m");
    }

    public static <Q extends Quantity<Q>> Unit<Q> MICRO(Unit<Q> unit) {
        // The prefix is the Unicode micro sign U+00B5, not the Greek letter mu.
        return UnitPrefix.transform(unit, SI3Prefix.OPER_MICRO, "\u00B5");
    }

    public static <Q extends Quantity<Q>> Unit<Q> NANO(Unit<Q> unit) {
        return UnitPrefix.transform(unit, SI3Prefix.OPER_NANO, "n");
    }

    public static <Q extends Quantity<Q>> Unit<Q> PICO(Unit<Q> unit) {
        return UnitPrefix.transform(unit, SI3Prefix.OPER_PICO, "p");
    }

    public static <Q extends Quantity<Q>> Unit<Q> FEMTO(Unit<Q> unit) {
        return UnitPrefix.transform(unit, SI3Prefix.OPER_FEMTO, "f");
    }

    public static <Q extends Quantity<Q>> Unit<Q> ATTO(Unit<Q> unit) {
        return UnitPrefix.transform(unit, SI3Prefix.OPER_ATTO, "a");
    }

    public static <Q extends Quantity<Q>> Unit<Q> ZEPTO(Unit<Q> unit) {
        return UnitPrefix.transform(unit, SI3Prefix.OPER_ZEPTO, "z");
    }

    public static <Q extends Quantity<Q>> Unit<Q> YOCTO(Unit<Q> unit) {
        return UnitPrefix.transform(unit, SI3Prefix.OPER_YOCTO, "y");
    }
    
    /**
     * The private constructor stops instantiation, since the class holds only constants and static
     * helpers.
     */
    private SI3() {
        
    }
}
