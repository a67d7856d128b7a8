package com.zalnoren.mbs.services.btle.gatt.type;

import com.zalnoren.mbs.services.btle.utils.BtUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Glucose Measurement context.
 * <p>
 * Providing additional details about a Glucose Measurement.
 * <p>
 * The raw value is parsed starting from its last byte (the flags) towards
 * its first one; each optional member is read only when the corresponding
 * flag bit is set.
 */
public class GlucoseMeasurementContext {
    /**
     * Instantiate a new Glucose Measurement context.
     * @param data - the characteristic data value
     */
    public GlucoseMeasurementContext(byte[] data) {
        // The raw value is read backwards from its last byte, so only its length and the flag bits
        // decide which members are present. Members whose flag is clear keep their defaults: 0 for
        // numbers and null for the lookup objects.
        if (data == null) {
            throw new IllegalArgumentException("Insufficient data: null");
        }
        int length = data.length;
        // An empty array gives -1 here and is rejected; a single byte holds only the flags.
        int index = length - 1;
        if (index < 0) {
            throw new IllegalArgumentException("Insufficient data: " + length);
        }
        // The flags always come from the last byte. Every later read steps back from this
        // position, so the order of the blocks below must match the order of the flag tests.
        flags = (short) BtUtils.characteristicGetIntValue(data,
            17, index);
        // sequenceNumber
        if ((index -= 2) < 0) {
            throw new IllegalArgumentException("Insufficient data: " + length
                + " for sequence number");
        }
        sequenceNumber = BtUtils.characteristicGetIntValue(data,
            18, index);
        // The extended flags are only read, never interpreted; without the flag bit the field
        // stays 0.
        if ((flags & EXTENTED_FLAGS) != 0) {
            //extended flags
            if (--index < 0) {
                throw new IllegalArgumentException("Insufficient data: " + length
                    + " for extended flags");
            }
            extendedFlags = (short) BtUtils.characteristicGetIntValue(data,
                17, index);
        }
        if ((flags & CARBOHYDRATE) != 0) {
            //carbohydrateID
            if (--index < 0) {
                throw new IllegalArgumentException("Insufficient data: " + length
                    + " for carbohydrate ID");
            }
            // Unknown ordinals, 0 for example, map to null rather than throwing.
            short ord = (short) BtUtils.characteristicGetIntValue(data,
                17, index);
            carbohydrateID = getCarbohydrate(ord);
            // carbohydrateValue
            if ((index -= 2) < 0) {
                throw new IllegalArgumentException("Insufficient data: "
                    + length + " for carbohydrate value");
            }
            carbohydrateValue = BtUtils.characteristicGetFloatValue(data,
                50, index);
        }
        if ((flags & MEAL) != 0) {
            //meal
            if (--index < 0) {
                throw new IllegalArgumentException("Insufficient data: " + length
                    + " for MEAL");
            }
            short ord = (short) BtUtils.characteristicGetIntValue(data,
                17, index);
            // getMeal returns null for ordinals outside 1 to 5.
            meal = getMeal(ord);
        }
        if ((flags & TESTER_HEALTH) != 0) {
            //tester building from 1st nibble
            //health building from 2nd nibble
            if (--index < 0) {
                throw new IllegalArgumentException("Insufficient data: " + length
                    + " for tester and health");
            }
            short ord = (short) BtUtils.characteristicGetIntValue(data,
                17, index);
            // The low nibble is the tester and the high nibble the health. For example, 0x5F gives
            // tester 0x0F (not available) and health 5 (no issues). Nibble values without an
            // entry, such as tester 4, give null.
            tester = getTester((byte) (ord & 0x000f));
            health = getHealth((byte) ((ord & 0x00f0) >> 4));
        }
        if ((flags & EXERCISE) != 0) {
            // exerciseDuration
            if ((index -= 2) < 0) {
                throw new IllegalArgumentException("Insufficient data: " + length
                    + " for exercise duration");
            }
            exerciseDuration = BtUtils.characteristicGetIntValue(data,
                18, index);
            //exerciseIntensity
            if (--index < 0) {
                throw new IllegalArgumentException("Insufficient data: " + length
                    + " for exercise intensity");
            }
            // Duration and intensity are stored raw. EXERCISE_DURATION_OVERRUN is not checked
            // here.
            exerciseIntensity = (short) BtUtils.characteristicGetIntValue(data,
                17, index);
        }
        if ((flags & MEDICATION) != 0) {
            //medicationID
            if (--index < 0) {
                throw new IllegalArgumentException("Insufficient data: " + length
                    + " for medication ID");
            }
            short ord = (short) BtUtils.characteristicGetIntValue(data,
                17, index);
            // The ID is read before the value, which sits two positions further back; unknown IDs
            // give null.
            medicationID = getMedication(ord);
            // medicationValue
            if ((index -= 2) < 0) {
                throw new IllegalArgumentException("Insufficient data: "
                    + length + " for medication value");
            }
            medicationValue = BtUtils.characteristicGetFloatValue(data,
                50, index);
        }
        //medicationValueUnits
        if ((flags & MEDICATION_VALUE_UNITS) != 0) {
            medicationUnit = "liters";
        } else {
            medicationUnit = "kilograms";
        }
        if ((flags & HBA1C) != 0) {
            // Hba1c
            if ((index -= 2) < 0) {
                throw new IllegalArgumentException("Insufficient data: "
                    + length + " for HBA1C");
            }
            hba1c = BtUtils.characteristicGetFloatValue(data,
                50, index);
        }
        // The array is kept as given, not copied, so later changes by the caller show through
        // getBytesData.
        this.data = data;
    }

