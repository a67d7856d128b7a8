/*
 * Maps the raw values of an enumerated attribute to display labels, keeping exact values and
 * inclusive numeric ranges in two maps filled lazily by addEnumeratedPair. getLabel tries the
 * exact map first, then scans the ranges. readObject restores the base fields and then feeds each
 * stored key/label string pair back through addEnumeratedPair. writeObject emits every entry as a
 * string pair in the same form.
 */
package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

import com.zalnoren.mbs.services.zigbee.datatype.DataTypes;
import com.zalnoren.mbs.services.zigbee.metadata.provider.AttributeEnumerationDescription;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Implementation of ZCL Attribute Enumeration type descriptor.
 */
public class AttributeEnumerationDescriptionImpl extends AttributeDescriptionImpl implements AttributeEnumerationDescription {

    /**
     * Keys are values converted by DataTypes.stringToType for this attribute's type, so lookups
     * must pass an object of that same converted class.
     */
    private HashMap enumValues;
    /**
     * Keys are two-element int arrays holding an inclusive min and max; they are matched only by
     * scanning in getLabel.
     */
    private HashMap enumValuesRange;

    AttributeEnumerationDescriptionImpl(String[] dbPath) throws IOException {
        super(dbPath);
    }
    
    AttributeEnumerationDescriptionImpl(int id, String name, int type, boolean isOptional) {
        super(id, name, type, isOptional);
    }
    
    public Enumeration getEnumeratedKeys() {
        if (enumValues != null) {
            return Collections.enumeration(enumValues.keySet());
        }
        
        return null;
    }

    public Enumeration getEnumeratedRangeKeys() {
        if (enumValuesRange != null) {
            return Collections.enumeration(enumValuesRange.keySet());
        }
        
        return null;
    }

    /**
     * Returns null when neither map yields a label, or when the key is not a Number and has no
     * exact entry.
     */
    public String getLabel(Object key) {
        String label = (enumValues != null) ? (String) enumValues.get(key) : null;
        if (label == null && enumValuesRange != null && key instanceof Number) {
            Iterator it = enumValuesRange.entrySet().iterator();
            int keyNumber = ((Number) key).intValue();
            
            // Stops at the first range containing the key, in HashMap iteration order, so
            // overlapping ranges give no fixed winner.
            while (label == null && it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                int[] range = (int[]) entry.getKey();
                if (keyNumber >= range[0] && keyNumber <= range[1]) {
                    label = (String) entry.getValue();
                }
            }
        }
        return label;
    }

    void addEnumeratedPair(String key, String value) {
        if (enumValues == null) {
            enumValues = new HashMap();
        }
        
        // A comma list wins even if it also contains dashes; "1, 4, 9" gives three exact entries
        // sharing one label.
        if (key.indexOf(',') != -1) { // keys enumeration (comma separated list of values)
            StringTokenizer tokens = new StringTokenizer(key, ",");
            while (tokens.hasMoreTokens()) {
                String keyItem = tokens.nextToken().trim();
                Object item = DataTypes.stringToType(keyItem, getType());
                enumValues.put(item, value);
            }
        } else if (key.indexOf('-', 1) != -1) { // ranges enumeration (dash separated list of values)
            if (enumValuesRange == null) {
                enumValuesRange = new HashMap();
            }
            StringTokenizer tokens = new StringTokenizer(key, "-");
            
            if (tokens.hasMoreTokens()) {
                Integer minRange = (Integer) DataTypes.stringToType(tokens.nextToken().trim(), getType());
                // A key such as "5-" yields only one token, so nothing is stored.
                if (tokens.hasMoreTokens()) {
                    Integer maxRange = (Integer) DataTypes.stringToType(tokens.nextToken().trim(), getType());
                    enumValuesRange.put(new int[]{minRange.intValue(), maxRange.intValue()}, value);
                }
            }
        } else { // just a single keys enumeration
            enumValues.put(DataTypes.stringToType(key, getType()), value);
        }
    }

    @Override
    public void readObject(InputStream is) throws Exception {
        // super first, the pairs are parsed using the type field
        super.readObject(is);
        
        // The count is followed by that many key/label string pairs.
        int size = PDataStream.readInt(is);
        for (int i = 0; i < size; i++) {
            addEnumeratedPair(PDataStream.readString(is), PDataStream.readString(is));
        }
    }

    @Override
    public void writeObject(OutputStream os) throws Exception {
        // super first, matching the read order
        super.writeObject(os);
        
        // Comma lists were expanded when added, so each listed value is counted and written as its
        // own pair.
        int size = (enumValues != null ? enumValues.size() : 0) + (enumValuesRange != null ? enumValuesRange.size() : 0);
        PDataStream.writeInt(size, os);
        
        if (enumValues != null) {
            Iterator iter = enumValues.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                PDataStream.writeString(entry.getKey().toString(), os);
                PDataStream.writeString((String) entry.getValue(), os);
            }
        }
        if (enumValuesRange != null) {
            Iterator iter = enumValuesRange.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                int[] range = (int[]) entry.getKey();
                // Written as "min-max" so readObject parses it back into a range.
                PDataStream.writeString(range[0] + "-" + range[1], os);
                PDataStream.writeString((String) entry.getValue(), os);
            }
        }
    }
}
