/*
 * Defines US customary survey lengths and areas, dry and liquid volumes, the short ton, gallons
 * per hour and inches of mercury, each as an exact multiple of a unit from SI or Imperial. A
 * UnitFactory bound to NAME derives every unit by transform, and the chains must be built in
 * order. The survey foot has to exist before the link, rod, chain and mile; the square foot before
 * the other areas; the bushel before the dry measures; and the minim before the liquid ones.
 * Factors are either UnitNumbers constants or BigDecimal values parsed from strings, which keep
 * the decimal digits exact.
 */
package com.zalnoren.mbs.services.units.system;

import com.zalnoren.mbs.impl.services.units.UnitNumbers;
import com.zalnoren.mbs.services.units.Unit;
import com.zalnoren.mbs.services.units.operation.DivideOperation;
import com.zalnoren.mbs.services.units.operation.MultiplyOperation;
import com.zalnoren.mbs.services.units.quantity.Area;
import com.zalnoren.mbs.services.units.quantity.Length;
import com.zalnoren.mbs.services.units.quantity.Mass;
import com.zalnoren.mbs.services.units.quantity.Pressure;
import com.zalnoren.mbs.services.units.quantity.Volume;
import com.zalnoren.mbs.services.units.quantity.VolumetricFlowRate;

import java.math.BigDecimal;

/**
 * Contains the US Customary units.
 * 
 */
public final class USCustomary {

    /** Name of this system of units. */
    public static final String NAME = "U.S. Customary";
    
    /**
     * All the survey lengths are built from SURVEY_FOOT, which the static block defines first even
     * though it is declared second.
     */
    public static final Unit<Length> SURVEY_LINK;
    public static final Unit<Length> SURVEY_FOOT;
    public static final Unit<Length> SURVEY_ROD;
    public static final Unit<Length> SURVEY_CHAIN;
    public static final Unit<Length> SURVEY_MILE;
    
    /**
     * The square rod, square chain, acre and square mile are built from SURVEY_SQUARE_FOOT.
     */
    public static final Unit<Area> SURVEY_SQUARE_FOOT;
    public static final Unit<Area> SURVEY_SQUARE_ROD;
    public static final Unit<Area> SURVEY_SQUARE_CHAIN;
    public static final Unit<Area> SURVEY_ACRE;
    public static final Unit<Area> SURVEY_SQUARE_MILE;
    
    /**
     * The dry measures are built from DRY_BUSHEL, which the static block creates first.
     */
    public static final Unit<Volume> DRY_PINT;
    public static final Unit<Volume> DRY_QUART;
    public static final Unit<Volume> DRY_PECK;
    public static final Unit<Volume> DRY_BUSHEL;

    /**
     * Every liquid measure is a whole number of LIQUID_MINIM.
     */
    public static final Unit<Volume> LIQUID_MINIM;
    public static final Unit<Volume> LIQUID_DRAM;
    public static final Unit<Volume> LIQUID_OUNCE;
    public static final Unit<Volume> LIQUID_GILL;
    public static final Unit<Volume> LIQUID_PINT;
    public static final Unit<Volume> LIQUID_QUART;
    public static final Unit<Volume> LIQUID_GALLON;

    public static final Unit<Mass> SHORT_TON;
    
    public static final Unit<VolumetricFlowRate> LIQUID_GALLON_PER_HOUR;
    
    public static final Unit<Pressure> INCH_OF_MERCURY;
    
    /**
     * Text pieces used to build alias names and the pint and quart symbols.
     */
    private static final String PREFIX_SQUARE = "sq ";
    private static final String PREFIX_FLUID = "fl ";
    private static final String PREFIX_LIQ = "liq ";
    private static final String PREFIX_LIQUID = "liquid ";
    private static final String PREFIX_DRY = "dry ";
    
    private static final String PINT = "pt";
    private static final String QUART = "qt";