    /**
     * Value object pairing a raw carbohydrate ordinal with its text. Its constructor is
     * package-private, so instances come from the constants below.
     */
    public static final class CarbohydrateID {
        /**
         * Construct a carbohydrateID.
         * @param value - carbohydrateID ordinal from raw format
         * @param info
         */
        CarbohydrateID(short value, String info) {
            this.value = value;
            this.info = info;
        }
        /**
         * @return the carbohydrateID ordinal
         */
        public short getValue() {
            return value;
        }
        /**
         * @return the carbohydrateID semantic description
         */
        public String getInformation() {
            return this.info;
        }
        /**
         * @see Object#toString()
         */
        public String toString() {
            StringBuilder sb = new StringBuilder(50);
            sb.append("value: ").append(value)
                .append(" info: ").append(info);
            return sb.toString();
        }

        /** The carbohydrateID ordinal */
        private final short value;

        /** The carbohydrateID semantic description */
        private final String info;
    }

    /**
     * Value object pairing a raw meal ordinal with its text; instances come from the MEAL_
     * constants.
     */
    public static final class Meal {
        /**
         * Construct a MEAL.
         * @param value - MEAL ordinal from raw format
         * @param info
         */
        Meal(short value, String info) {
            this.value = value;
            this.info = info;
        }
        /**
         * @return the MEAL ordinal
         */
        public short getValue() {
            return value;
        }
        /**
         * @return the MEAL semantic description
         */
        public String getInformation() {
            return this.info;
        }
        /**
         * @see Object#toString()
         */
        public String toString() {
            StringBuilder sb = new StringBuilder(50);
            sb.append("value: ").append(value)
                .append(" info: ").append(info);
            return sb.toString();
        }

        /** The MEAL ordinal */
        private final short value;

        /** The MEAL semantic description */
        private final String info;
    }

    /**
     * Value object for the tester nibble, kept as a byte because only the low four bits are used.
     */
    public static final class Tester {
        /**
         * Construct a tester.
         * @param value - tester ordinal from raw format
         * @param info
         */
        Tester(byte value, String info) {
            this.value = value;
            this.info = info;
        }
        /**
         * @return the tester ordinal
         */
        public byte getValue() {
            return value;
        }
        /**
         * @return the tester semantic description
         */
        public String getInformation() {
            return this.info;
        }
        /**
         * @see Object#toString()
         */
        public String toString() {
            StringBuilder sb = new StringBuilder(50);
            sb.append("value: ").append(value)
                .append(" info: ").append(info);
            return sb.toString();
        }

