package com.zalnoren.mbs.impl.services.policyadmin.loader;

import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Binary form of a list of EncodedData: a count, then for each element an int type followed by ten
 * properties in fixed order, each with a presence marker.
 */
public class ExternalizableEncodedDataList implements Externalizable {

    /**
     * this value indicates that there is data for some {@link EncodedData}
     * property in the stream
     */
    private static final int AVAILABLE = 1;

    /**
     * this value indicates that there is NO data for some {@link EncodedData}
     * property in the stream
     */
    private static final int MISSING = 0;

    private List<EncodedData> data = null;

    public ExternalizableEncodedDataList() {
        data = new LinkedList<EncodedData>();
    }

    public ExternalizableEncodedDataList(List<EncodedData> data) {
        this.data = data;
    }

    public List<EncodedData> getData() {
        return data;
    }

    @Override
    public void writeObject(OutputStream oStream) throws Exception {
        // write the number of EncodedData elements in the list: one byte from 1 to 255, else a 0
        // byte followed by the whole number as an int
        if (data.size() > 0 && data.size() < 256) {
            oStream.write(data.size());
        } else {
            oStream.write(0);
            PDataStream.writeInt(data.size(), oStream);
        }
        for (int i = 0; i < data.size(); i++) {
            EncodedData current = data.get(i);
            writeElement(current, oStream);
        }
    }

    @Override
    public void readObject(InputStream iStream) throws Exception {
        // the number of EncodedData elements in the list; a 0 byte is followed by the whole number
        int size = iStream.read();
        if (size == 0) {
            size = PDataStream.readInt(iStream);
        }
        data = new ArrayList<EncodedData>(size);
        for (int i = 0; i < size; i++) {
            EncodedData dataElement = readElement(iStream);
            data.add(dataElement);
        }
    }

    /**
     * Writes the <code>element</code> in the provided stream.
     * 
     * @param element
     *            element of type <code>EncodedData</code>
     * @param oStream
     *            the {@link OutputStream} to use
     * @throws Exception
     */
    protected void writeElement(EncodedData element, OutputStream oStream) throws Exception {
        // The order of these writes must match readElement exactly, since no property names are
        // written.
        PDataStream.writeInt(element.dataType, oStream);
        writeEncodedDataProperty(element.id, oStream);
        writeEncodedDataProperty(element.type, oStream);
        writeEncodedDataProperty(element.name, oStream);
        writeEncodedDataProperty(element.descr, oStream);
        writeEncodedDataProperty(element.members, oStream);
        writeEncodedDataProperty(element.filter, oStream);
        writeEncodedDataProperty(element.perms, oStream);
        writeEncodedDataProperty(element.condtitions, oStream);
        writeEncodedDataProperty(element.signers, oStream);
        writeEncodedDataProperty(element.params, oStream);
    }

    /**
     * Reads the next element from the provided stream.
     * 
     * @param iStream
     *            the {@link InputStream} to use
     * @return {@link EncodedData} element
     * @throws Exception
     */
    protected EncodedData readElement(InputStream iStream) throws Exception {
        int dataType;
        dataType = PDataStream.readInt(iStream);
        // The encoded string is not serialized, so elements read back have a null encoded value.
        EncodedData dataElement = new EncodedData(dataType);
        dataElement.id = readEncodedDataProperty(iStream);
        dataElement.type = readEncodedDataProperty(iStream);
        dataElement.name = readEncodedDataProperty(iStream);
        dataElement.descr = readEncodedDataProperty(iStream);
        dataElement.members = readEncodedDataProperty(iStream);
        dataElement.filter = readEncodedDataProperty(iStream);
        dataElement.perms = readEncodedDataProperty(iStream);
        dataElement.condtitions = readEncodedDataProperty(iStream);
        dataElement.signers = readEncodedDataProperty(iStream);
        dataElement.params = readEncodedDataProperty(iStream);

        return dataElement;
    }

    /**
     * Writes a marker in the <code>oStream</code>, followed by
     * <code>propValue</code> only if the latter is not null value.
     * 
     * @param propValue
     *            as String
     * @param oStream
     *            the {@link OutputStream} to use
     * @throws Exception
     */
    private void writeEncodedDataProperty(String propValue, OutputStream oStream) throws Exception {
        if (null != propValue) {
            PDataStream.writeInt(AVAILABLE, oStream);
            PDataStream.writeUTF(propValue, oStream);
        } else { // this indicates that there is no data for this property in
                 // the stream
            PDataStream.writeInt(MISSING, oStream);
        }
    }

    /**
     * Reads the next data from the <code>iStream</code>. If the data for
     * <code>EncodedData</code> class property is not in the stream then
     * <code>null</code> is returned.
     * 
     * @param iStream
     *            the {@link InputStream} to use
     * @return <code>String</code> that represents the property of
     *         <code>EncodedData</code> - it can be null because it is optional
     * @throws Exception
     */
    private String readEncodedDataProperty(InputStream iStream) throws Exception {
        int typeInt = PDataStream.readInt(iStream);
        // Any marker other than AVAILABLE is read as a missing value.
        if (typeInt == AVAILABLE) {
            return PDataStream.readUTF(iStream);
        }
        return null;
    }

}
