package com.zalnoren.mbs.impl.services.da.config.data.externalizable;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.FileMetadata;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.ParsableFile;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.helper.AbstractExtParsableFile;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.impl.FileMetadataImpl;
import com.zalnoren.mbs.services.da.config.ConfigurationInfo;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Externalizable implementation of {@link ParsableFile}.
 */
public class ExternalizableParsableFile extends AbstractExtParsableFile<ConfigurationInfo> {

    /**
     * Default constructor.
     */
    public ExternalizableParsableFile() {
    }

    /**
     * Constructor which consumes a {@link ParsableFile} instance and the data of
     * this instance is used to fill the external view.
     * 
     * @param file
     *            the provided parsable file instance.
     */
    public ExternalizableParsableFile(final ParsableFile<ConfigurationInfo> file) {
        super(file);
    }

    /**
     * Writes the provided UIDs in the provided stream.
     * 
     * @param uids
     *            the UIDs to write.
     * @param oStream
     *            the stream in which the UIDs are to be written.
     * @throws Exception
     *             if an error occurs during the operation.
     */
    protected void writeUIDs(final Set<ConfigurationInfo> uids, final OutputStream oStream) throws Exception {
        // The count is written before the entries so readUIDs knows how many records to read back.
        PDataStream.writeInt(uids.size(), oStream);
        // Each entry is written in the set's iteration order; readUIDs does not rely on that order
        // because it collects into a set.
        for (ConfigurationInfo info : uids) {
            final ExternalizableConfigurationInfo extInfo = new ExternalizableConfigurationInfo(info);
            extInfo.writeObject(oStream);
        }
    }

    /**
     * Reads the UIDs from the provided stream.
     * 
     * @param iStream
     *            the stream from which the UIDs are to be read.
     * @return the read UIDs.
     * @throws Exception
     *             if an error occurs during the operation.
     */
    protected Set<ConfigurationInfo> readUIDs(final InputStream iStream) throws Exception {
        // Duplicates that convert to equal infos collapse in the set, so the result can be smaller
        // than the stored count.
        final Set<ConfigurationInfo> retval = new HashSet<ConfigurationInfo>();
        final int size = PDataStream.readInt(iStream);
        for (int i = 0; i < size; ++i) {
            final ExternalizableConfigurationInfo extInfo = new ExternalizableConfigurationInfo();
            extInfo.readObject(iStream);
            retval.add(extInfo.convert());
        }
        return retval;
    }

    /**
     * {@inheritDoc}
     * <br><br>
     * This implementation has nothing to write, because it doesn't hold metadata.
     */
    protected void writeFileMetadata(final FileMetadata fileMetadata, final OutputStream oStream) {
    }

    /**
     * {@inheritDoc}
     * <br><br>
     * This implementation has nothing to read, because it doesn't hold metadata.
     */
    protected FileMetadata readFileMetadata(final InputStream iStream) {
        // No bytes are consumed here; this must match writeFileMetadata, which writes nothing.
        return new FileMetadataImpl();
    }

}