        /** The tester ordinal */
        private final byte value;

        /** The tester semantic description */
        private final String info;
    }

    /**
     * Value object for the health nibble, taken from the upper four bits of the shared byte.
     */
    public static final class Health {
        /**
         * Construct a Health.
         * @param value - Health ordinal from raw format
         * @param info
         */
        Health(byte value, String info) {
            this.value = value;
            this.info = info;
        }
        /**
         * @return the Health ordinal
         */
        public byte getValue() {
            return value;
        }
        /**
         * @return the Health semantic description
         */
        public String getInformation() {
            return this.info;
        }
        /**
         * @see Object#toString()
         */
        public String toString() {
            StringBuilder sb = new StringBuilder(50);
            sb.append("value: ").append(value)
                .append(" info: ").append(info);
            return sb.toString();
        }

        /** The Health ordinal */
        private final byte value;

        /** The Health semantic description */
        private final String info;
    }

    /**
     * Value object pairing a raw medication ordinal with its text; instances come from the
     * MEDICATION_ constants.
     */
    public static final class MedicationID {
        /**
         * Construct a medicationID.
         * @param value - medicationID ordinal from raw format
         * @param info
         */
        MedicationID(short value, String info) {
            this.value = value;
            this.info = info;
        }
        /**
         * @return the medicationID ordinal
         */
        public short getValue() {
            return value;
        }
        /**
         * @return the medicationID semantic description
         */
        public String getInformation()  {
            return this.info;
        }
        /**
         * @see Object#toString()
         */
        public String toString() {
            StringBuilder sb = new StringBuilder(50);
            sb.append("value: ").append(value)
                .append(" info: ").append(info);
            return sb.toString();
        }

        /** The medicationID ordinal */
        private final short value;

        /** The medicationID semantic description */
        private final String info;
    }

    /**
     * Give the carbohydrateID object corresponding to the carbohydrateID
     * ordinal.
     * @param value - carbohydrateID ordinal from raw format
     * @return the carbohydrateID object corresponding to the
     * carbohydrateID ordinal
     */
    public static CarbohydrateID getCarbohydrate(short value) {
        // Returns null for any ordinal not registered in the static block. The constructor relies
        // on this and does not throw.
        return CARBO_INSTANCES.get(Short.valueOf(value));
    }

    /**
     * Give the Meal object corresponding to the meal ordinal.
     * @param value - Meal ordinal from raw format
     * @return the Meal object corresponding to the meal ordinal
     */
    public static Meal getMeal(short value) {
        return MEAL_INSTANCES.get(Short.valueOf(value));
    }

    /**
     * Give the tester object corresponding to the tester ordinal.
     * @param value - tester ordinal from raw format
     * @return the tester object corresponding to the tester ordinal
     */
    public static Tester getTester(byte value) {
        // The key is boxed as a Byte, so a caller passing a wider value must cast it exactly as
        // the constructor does.
        return TESTER_INSTANCES.get(Byte.valueOf(value));
    }

    /**
     * Give the Health object corresponding to the health ordinal.
     * @param value - health ordinal from raw format
     * @return the Health object corresponding to the health ordinal
     */
    public static Health getHealth(byte value) {
        // Returns null for nibble values 0 and 6 to 14, which have no entry.
        return HEALTH_INSTANCES.get(Byte.valueOf(value));
    }

    /**
     * Give the medicationID object corresponding to the medicationID ordinal.
     * @param value - medicationID ordinal from raw format
     * @return the medicationID object corresponding to the medicationID ordinal
     */
    public static MedicationID getMedication(short value) {
        return MEDICATION_INSTANCES.get(Short.valueOf(value));
    }

