package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

import com.zalnoren.mbs.services.zigbee.datatype.DataTypes;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ParameterEnumerationDescription;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A command parameter is enumeration optional the DBs provide the
 * possibility to associate values with String labels, which can be further used in UI.
 *
 */
public class ParameterEnumerationDescriptionImpl extends ParameterEntryDescriptionImpl implements ParameterEnumerationDescription {
    /**
     * The enumeration values.
     */
    private HashMap enumValues;

    /**
     * The enumeration values as a range.
     */
    private HashMap enumValuesRange;

    /**
     * Constructs an instance of ParameterEnumerationDescriptionImpl.
     *
     * @param command The command which context the parameter belong to.
     */
    ParameterEnumerationDescriptionImpl(CommandDescriptionImpl command) {
        super(command);
    }

    /**
     * Constructs an instance of ParameterEnumerationDescriptionImpl.
     *
     * @param command The command which context the parameter belong to.
     * @param name The name of the metadata.
     * @param type The data type of the parameter.
     */
    ParameterEnumerationDescriptionImpl(CommandDescriptionImpl command, String name, int type) {
        super(command, name, type);
    }

    /**
     * Returns the enumerated value keys. Value keys can be numbers intervals or lists, e.g. 0-1 or 0, 1, 2
     *
     * @return the set of enumerated value keys.
     */
    public Enumeration getEnumeratedKeys() {
        // Returns null rather than an empty enumeration when no single-value or list key was ever
        // added.
        if (enumValues != null) {
            return Collections.enumeration(enumValues.keySet());
        }
        return null;
    }


    /**
     * Returns the enumerated value keys defined as a range of numbers.
     * @return the set of enumerated value intervals.
     */
    public Enumeration getEnumeratedRangeKeys() {
        // Only keys written as "min-max" land here; each map key is an int[2] of the inclusive
        // bounds.
        if (enumValuesRange != null) {
            return Collections.enumeration(enumValuesRange.keySet());
        }
        return null;
    }


    /**
     * Returns the label associated with the enumerated value #value or null when there is
     * no such association.
     *
     * @param key The attribute enumerated value whose label is requested.
     *
     * @return the label associated with the enumerated value #value or null.
     */
    public String getLabel(Object key) {
        // Exact keys are tried first, so an exact label wins over any range that also covers the
        // value.
        String label = enumValues != null ? (String) enumValues.get(key) : null;
        // Range keys are int[] arrays, which hash by identity, so they can only be scanned, never
        // looked up.
        if (label == null && enumValuesRange != null && key instanceof Number) {
            Iterator it = enumValuesRange.entrySet().iterator();
            // The key is narrowed to int, so a Long or fractional key is compared after
            // truncation.
            int keyNumber = ((Number)key).intValue();
            // The first matching range in HashMap order wins when ranges overlap, so the choice
            // among overlapping ranges is not stable.
            while(label == null && it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                int[] range = (int[]) entry.getKey();
                if (keyNumber >= range[0] && keyNumber <= range[1]) {
                    label = (String) entry.getValue();
                }
            }
        }
        return label;
    }

    /**
     * Add an association between an enumerated value and a label
     *
     * @param key The enumerated value for which the association is made
     * @param value The label associated with the enumerated value.
     */
    void addEnumeratedPair(String key, String value) {
        // Created even for a range key, so after any add this map is non-null, possibly empty.
        if (enumValues == null) {
            enumValues = new HashMap();
        }
        // A comma takes precedence over a dash: "1-2, 5" is split on commas only and "1-2" is
        // passed whole to stringToType.
        if (key.indexOf(',') != -1) {
            StringTokenizer tokens = new StringTokenizer(key, ",");
            while(tokens.hasMoreTokens()) {
                String keyItem = tokens.nextToken().trim();
                // Every item of a list such as "0, 1, 2" gets the same label; a repeated key
                // overwrites the earlier label.
                enumValues.put(DataTypes.stringToType(keyItem, getDataType()), value);
            }
        } else if (key.indexOf('-', 1) != -1) {
            if (enumValuesRange == null) {
                enumValuesRange = new HashMap();
            }
            // A negative bound such as "-5-3" is tokenized wrongly, since the minus sign is taken
            // as the separator.
            StringTokenizer tokens = new StringTokenizer(key, "-");
            if (tokens.hasMoreTokens()) {
                // The cast assumes the data type parses to Integer; another number type throws
                // ClassCastException.
                Integer minRange = (Integer) DataTypes.stringToType(tokens.nextToken().trim(), getDataType());
                if (tokens.hasMoreTokens()) {
                    // A key like "3-" has one token only and is silently dropped.
                    Integer maxRange = (Integer) DataTypes.stringToType(tokens.nextToken().trim(), getDataType());
                    // minRange and maxRange are auto-unboxed; a null from stringToType would throw
                    // NullPointerException here.
                    enumValuesRange.put(new int[] {minRange, maxRange}, value);
                }
            }
        } else {
            enumValues.put(DataTypes.stringToType(key, getDataType()), value);
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getParameterType() {
        // 4 is the type code this class is written under, so readers recognise an enumeration
        // parameter by it.
        return 4;
    }


    /**
     * {@inheritDoc}
     */
    public void readObject(InputStream is) throws Exception {
        super.readObject(is);
        // Each pair goes through addEnumeratedPair, so key strings are re-parsed and split exactly
        // as on first load.
        int size = PDataStream.readInt(is);
        for (int i = 0; i < size; i++) {
            addEnumeratedPair(PDataStream.readString(is), PDataStream.readString(is));
        }
    }

    /**
     * {@inheritDoc}
     */
    public void writeObject(OutputStream os) throws Exception {
        super.writeObject(os);
        // The count must equal the pairs written below; a list key was stored as separate entries,
        // so it comes back as one pair per item.
        int size = (enumValues == null ? 0 : enumValues.size()) + (enumValuesRange == null ? 0 : enumValuesRange.size());
        PDataStream.writeInt(size, os);
        if (enumValues != null) {
            Iterator iter = enumValues.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                // Keys are written through toString, so reading them back depends on stringToType
                // accepting that form.
                PDataStream.writeString(entry.getKey().toString(), os);
                PDataStream.writeString((String)entry.getValue(), os);
            }
        }
        if (enumValuesRange != null) {
            Iterator iter = enumValuesRange.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                int[] range = (int[]) entry.getKey();
                // Written as "min-max" so the dash branch of addEnumeratedPair rebuilds the range
                // on read.
                PDataStream.writeString(range[0] + "-" + range[1], os);
                PDataStream.writeString((String)entry.getValue(), os);
            }
        }
    }
}
