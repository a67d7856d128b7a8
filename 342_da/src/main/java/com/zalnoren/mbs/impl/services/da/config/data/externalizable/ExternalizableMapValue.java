/*
 * Converts a MapValue to and from a byte stream with the same layout as the list form: one mask
 * byte, then the string-keyed entries only when the source map was non-null. Each value is wrapped
 * in an ExternalizableValue, and readObject uses ExternalizableValueFactory to recreate them.
 * Unlike the list form, convert substitutes CommonUtility.emptyMap() when no map was read, so a
 * null source map does not come back as null.
 */
package com.zalnoren.mbs.impl.services.da.config.data.externalizable;

import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.config.data.externalizable.util.ConvertableExternalizable;
import com.zalnoren.mbs.impl.services.da.config.data.externalizable.util.ExternalizableUtil;
import com.zalnoren.mbs.impl.services.da.config.data.model.MapValueImpl;
import com.zalnoren.mbs.services.da.config.MapValue;
import com.zalnoren.mbs.services.da.config.Value;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class ExternalizableMapValue implements ConvertableExternalizable<MapValue> {

    private static final byte MASK_EMPTY = 0;
    private static final byte MASK_MAP = 1;

    private Map<String, ExternalizableValue> values;

    public ExternalizableMapValue(final MapValue value) {
        final Map<String, Value> vals = value.getValue();
        if (vals != null) {
            this.values = fillValues(vals);
        }
    }

    public ExternalizableMapValue() {
    }

    public void writeObject(final OutputStream oStream) throws Exception {
        final byte mask = getMask();
        PDataStream.writeByte(mask, oStream);
        if ((mask & MASK_MAP) == MASK_MAP) {
            ExternalizableUtil.writeExternalizableMap(values, oStream);
        }
    }

    public void readObject(final InputStream iStream) throws Exception {
        final byte mask = PDataStream.readByte(iStream);
        if ((mask & MASK_MAP) == MASK_MAP) {
            // readExternalizableMap builds and returns the map itself, so nothing is preallocated
            // here as in the list form.
            this.values = ExternalizableUtil.readExternalizableMap(ExternalizableValueFactory
                    .getInstance(), iStream);
        }
    }

    private static Map<String, ExternalizableValue> fillValues(final Map<String, Value> values) {
        final int size = values.size();
        // An initial capacity of size*4/3 with load factor 0.75 keeps the table from resizing
        // while copying; for 6 entries the capacity of 8 gives a threshold of 6.
        final Map<String, ExternalizableValue> retval = new HashMap<String, ExternalizableValue>(
                size * 4 / 3, 0.75f);
        for (final Iterator<Entry<String, Value>> it = values.entrySet().iterator(); it.hasNext();) {
            final Entry<String, Value> entry = it.next();
            retval.put(entry.getKey(), new ExternalizableValue(entry.getValue()));
        }
        return retval;
    }

    /**
     * Bit 1 is set only for a non-null map, so an empty but non-null map still writes its empty
     * entry data after the mask.
     */
    private byte getMask() {
        byte mask = MASK_EMPTY;
        if (values != null) {
            mask |= MASK_MAP;
        }
        return mask;
    }

    public MapValue convert() {
        Map<String, Value> convertedMap = CommonUtility.emptyMap();
        if (values != null) {
            convertedMap = ExternalizableUtil.convertMap(values);
        }
        return new MapValueImpl(convertedMap);
    }

}