    /**
     * Give the raw sequence Number.
     * @return the raw sequence number
     */
    public int getSequenceNumber() {
        return sequenceNumber;
    }
    /**
     * Give the raw extended flags.
     * @return the raw extended flags
     */
    public short getExtendedFlags() {
        return extendedFlags;
    }
    /**
     * Give the carbohydrateID.
     * @return the carbohydrateID
     */
    public CarbohydrateID getCarbohydrateID() {
        return carbohydrateID;
    }
    /**
     * Give the carbohydrate value.
     * @return the carbohydrate value
     */
    public float getCarbohydrate() {
        // 0 when the carbohydrate flag was clear, which cannot be told apart from a real zero
        // without checking getCarbohydrateID for null.
        return carbohydrateValue;
    }
    /**
     * Give the MEAL.
     * @return the MEAL
     */
    public Meal getMeal() {
        return meal;
    }
    /**
     * Give the tester.
     * @return the tester
     */
    public Tester getTester() {
        return tester;
    }
    /**
     * Give the Health.
     * @return the Health
     */
    public Health getHealth() {
        return health;
    }
    /**
     * Give the exerciseDuration.
     * @return the exerciseDuration
     */
    public int getExerciseDuration() {
        return exerciseDuration;
    }
    /**
     * Give the exerciseIntensity.
     * @return the exerciseIntensity
     */
    public short getExerciseIntensity() {
        return exerciseIntensity;
    }
    /**
     * Give the medicationID.
     * @return the medicationID
     */
    public MedicationID getMedicationID() {
        return medicationID;
    }
    /**
     * Give the medication value.
     * @return the medication value
     */
    public float getMedication() {
        // 0 when the medication flag was clear. Check getMedicationID for null to tell an absent
        // value from a real zero.
        return medicationValue;
    }
    /**
     * Give the medication unit.
     * @return the medication unit
     */
    public String getMedicationUnit() {
        return medicationUnit;
    }
    /**
     * Give the hba1c.
     * @return the hba1c
     */
    public float getHbA1c() {
        // 0 when the HbA1c flag was clear.
        return hba1c;
    }
    /**
     * Give the bytes data.
     * @return the bytes data
     */
    public byte[] getBytesData() {
        // Returns the caller's original array, not a copy.
        return data;
    }
    /**
     * Gives the string representation of this Object.
     * @return the string representation of this Object
     *
     * @see Object#toString()
     */
    public String toString() {
        // Absent lookup members print as null and absent numbers as 0.
        StringBuilder sb = new StringBuilder(350);
        sb.append("[GlucoseMeasurementContext]")
            .append(" flags: ").append(flags)
            .append(", sequenceNumber: ").append(sequenceNumber)
            .append(", extendedFlags: ").append(extendedFlags)
            .append(", carbohydrateID ").append(carbohydrateID)
            .append(", carbohydrateValue: ").append(carbohydrateValue)
            .append(", meal ").append(meal)
            .append(", tester ").append(tester)
            .append(", health ").append(health)
            .append(", exerciseDuration: ").append(exerciseDuration)
            .append(", exerciseIntensity: ").append(exerciseIntensity)
            .append(", medicationID ").append(medicationID)
            .append(", medicationValue: ").append(medicationValue)
            .append(", medicationUnit: ").append(medicationUnit)
            .append(", hba1c: ").append(hba1c);
        return sb.toString();
    }

    /** The extended flags' field present bit flag. */
    private static final short EXTENTED_FLAGS = (short) 0x80;

    /** The carbohydrate ID and Carbohydrate present bit flag. */
    private static final short CARBOHYDRATE = (short) 0x01;

    /** The Meal present bit flag. */
    private static final short MEAL = (short) 0x02;

    /** The Tester / Health present bit flag. */
    private static final short TESTER_HEALTH = (short) 0x04;

    /** The exercise Duration and Exercise Intensity present bit flag. */
    private static final short EXERCISE = (short) 0x08;

    /** The medication ID and Medication present bit flag.*/
    private static final short MEDICATION = (short) 0x10;

    /** The medication unit bit flag: liters when set, kilograms otherwise. */
    private static final short MEDICATION_VALUE_UNITS = (short) 0x20;

    /** The HbA1c present bit flag. */
    private static final short HBA1C = (short) 0x40;

    /** The carbohydrateID enumeration value for Breakfast. */
    private static final short VALUE_CARBOHYDRATE_BREAKFAST = (short) 0x01;

