/*
 * Serializes a ScalarValue's string as a mask byte followed by the string when it is non-null;
 * readObject mirrors this and convert wraps the result in a ScalarValueImpl.
 */
package com.zalnoren.mbs.impl.services.da.config.data.externalizable;

import com.zalnoren.mbs.impl.services.da.config.data.externalizable.util.ConvertableExternalizable;
import com.zalnoren.mbs.impl.services.da.config.data.model.ScalarValueImpl;
import com.zalnoren.mbs.services.da.config.ScalarValue;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

public class ExternalizableScalarValue implements ConvertableExternalizable<ScalarValue> {

    private static final byte MASK_EMPTY = 0;
    private static final byte MASK_STRING = 1;

    private String value;

    public ExternalizableScalarValue(final ScalarValue scalar) {
        this.value = scalar.getValue();
    }

    public ExternalizableScalarValue() {
    }

    public void writeObject(final OutputStream oStream) throws Exception {
        final byte mask = getMask();
        PDataStream.writeByte(mask, oStream);
        if ((mask & MASK_STRING) == MASK_STRING) {
            PDataStream.writeUTF(value, oStream);
        }
    }

    public void readObject(final InputStream iStream) throws Exception {
        final byte mask = PDataStream.readByte(iStream);
        if ((mask & MASK_STRING) == MASK_STRING) {
            // Interning lets equal strings read from many entries share one instance.
            value = PDataStream.readUTF(iStream).intern();
        }
    }

    /**
     * A null string gives mask 0, so it is written as that single byte and read back as null.
     */
    private byte getMask() {
        byte mask = MASK_EMPTY;
        if (value != null) {
            mask |= MASK_STRING;
        }
        return mask;
    }

    /**
     * A ScalarValueImpl is returned even when value is null.
     */
    public ScalarValue convert() {
        return new ScalarValueImpl(value);
    }

}
