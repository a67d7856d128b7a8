/*
 * Holds seismic intensity and magnitude units, and fixed intensity levels on three of the
 * intensity scales. A UnitFactory bound to NAME creates eight independent base units, four for
 * intensity and four for magnitude. No transform links them, so this class defines no conversion
 * from one scale to another. The static block then builds twelve SeismicIntensity constants, with
 * values 1 to 12, for each of IMM, IEMS_98 and LIEDU. It must do this after those unit fields are
 * assigned, because each constant takes its unit as a constructor argument. IJMA and the four
 * magnitude units get no level constants.
 */
package com.zalnoren.mbs.services.units.system;

import com.zalnoren.mbs.impl.services.units.UnitNumbers;
import com.zalnoren.mbs.services.units.Unit;
import com.zalnoren.mbs.services.units.quantity.SeismicIntensity;
import com.zalnoren.mbs.services.units.quantity.SeismicMagnitude;

/**
 * Contains the units for the seismic scale.
 * 
 */
public final class SeismicScale {

    /** Name of this system of units. */
    public static final String NAME = "Seismic Scale";
    
    /**
     * Intensity scale units. Each is created as its own base unit, with no operations relating it
     * to the other scales.
     */
    public static final Unit<SeismicIntensity> IMM;
    public static final Unit<SeismicIntensity> IEMS_98;
    public static final Unit<SeismicIntensity> LIEDU;
    public static final Unit<SeismicIntensity> IJMA;
    /**
     * Magnitude units. Their type is SeismicMagnitude, so the compiler keeps them apart from
     * intensity values.
     */
    public static final Unit<SeismicMagnitude> BODY_WAVE_MAGNITUDE;
    public static final Unit<SeismicMagnitude> MOMENT_MAGNITUDE;
    public static final Unit<SeismicMagnitude> SURFACE_WAVE_MAGNITUDE;
    public static final Unit<SeismicMagnitude> LOCAL_MAGNITUDE;
       
    /**
     * Levels on the IMM scale, named by Roman numeral: IMM_I through IMM_XII hold the integers 1
     * to 12 in the IMM unit.
     */
    public static final SeismicIntensity IMM_I;
    public static final SeismicIntensity IMM_II;
    public static final SeismicIntensity IMM_III;
    public static final SeismicIntensity IMM_IV;
    public static final SeismicIntensity IMM_V;
    public static final SeismicIntensity IMM_VI;
    public static final SeismicIntensity IMM_VII;
    public static final SeismicIntensity IMM_VIII;
    public static final SeismicIntensity IMM_IX;
    public static final SeismicIntensity IMM_X;
    public static final SeismicIntensity IMM_XI;
    public static final SeismicIntensity IMM_XII;

    /**
     * The same twelve levels expressed in the IEMS-98 unit.
     */
    public static final SeismicIntensity IEMS_98_I;
    public static final SeismicIntensity IEMS_98_II;
    public static final SeismicIntensity IEMS_98_III;
    public static final SeismicIntensity IEMS_98_IV;
    public static final SeismicIntensity IEMS_98_V;
    public static final SeismicIntensity IEMS_98_VI;
    public static final SeismicIntensity IEMS_98_VII;
    public static final SeismicIntensity IEMS_98_VIII;
    public static final SeismicIntensity IEMS_98_IX;
    public static final SeismicIntensity IEMS_98_X;
    public static final SeismicIntensity IEMS_98_XI;
    public static final SeismicIntensity IEMS_98_XII;
    
    /**
     * The same twelve levels in the unit whose symbol is "liedu".
     */
    public static final SeismicIntensity LIEDU_I;
    public static final SeismicIntensity LIEDU_II;
    public static final SeismicIntensity LIEDU_III;
    public static final SeismicIntensity LIEDU_IV;
    public static final SeismicIntensity LIEDU_V;
    public static final SeismicIntensity LIEDU_VI;
    public static final SeismicIntensity LIEDU_VII;
    public static final SeismicIntensity LIEDU_VIII;
    public static final SeismicIntensity LIEDU_IX;
    public static final SeismicIntensity LIEDU_X;
    public static final SeismicIntensity LIEDU_XI;
    public static final SeismicIntensity LIEDU_XII;
    