    /** The carbohydrateID enumeration value for Lunch. */
    private static final short VALUE_CARBOHYDRATE_LUNCH = (short) 0x02;

    /** The carbohydrateID enumeration value for Dinner. */
    private static final short VALUE_CARBOHYDRATE_DINNER = (short) 0x03;

    /** The carbohydrateID enumeration value for Snack. */
    private static final short VALUE_CARBOHYDRATE_SNACK = (short) 0x04;

    /** The carbohydrateID enumeration value for Drink. */
    private static final short VALUE_CARBOHYDRATE_DRINK = (short) 0x05;

    /** The carbohydrateID enumeration value for Supper. */
    private static final short VALUE_CARBOHYDRATE_SUPPER = (short) 0x06;

    /** The carbohydrateID enumeration value for Brunch. */
    private static final short VALUE_CARBOHYDRATE_BRUNCH = (short) 0x07;

    /** The carbohydrateID enumeration value for Breakfast. */
    public static final CarbohydrateID CARBOHYDRATE_BREAKFAST =
        new CarbohydrateID(VALUE_CARBOHYDRATE_BREAKFAST, "Breakfast");

    /** The carbohydrateID enumeration value for Lunch. */
    public static final CarbohydrateID CARBOHYDRATE_LUNCH =
        new CarbohydrateID(VALUE_CARBOHYDRATE_LUNCH, "Lunch");

    /** The carbohydrateID enumeration value for Dinner. */
    public static final CarbohydrateID CARBOHYDRATE_DINNER =
        new CarbohydrateID(VALUE_CARBOHYDRATE_DINNER, "Dinner");

    /** The carbohydrateID enumeration value for Snack. */
    public static final CarbohydrateID CARBOHYDRATE_SNACK =
        new CarbohydrateID(VALUE_CARBOHYDRATE_SNACK, "Snack");

    /** The carbohydrateID enumeration value for Drink. */
    public static final CarbohydrateID CARBOHYDRATE_DRINK =
        new CarbohydrateID(VALUE_CARBOHYDRATE_DRINK, "Drink");

    /** The carbohydrateID enumeration value for Supper. */
    public static final CarbohydrateID CARBOHYDRATE_SUPPER =
        new CarbohydrateID(VALUE_CARBOHYDRATE_SUPPER, "Supper");

    /** The carbohydrateID enumeration value for Brunch. */
    public static final CarbohydrateID CARBOHYDRATE_BRUNCH =
        new CarbohydrateID(VALUE_CARBOHYDRATE_BRUNCH, "Brunch");


    /** The MEAL enumeration value for Preprandial (before meal). */
    private static final short VALUE_MEAL_PREPRANDIAL = (short) 0x01;

    /** The MEAL enumeration value for Postprandial (after meal). */
    private static final short VALUE_MEAL_POSTPRANDIAL = (short) 0x02;

    /** The MEAL enumeration value for Fasting. */
    private static final short VALUE_MEAL_FASTING = (short) 0x03;

    /** The MEAL enumeration value for Casual (snacks, drinks, etc.). */
    private static final short VALUE_MEAL_CASUAL = (short) 0x04;

    /** The MEAL enumeration value for Bedtime value. */
    private static final short VALUE_MEAL_BEDTIME = (short) 0x05;

    /** The MEAL enumeration value for Preprandial (before meal). */
    public static final Meal MEAL_PREPRANDIAL =
        new Meal(VALUE_MEAL_PREPRANDIAL, "Preprandial (before meal)");

    /** The MEAL enumeration value for Postprandial (after meal). */
    public static final Meal MEAL_POSTPRANDIAL =
        new Meal(VALUE_MEAL_POSTPRANDIAL, "Postprandial (after meal)");

    /** The MEAL enumeration value for Fasting. */
    public static final Meal MEAL_FASTING =
        new Meal(VALUE_MEAL_FASTING, "Fasting");

