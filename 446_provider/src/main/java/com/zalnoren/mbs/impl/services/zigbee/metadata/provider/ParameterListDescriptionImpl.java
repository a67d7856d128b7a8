package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

import com.zalnoren.mbs.services.zigbee.metadata.provider.ParameterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ParameterListDescription;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A command parameter is list when it describes an array of optional the same DB.
 * In this case the number of the elements, the list is composed of, may be passed as a value of
 * another parameter (Max value defined as AttributeId parameter, or a number of elements
 * in AttributeStatusRecord) or may be implicitly defined from the size of the command
 * payload.
 * 
 */
public class ParameterListDescriptionImpl extends ParameterDescriptionImpl implements ParameterListDescription {
    /**
     * Counts the number of items in the list. <code>-1</code> designates that the size of
     * the list cannot be passed as a fixed value describing another parameter. In
     * that case the size of the list is either implicitly defines of the size of the
     * command payload or there is another mechanism of informing the size of the list.
     */
    private int size = -1;
    
    /** 
     * The descriptor of the items the list is composed of.
     */
    private ParameterDescriptionImpl parameterItem;
   
    /** 
     * Constructs and instance of <code>ParameterListDescriptionImpl</code>.
     * 
     * @param command The command which content the parameter belongs to.
     */
    ParameterListDescriptionImpl(CommandDescriptionImpl command) {
        super(command);
    }

    /**
     * Constructs and instance of <code>ParameterListDescriptionImpl</code>.
     * 
     * @param command The command which content the parameter belongs to.
     * @param name The id of the parameter.
     */
    ParameterListDescriptionImpl(CommandDescriptionImpl command, String name) {
        super(command, name);
    }

    /** 
     * {@inheritDoc} 
     */
    public int getSize() {
        // Returns -1 unless setSize was called; the size is not written by writeObject here.
        return size;
    }

    /**
     * Sets the size of the list.
     *
     * @param size The count of the items, the list contains
     * 
     */
    void setSize(int size) {
        this.size = size;
    }

    /** 
     * {@inheritDoc} 
     */
    public ParameterDescription getParameterItem() {
        return parameterItem;
    }

    /**
     * Sets the descriptor of the item in the list; it cannot be a list (type 1)
     * or bytes (type 5) parameter.
     *
     * @param parameter The descriptor of the list item.
     * 
     * @exception IllegalArgumentException When the attempt for setting list or bytes as
     * item parameter is made.
     */
    void setParameterItem(ParameterDescriptionImpl parameter) {
        // Only type codes 1 and 5 are rejected; a type 0 item passes despite the message.
        if ((parameter.getParameterType() == 1) ||
            (parameter.getParameterType() == 5)
        )  {
            throw new IllegalArgumentException("Parameter-list, parameter-bytes and parameter-unknown are not permitted.");
        }
        // Nested lists are refused so one item descriptor decodes one element.
        parameterItem = parameter;
    }

    /** 
     * {@inheritDoc}
     */
    public int getParameterType() {
        return 1;
    }


    /**
     * {@inheritDoc}
     */
    public void readObject(InputStream is) throws Exception {
        super.readObject(is);
        // The item is read by type code, matching the int written before it in writeObject.
        parameterItem = ZCLUtils.readParameter(command, is);
    }

    /**
     * {@inheritDoc}
     */
    public void writeObject(OutputStream out) throws Exception {
        super.writeObject(out);
        // The type code must come first so ZCLUtils.readParameter can choose the class to rebuild.
        PDataStream.writeInt(parameterItem.getParameterType(), out);
        // parameterItem must be set before writing, otherwise this throws NullPointerException.
        parameterItem.writeObject(out);
    }
}
