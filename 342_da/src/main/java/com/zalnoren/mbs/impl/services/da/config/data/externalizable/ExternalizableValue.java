/*
 * Dispatches a generic Value to the scalar, list or map externalizable form. writeObject records
 * which kind it is in a mask byte and delegates the payload. readObject reads the mask, rebuilds
 * the matching form and converts it back. Because the list and map forms hold ExternalizableValue
 * elements, nested structures are written and read recursively through this class.
 */
package com.zalnoren.mbs.impl.services.da.config.data.externalizable;

import com.zalnoren.mbs.impl.services.da.config.data.externalizable.util.ConvertableExternalizable;
import com.zalnoren.mbs.services.da.config.ListValue;
import com.zalnoren.mbs.services.da.config.MapValue;
import com.zalnoren.mbs.services.da.config.ScalarValue;
import com.zalnoren.mbs.services.da.config.Value;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

public class ExternalizableValue implements ConvertableExternalizable<Value> {

    /**
     * Bits 1, 2 and 4 tag scalar, list and map; the reader checks them in the same order the
     * writer emits payloads, so the two sequences must stay aligned.
     */
    private static final byte MASK_EMPTY = 0;
    private static final byte MASK_SCALAR = 1;
    private static final byte MASK_LIST = 2;
    private static final byte MASK_MAP = 4;

    private Value value;

    public ExternalizableValue() {
    }

    public ExternalizableValue(final Value value) {
        this.value = value;
    }

    public void writeObject(final OutputStream oStream) throws Exception {
        final byte mask = getMask();
        PDataStream.writeByte(mask, oStream);

        if ((mask & MASK_SCALAR) == MASK_SCALAR) {
            new ExternalizableScalarValue((ScalarValue) value).writeObject(oStream);
        }

        if ((mask & MASK_LIST) == MASK_LIST) {
            new ExternalizableListValue((ListValue) value).writeObject(oStream);
        }

        if ((mask & MASK_MAP) == MASK_MAP) {
            new ExternalizableMapValue((MapValue) value).writeObject(oStream);
        }

    }

    public void readObject(final InputStream iStream) throws Exception {
        final byte mask = PDataStream.readByte(iStream);
        if ((mask & MASK_SCALAR) == MASK_SCALAR) {
            final ExternalizableScalarValue extValue = new ExternalizableScalarValue();
            extValue.readObject(iStream);
            value = extValue.convert();
        }
        if ((mask & MASK_LIST) == MASK_LIST) {
            final ExternalizableListValue extValue = new ExternalizableListValue();
            extValue.readObject(iStream);
            value = extValue.convert();
        }
        if ((mask & MASK_MAP) == MASK_MAP) {
            final ExternalizableMapValue extValue = new ExternalizableMapValue();
            extValue.readObject(iStream);
            value = extValue.convert();
        }
    }

    /**
     * A null value, or one implementing none of the three interfaces, yields mask 0 and is written
     * as that single byte; reading it back leaves value null.
     */
    private byte getMask() {
        byte mask = MASK_EMPTY;
        if (value instanceof ScalarValue) {
            mask |= MASK_SCALAR;
        }
        if (value instanceof ListValue) {
            mask |= MASK_LIST;
        }
        if (value instanceof MapValue) {
            mask |= MASK_MAP;
        }
        return mask;
    }

    /**
     * Returns the held Value directly; after readObject it is already the converted form.
     */
    public Value convert() {
        return value;
    }

}