    /** The MEAL enumeration value for Casual (snacks, drinks, etc.). */
    public static final Meal MEAL_CASUAL =
        new Meal(VALUE_MEAL_CASUAL, "Casual (snacks, drinks, etc.)");

    /** The MEAL enumeration value for Bedtime value. */
    public static final Meal MEAL_BEDTIME =
        new Meal(VALUE_MEAL_BEDTIME, "Bedtime");

    /** The tester enumeration value for Self. */
    private static final byte VALUE_TESTER_SELF = (byte) 0x01;

   /** The tester enumeration value for HealthCarePro. */
    private static final byte VALUE_TESTER_HEALTH_CARE_PRO = (byte) 0x02;

    /** The tester enumeration value for Lab test. */
    private static final byte VALUE_TESTER_LAB_TEST = (byte) 0x03;

    /** The tester enumeration value for Tester Not Available. */
    private static final byte VALUE_TESTER_NOT_AVAILABLE = (byte) 0x0F;

    /** The tester enumeration for Self. */
    public static final Tester TESTER_SELF =
        new Tester(VALUE_TESTER_SELF, "Self");

    /** The tester enumeration value for Health Care Pro. */
    public static final Tester TESTER_HEALTH_CARE_PRO =
        new Tester(VALUE_TESTER_HEALTH_CARE_PRO, "Health Care Professional");

    /** The tester enumeration value for Lab test. */
    public static final Tester TESTER_LAB_TEST =
        new Tester(VALUE_TESTER_LAB_TEST, "Lab test");

    /** The tester enumeration value for Tester Not Available. */
    public static final Tester TESTER_NOT_AVAILABLE =
        new Tester(VALUE_TESTER_NOT_AVAILABLE, "Tester value not available");

    /** The Health enumeration value for Minor issues. */
    private static final byte VALUE_HEALTH_MINOR_ISSUES = (byte) 0x01;

   /** The Health enumeration value for Major issues. */
    private static final byte VALUE_HEALTH_MAJOR_ISSUES = (byte) 0x02;

    /** The Health enumeration value for During Menses. */
    private static final byte VALUE_HEALTH_DURING_MENSES = (byte) 0x03;

    /** The Health enumeration value for Under stress. */
    private static final byte VALUE_HEALTH_UNDER_STRESS = (byte) 0x04;

    /** The Health enumeration value for No Health Issues. */
    private static final byte VALUE_HEALTH_NO_ISSUES = (byte) 0x05;

    /** The Health enumeration value for Not Available. */
    private static final byte VALUE_HEALTH_NOT_AVAILABLE = (byte) 0x0F;

    /** The Health enumeration value for Minor Issues. */
    public static final Health HEALTH_MINOR_ISSUES =
        new Health(VALUE_HEALTH_MINOR_ISSUES, "Minor health issues");

    /** The Health enumeration value for Major Issues. */
    public static final Health HEALTH_MAJOR_ISSUES =
        new Health(VALUE_HEALTH_MAJOR_ISSUES, "Major health issues");

    /** The Health enumeration value for During Menses. */
    public static final Health HEALTH_DURING_MENSES =
        new Health(VALUE_HEALTH_DURING_MENSES, "During menses");

    /** The Health enumeration for Under Stress. */
    public static final Health HEALTH_UNDER_STRESS =
        new Health(VALUE_HEALTH_UNDER_STRESS, "Under stress");

    /** The Health enumeration value for No Health Issues. */
    public static final Health HEALTH_NO_ISSUES =
        new Health(VALUE_HEALTH_NO_ISSUES, "No health issues");

    /** The Health enumeration value for Health Not Available. */
    public static final Health HEALTH_NOT_AVAILABLE =
        new Health(VALUE_HEALTH_NOT_AVAILABLE, "Health value not available");


    /** The medicationID enumeration value for Rapid acting insulin. */
    private static final short VALUE_MEDICATION_RAPID = (short) 0x01;

    /** The medicationID enumeration value for Short acting insulin. */
    private static final short VALUE_MEDICATION_SHORT = (short) 0x02;

    /** The medicationID enumeration value for Intermediate acting insulin. */
    private static final short VALUE_MEDICATION_INTERMEDIATE = (short) 0x03;