    static {
        // The factory stamps NAME on each unit it creates.
        UnitFactory uf = new UnitFactory(NAME);
        IMM = uf.create("IMM",  SeismicIntensity.class);
        IEMS_98 = uf.create("IEMS-98",  SeismicIntensity.class);
        // This symbol is lowercase, unlike the other intensity symbols, so any lookup by symbol
        // must use "liedu" exactly.
        LIEDU = uf.create("liedu",  SeismicIntensity.class);
        // IJMA is created like the other intensity units but, unlike them, gets no level constants
        // below.
        IJMA = uf.create("IJMA",  SeismicIntensity.class);
        
        // Magnitude symbols differ only in their letters and case ("mb", "Mw", "Ms", "Ml").
        BODY_WAVE_MAGNITUDE = uf.create("mb",  SeismicMagnitude.class);
        MOMENT_MAGNITUDE = uf.create("Mw",  SeismicMagnitude.class);
        SURFACE_WAVE_MAGNITUDE = uf.create("Ms",  SeismicMagnitude.class);
        LOCAL_MAGNITUDE = uf.create("Ml",  SeismicMagnitude.class);
        
        // Each level pairs a shared UnitNumbers integer with its unit, and the numeral in the
        // field name matches the integer; for example, IMM_VII uses INTEGER_7.
        IMM_I = new SeismicIntensity(UnitNumbers.INTEGER_1, IMM);
        IMM_II = new SeismicIntensity(UnitNumbers.INTEGER_2, IMM);
        IMM_III = new SeismicIntensity(UnitNumbers.INTEGER_3, IMM);
        IMM_IV = new SeismicIntensity(UnitNumbers.INTEGER_4, IMM);
        IMM_V = new SeismicIntensity(UnitNumbers.INTEGER_5, IMM);
        IMM_VI = new SeismicIntensity(UnitNumbers.INTEGER_6, IMM);
        IMM_VII = new SeismicIntensity(UnitNumbers.INTEGER_7, IMM);
        IMM_VIII = new SeismicIntensity(UnitNumbers.INTEGER_8, IMM);
        IMM_IX = new SeismicIntensity(UnitNumbers.INTEGER_9, IMM);
        IMM_X = new SeismicIntensity(UnitNumbers.INTEGER_10, IMM);
        IMM_XI = new SeismicIntensity(UnitNumbers.INTEGER_11, IMM);
        IMM_XII = new SeismicIntensity(UnitNumbers.INTEGER_12, IMM);
        
        // The same numbers are reused with a different unit, so IEMS_98_V and IMM_V share a value
        // but are not the same quantity.
        IEMS_98_I = new SeismicIntensity(UnitNumbers.INTEGER_1, IEMS_98);
        IEMS_98_II = new SeismicIntensity(UnitNumbers.INTEGER_2, IEMS_98);
        IEMS_98_III = new SeismicIntensity(UnitNumbers.INTEGER_3, IEMS_98);
        IEMS_98_IV = new SeismicIntensity(UnitNumbers.INTEGER_4, IEMS_98);
        IEMS_98_V = new SeismicIntensity(UnitNumbers.INTEGER_5, IEMS_98);
        IEMS_98_VI = new SeismicIntensity(UnitNumbers.INTEGER_6, IEMS_98);
        IEMS_98_VII = new SeismicIntensity(UnitNumbers.INTEGER_7, IEMS_98);
        IEMS_98_VIII = new SeismicIntensity(UnitNumbers.INTEGER_8, IEMS_98);
        IEMS_98_IX = new SeismicIntensity(UnitNumbers.INTEGER_9, IEMS_98);
        IEMS_98_X = new SeismicIntensity(UnitNumbers.INTEGER_10, IEMS_98);
        IEMS_98_XI = new SeismicIntensity(UnitNumbers.INTEGER_11, IEMS_98);
        IEMS_98_XII = new SeismicIntensity(UnitNumbers.INTEGER_12, IEMS_98);
        
        LIEDU_I = new SeismicIntensity(UnitNumbers.INTEGER_1, LIEDU);
        LIEDU_II = new SeismicIntensity(UnitNumbers.INTEGER_2, LIEDU);
        LIEDU_III = new SeismicIntensity(UnitNumbers.INTEGER_3, LIEDU);
        LIEDU_IV = new SeismicIntensity(UnitNumbers.INTEGER_4, LIEDU);
        LIEDU_V = new SeismicIntensity(UnitNumbers.INTEGER_5, LIEDU);
        LIEDU_VI = new SeismicIntensity(UnitNumbers.INTEGER_6, LIEDU);
        LIEDU_VII = new SeismicIntensity(UnitNumbers.INTEGER_7, LIEDU);
        LIEDU_VIII = new SeismicIntensity(UnitNumbers.INTEGER_8, LIEDU);
        LIEDU_IX = new SeismicIntensity(UnitNumbers.INTEGER_9, LIEDU);
        LIEDU_X = new SeismicIntensity(UnitNumbers.INTEGER_10, LIEDU);
        LIEDU_XI = new SeismicIntensity(UnitNumbers.INTEGER_11, LIEDU);
        LIEDU_XII = new SeismicIntensity(UnitNumbers.INTEGER_12, LIEDU);
    }

    /**
     * The private constructor keeps the class a pure holder of constants.
     */
    private SeismicScale() {
    }
}
