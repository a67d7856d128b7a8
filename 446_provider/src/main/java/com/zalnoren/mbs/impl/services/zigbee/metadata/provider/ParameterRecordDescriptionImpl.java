package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

import com.zalnoren.mbs.services.zigbee.metadata.provider.ParameterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ParameterRecordDescription;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A command parameter is record, when it contains an array of optional different DBs of values
 * in strict order. E.g. AttributeStatusRecord or AttributeInformation
 *
 */
public class ParameterRecordDescriptionImpl extends ParameterDescriptionImpl implements ParameterRecordDescription {
    /** 
     * An array of the parameters, one command must have in order to parse the concrete
     * object instance.
     */
    private ParameterDescriptionImpl[] parameterItems;


    /** 
     * Constructs and instance of <code>ParameterRecordDescriptionImpl</code>.
     * 
     * @param command The command which content the parameter belongs to.
     */
    ParameterRecordDescriptionImpl(CommandDescriptionImpl command) {
        super(command);
    }

    /**
     * Constructs and instance of <code>ParameterRecordDescriptionImpl</code>.
     * 
     * @param command The command which content the parameter belongs to.
     * @param name The name of the parameter.
     */
    ParameterRecordDescriptionImpl(CommandDescriptionImpl command, String name) {
        super(command, name);
    }

    /** 
     * {@inheritDoc} 
     */
    public ParameterDescription[] getParameterItems() {
        return parameterItems;
    }

    /**
     * Sets the items of this record.
     *
     * @param parameters The parameter descriptors constituting this record
     * 
     */
    public void setParameterItems(ParameterDescriptionImpl[] parameters) {
        // The array is kept as given, not copied; the order of items is the order they are decoded
        // in.
        parameterItems = parameters;
    }

    /** 
     * {@inheritDoc}
     */
    public int getParameterType() {
        return 2;
    }


    /**
     * {@inheritDoc}
     */
    public void readObject(InputStream is) throws Exception {
        super.readObject(is);
        // A zero count gives an empty array, not null.
        int size = PDataStream.readInt(is);
        parameterItems = new ParameterDescriptionImpl[size];
        for (int i = 0; i < size; i++) {
            parameterItems[i] = ZCLUtils.readParameter(command, is);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void writeObject(OutputStream out) throws Exception {
        super.writeObject(out);
        // parameterItems must be non-null; a record never given items cannot be written.
        PDataStream.writeInt(parameterItems.length, out);
        for (int i = 0; i < parameterItems.length; i++) {
            // Each item carries its own type code so records can mix entry, list and nested record
            // items.
            PDataStream.writeInt(parameterItems[i].getParameterType(), out);
            parameterItems[i].writeObject(out);
        }
    }
}