    /** The medicationID enumeration value for Long acting insulin. */
    private static final short VALUE_MEDICATION_LONG = (short) 0x04;

    /** The medicationID enumeration value for Pre-mixed insulin. */
    private static final short VALUE_MEDICATION_PREMIXED = (short) 0x05;

    /** The medicationID enumeration value for Rapid acting insulin. */
    public static final MedicationID MEDICATION_RAPID =
        new MedicationID(VALUE_MEDICATION_RAPID, "Rapid acting insulin");

    /** The medicationID enumeration value for Short acting insulin. */
    public static final MedicationID MEDICATION_SHORT =
        new MedicationID(VALUE_MEDICATION_SHORT, "Short acting insulin");

    /** The medicationID enumeration value for Intermediate acting insulin. */
    public static final MedicationID MEDICATION_INTERMEDIATE =
        new MedicationID(VALUE_MEDICATION_INTERMEDIATE,
            "Intermediate acting insulin");

    /** The medicationID enumeration value for Long acting insulin. */
    public static final MedicationID MEDICATION_LONG =
        new MedicationID(VALUE_MEDICATION_LONG, "Long acting insulin");

    /** The medicationID enumeration value for Pre-mixed insulin. */
    public static final MedicationID MEDICATION_PREMIXED =
        new MedicationID(VALUE_MEDICATION_PREMIXED, "Pre-mixed insulin");


    /** The map containing the raw carbohydrateID values and theirs
     * corresponding carbohydrateID objects.
     */
    private static final Map<Short, CarbohydrateID> CARBO_INSTANCES =
        new HashMap<Short, CarbohydrateID>();

    /** The map containing the raw MEAL values and theirs corresponding
     * MEAL objects.
     */
    private static final Map<Short, Meal> MEAL_INSTANCES =
        new HashMap<Short, Meal>();

    /** The map containing the raw tester values and theirs corresponding
     * tester objects.
     */
    private static final Map<Byte, Tester> TESTER_INSTANCES =
        new HashMap<Byte, Tester>();

    /** The map containing the raw health values and their corresponding
     * health objects.
     */
    private static final Map<Byte, Health> HEALTH_INSTANCES =
        new HashMap<Byte, Health>();

    /** The map containing the raw medicationID values and theirs corresponding
     * medicationID objects.
     */
    private static final Map<Short, MedicationID> MEDICATION_INSTANCES =
        new HashMap<Short, MedicationID>();

