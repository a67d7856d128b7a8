/*
 * Converts a ListValue to and from a byte stream. The constructor wraps each element in an
 * ExternalizableValue. writeObject emits a one-byte mask, followed by the element collection only
 * when the list is non-null. readObject reverses this, using ExternalizableValueFactory to create
 * each element before it is filled. convert rebuilds a ListValueImpl from the read elements, so a
 * null list round-trips as null and an empty list as empty.
 */
package com.zalnoren.mbs.impl.services.da.config.data.externalizable;

import com.zalnoren.mbs.impl.services.da.config.data.externalizable.util.ConvertableExternalizable;
import com.zalnoren.mbs.impl.services.da.config.data.externalizable.util.ExternalizableUtil;
import com.zalnoren.mbs.impl.services.da.config.data.model.ListValueImpl;
import com.zalnoren.mbs.services.da.config.ListValue;
import com.zalnoren.mbs.services.da.config.Value;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Externalizable implementation of {@link ListValue}.
 */
public class ExternalizableListValue implements ConvertableExternalizable<ListValue> {

    /**
     * Mask bit 1 marks that the element list is present; a mask of 0 means the list was null and
     * nothing else follows it in the stream.
     */
    private static final byte MASK_EMPTY = 0;
    private static final byte MASK_LIST = 1;

    /**
     * The values which holds this list value.
     */
    private List<ExternalizableValue> values;

    /**
     * Empty constructor
     */
    public ExternalizableListValue() {
    }

    /**
     * Constructor which initialies the internal state with the data from the
     * provided {@link ListValue} <code>value</code>.
     * 
     * @param value
     *            the provided list value.
     */
    public ExternalizableListValue(final ListValue value) {
        // A null source list leaves values null, which getMask then turns into MASK_EMPTY.
        final List<Value> vals = value.getValue();
        if (vals != null) {
            this.values = fillValues(vals);
        }
    }

    public void writeObject(final OutputStream oStream) throws Exception {
        final byte mask = getMask();
        PDataStream.writeByte(mask, oStream);
        if ((mask & MASK_LIST) == MASK_LIST) {
            ExternalizableUtil.writeExternalizableCollection(values, oStream);
        }
    }

    public void readObject(final InputStream iStream) throws Exception {
        final byte mask = PDataStream.readByte(iStream);
        if ((mask & MASK_LIST) == MASK_LIST) {
            // A list is allocated only when the mask says one was written, so a stream with mask 0
            // keeps values null rather than empty.
            values = new ArrayList<ExternalizableValue>(10);
            ExternalizableUtil.readExternalizableCollection(values, ExternalizableValueFactory
                    .getInstance(), iStream);
        }
    }

    private byte getMask() {
        byte mask = MASK_EMPTY;
        if (values != null) {
            mask |= MASK_LIST;
        }
        return mask;
    }

    /**
     * Wraps each element in index order, so list positions are preserved when the collection is
     * written.
     */
    private static List<ExternalizableValue> fillValues(final List<Value> values) {
        final int size = values.size();
        final List<ExternalizableValue> retval = new ArrayList<ExternalizableValue>(size);
        for (int i = 0; i < size; ++i) {
            retval.add(new ExternalizableValue(values.get(i)));
        }
        return retval;
    }

    /* (non-Javadoc)
     * @see com.zalnoren.mbs.impl.services.da.config.data.externalizable.util.ConvertableExternalizable#convert()
     */
    public ListValue convert() {
        List<Value> convertedValues = null;
        if (values != null) {
            // Each ExternalizableValue is turned back into its Value and collected into a list
            // presized to the element count.
            convertedValues = ExternalizableUtil.convertCollection(new ArrayList<Value>(values.size()), values);
        }
        return new ListValueImpl(convertedValues);
    }

}