    static {
        UnitFactory uf = new UnitFactory(NAME);
        
        // The survey foot is metre × 1200 ÷ 3937, applied as two operations so the ratio stays
        // exact rather than becoming a rounded decimal.
        SURVEY_FOOT = uf.transform(SI.METRE, "ft",  // US Survey foot
                new MultiplyOperation(UnitNumbers.INTEGER_1200), 
                new DivideOperation(UnitNumbers.INTEGER_3937));
        // The link, rod, chain and mile are 0.66, 16.5, 66 and 5280 survey feet.
        SURVEY_LINK = uf.transform(SURVEY_FOOT, "li", new MultiplyOperation(new BigDecimal("0.66")));
        SURVEY_ROD = uf.transform(SURVEY_FOOT, "rd", new MultiplyOperation(new BigDecimal("16.5")));
        SURVEY_CHAIN = uf.transform(SURVEY_FOOT, "ch", new MultiplyOperation(UnitNumbers.INTEGER_66));
        SURVEY_MILE = uf.transform(SURVEY_FOOT, "mi", new MultiplyOperation(UnitNumbers.INTEGER_5280));
        // The square-foot factor is the foot ratio squared: 1200² = 1,440,000 and 3937² =
        // 15,499,969. The alias "sq ft" comes from PREFIX_SQUARE plus the foot symbol, while the
        // main symbol appends a superscript two.
        SURVEY_SQUARE_FOOT = uf.transform(SI.SQUARE_METRE,  SURVEY_FOOT.getSymbol() + '\u00B2', new String[] {PREFIX_SQUARE + SURVEY_FOOT.getSymbol()}, 
                new MultiplyOperation(UnitNumbers.INTEGER_144E4), 
                new DivideOperation(UnitNumbers.INTEGER_15499969));
        // Area factors are the squares of the length factors, for example 16.5² = 272.25 square
        // feet per square rod.
        SURVEY_SQUARE_ROD = uf.transform(SURVEY_SQUARE_FOOT, SURVEY_ROD.getSymbol() + '\u00B2', new String[] {PREFIX_SQUARE + SURVEY_ROD.getSymbol()},
                new MultiplyOperation(new BigDecimal("272.25")));
        // 66² = 4356 square feet per square chain.
        SURVEY_SQUARE_CHAIN = uf.transform(SURVEY_SQUARE_FOOT, SURVEY_CHAIN.getSymbol() + '\u00B2', new String[] {PREFIX_SQUARE + SURVEY_CHAIN.getSymbol()},
                new MultiplyOperation(UnitNumbers.INTEGER_4356));
        // An acre is 43,560 square feet, which equals ten square chains of 4356.
        SURVEY_ACRE = uf.transform(SURVEY_SQUARE_FOOT, "acre", new MultiplyOperation(UnitNumbers.INTEGER_43560));
        // 5280² = 27,878,400 square feet per square mile.
        SURVEY_SQUARE_MILE = uf.transform(SURVEY_SQUARE_FOOT, SURVEY_MILE.getSymbol() + '\u00B2', new String[] {PREFIX_SQUARE + SURVEY_MILE.getSymbol()},
                new MultiplyOperation(UnitNumbers.INTEGER_27878400));
        
        // U.S. dry measures.
        DRY_BUSHEL = uf.transform(SI.LITRE, "bu",  // US bushel
                new MultiplyOperation(new BigDecimal("35.23907016688")));
        // The dry pint and dry quart are 1/64 and 1/32 of a bushel (0.015625 and 0.03125), and the
        // peck below is a quarter bushel.
        DRY_PINT = uf.transform(DRY_BUSHEL, "dry " + PINT, 
                new MultiplyOperation(new BigDecimal("0.015625")));
        DRY_QUART = uf.transform(DRY_BUSHEL, "dry " + QUART, 
                new MultiplyOperation(new BigDecimal("0.03125")));
        DRY_PECK = uf.transform(DRY_BUSHEL, "pk", 
                new MultiplyOperation(new BigDecimal("0.25")));
        
        // The minim is the base for every liquid measure; the others multiply it.
        LIQUID_MINIM = uf.transform(SI.LITRE, "min",  // US minim
                new MultiplyOperation(new BigDecimal("0.000061611519921875")));
        // Counts in minims: a dram is 60, an ounce 480 (8 drams), a gill 1920 (4 ounces), a pint
        // 7680 (4 gills), a quart 15360 (2 pints) and a gallon 61440 (4 quarts).
        LIQUID_DRAM = uf.transform(LIQUID_MINIM, "fl dr",  // US fluid dram
                new MultiplyOperation(UnitNumbers.INTEGER_60));
        LIQUID_OUNCE = uf.transform(LIQUID_MINIM, "fl oz",  // US fluid ounce
                new MultiplyOperation(UnitNumbers.INTEGER_480));
        LIQUID_GILL = uf.transform(LIQUID_MINIM, "gi",  // US gill 
                new MultiplyOperation(UnitNumbers.INTEGER_1920));
        // The primary symbol is "liq pt", with "liquid pt" as an alias; the quart below follows
        // the same pattern.
        LIQUID_PINT = uf.transform(LIQUID_MINIM, PREFIX_LIQ + PINT, new String[] {"liquid " + PINT},   // US liquid pint
                new MultiplyOperation(UnitNumbers.INTEGER_7680));
        LIQUID_QUART = uf.transform(LIQUID_MINIM,  PREFIX_LIQ +QUART, new String[] {PREFIX_LIQUID + QUART},  // US liquid quart
                new MultiplyOperation(UnitNumbers.INTEGER_15360));
        // As a check, 61440 × 0.000061611519921875 L = 3.785411784 L per gallon.
        LIQUID_GALLON  = uf.transform(LIQUID_MINIM, "gal", // US gallon
                new MultiplyOperation(UnitNumbers.INTEGER_61440));
        
        // The short ton is 0.90718474 of a tonne.
        SHORT_TON = uf.transform(SI.TONNE,  "tn",  // US ton 
                new MultiplyOperation(new BigDecimal("0.90718474")));
        
        // The factor is the gallon in cubic metres, 3.785411784 L = 0.003785411784 m³, and the
        // symbol is the gallon symbol, a slash and SI's hour symbol.
        LIQUID_GALLON_PER_HOUR = uf.transform(SI.CUBIC_METRE_PER_HOUR, LIQUID_GALLON.getSymbol() + '/' + SI.TIME_HOUR.getSymbol(), 
                new MultiplyOperation(new BigDecimal("0.003785411784")));
        
        // The symbol joins Imperial's inch symbol with "Hg". Because an inch is 25.4 mm, the
        // factor scales millimetres of mercury by 25.4.
        INCH_OF_MERCURY = uf.transform(SI.MILLIMETRE_OF_MERCURY, Imperial.INCH.getSymbol() + "Hg",
                new MultiplyOperation(UnitNumbers.DECIMAL_25_4));
    }
    
    /**
     * The private constructor keeps the class a pure holder of constants.
     */
    private USCustomary() {
    }
}