    static {
        // This block must stay below the map declarations. The maps are initialized in textual
        // order, and filling them earlier would use them before they exist.
        CARBO_INSTANCES.put(Short.valueOf(VALUE_CARBOHYDRATE_BREAKFAST),
            CARBOHYDRATE_BREAKFAST);
        CARBO_INSTANCES.put(Short.valueOf(VALUE_CARBOHYDRATE_LUNCH),
            CARBOHYDRATE_LUNCH);
        CARBO_INSTANCES.put(Short.valueOf(VALUE_CARBOHYDRATE_DINNER),
            CARBOHYDRATE_DINNER);
        CARBO_INSTANCES.put(Short.valueOf(VALUE_CARBOHYDRATE_SNACK),
            CARBOHYDRATE_SNACK);
        CARBO_INSTANCES.put(Short.valueOf(VALUE_CARBOHYDRATE_DRINK),
            CARBOHYDRATE_DRINK);
        CARBO_INSTANCES.put(Short.valueOf(VALUE_CARBOHYDRATE_SUPPER),
            CARBOHYDRATE_SUPPER);
        CARBO_INSTANCES.put(Short.valueOf(VALUE_CARBOHYDRATE_BRUNCH),
            CARBOHYDRATE_BRUNCH);


        MEAL_INSTANCES.put(Short.valueOf(VALUE_MEAL_PREPRANDIAL),
            MEAL_PREPRANDIAL);
        MEAL_INSTANCES.put(Short.valueOf(VALUE_MEAL_POSTPRANDIAL),
            MEAL_POSTPRANDIAL);
        MEAL_INSTANCES.put(Short.valueOf(VALUE_MEAL_FASTING),
            MEAL_FASTING);
        MEAL_INSTANCES.put(Short.valueOf(VALUE_MEAL_CASUAL),
            MEAL_CASUAL);
        MEAL_INSTANCES.put(Short.valueOf(VALUE_MEAL_BEDTIME),
            MEAL_BEDTIME);


        TESTER_INSTANCES.put(Byte.valueOf(VALUE_TESTER_SELF),
            TESTER_SELF);
        TESTER_INSTANCES.put(Byte.valueOf(VALUE_TESTER_HEALTH_CARE_PRO),
            TESTER_HEALTH_CARE_PRO);
        TESTER_INSTANCES.put(Byte.valueOf(VALUE_TESTER_LAB_TEST),
            TESTER_LAB_TEST);
        TESTER_INSTANCES.put(Byte.valueOf(VALUE_TESTER_NOT_AVAILABLE),
            TESTER_NOT_AVAILABLE);


        HEALTH_INSTANCES.put(Byte.valueOf(VALUE_HEALTH_MINOR_ISSUES),
            HEALTH_MINOR_ISSUES);
        HEALTH_INSTANCES.put(Byte.valueOf(VALUE_HEALTH_MAJOR_ISSUES),
            HEALTH_MAJOR_ISSUES);
        HEALTH_INSTANCES.put(Byte.valueOf(VALUE_HEALTH_DURING_MENSES),
            HEALTH_DURING_MENSES);
        HEALTH_INSTANCES.put(Byte.valueOf(VALUE_HEALTH_UNDER_STRESS),
            HEALTH_UNDER_STRESS);
        HEALTH_INSTANCES.put(Byte.valueOf(VALUE_HEALTH_NO_ISSUES),
            HEALTH_NO_ISSUES);
        HEALTH_INSTANCES.put(Byte.valueOf(VALUE_HEALTH_NOT_AVAILABLE),
            HEALTH_NOT_AVAILABLE);


        MEDICATION_INSTANCES.put(Short.valueOf(VALUE_MEDICATION_RAPID),
            MEDICATION_RAPID);
        MEDICATION_INSTANCES.put(Short.valueOf(VALUE_MEDICATION_SHORT),
            MEDICATION_SHORT);
        MEDICATION_INSTANCES.put(Short.valueOf(VALUE_MEDICATION_INTERMEDIATE),
            MEDICATION_INTERMEDIATE);
        MEDICATION_INSTANCES.put(Short.valueOf(VALUE_MEDICATION_LONG),
            MEDICATION_LONG);
        MEDICATION_INSTANCES.put(Short.valueOf(VALUE_MEDICATION_PREMIXED),
            MEDICATION_PREMIXED);
    }

    /**
     * Overrun constant for the exercise duration, equals 65535.
     */
    public static final int EXERCISE_DURATION_OVERRUN = 0xFFFF;

    /** The unsigned 8-bit integer bit field to control the presence/absence
     * of certain characteristic fields.
     */
    private final short flags;

    /** The unsigned 16-bit integer identifying a glucose measurement.
     */
    private final int sequenceNumber;

    /** The unsigned 8-bit integer bit field of extended flags. */
    private short extendedFlags;

    /** The carbohydrateID in the CarbohydrateID object. */
    private CarbohydrateID carbohydrateID;

    /** The carbohydrate value. */
    private float carbohydrateValue;

    /** The meal from the Meal object. */
    private Meal meal;

    /** The tester from the Tester object. */
    private Tester tester;

    /** The health from the Health object. */
    private Health health;

    /** The exercise duration. */
    private int exerciseDuration;

    /** The exercise intensity. */
    private short exerciseIntensity;

    /** The medicationID in the MedicationID object. */
    private MedicationID medicationID;

    /** The medication value in float. */
    private float medicationValue;

    /** The medication unit. */
    private final String medicationUnit;

    /** The HbA1C in the float format. */
    private float hba1c;

    /** The raw data characteristic value. */
    private final byte[] data;
}
