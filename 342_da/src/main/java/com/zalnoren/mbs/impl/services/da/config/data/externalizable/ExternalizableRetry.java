package com.zalnoren.mbs.impl.services.da.config.data.externalizable;

import com.zalnoren.mbs.impl.services.da.config.data.externalizable.util.ConvertableExternalizable;
import com.zalnoren.mbs.impl.services.da.config.data.model.ConfigurationRetryImpl;
import com.zalnoren.mbs.services.da.config.ConfigurationRetry;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The externalizable implementation of the {@link ConfigurationRetry}.
 */
public class ExternalizableRetry implements ConvertableExternalizable<ConfigurationRetry> {

    /**
     * Each bit marks a field that differs from its default; defaulted fields are not written at
     * all.
     */
    private static final byte MASK_EMPTY = 0;
    private static final byte MASK_COUNT = 1;
    private static final byte MASK_INTERVAL = 2;
    /**
     * The resume bit carries the value itself, with no body: set means resume is false.
     */
    private static final byte MASK_RESUME = 1 << 2;

    /**
     * The number of the retry attempts.
     */
    protected int count;

    /**
     * Is resumption of the activation strategy required.
     */
    protected boolean resume;

    /**
     * The interval for performing of the retry.
     */
    protected long interval;

    /**
     * Default constructor.
     */
    public ExternalizableRetry() {
        // These defaults must equal the values tested in getMask, since fields omitted on write
        // are restored from them on read.
        this.count = 2;
        this.resume = true;
        this.interval = 6000;
    }

    /**
     * Constructor which initialies the internal state with the data form the
     * provided {@link ConfigurationRetry} <code>retry</code>.
     * 
     * @param retry
     *            the provided configuration retry.
     */
    public ExternalizableRetry(final ConfigurationRetry retry) {
        this.count = retry.getCount();
        this.resume = retry.shouldResume();
        this.interval = retry.getInterval();
    }

    public void writeObject(final OutputStream oStream) throws Exception {
        final byte mask = getMask();
        PDataStream.writeByte(mask, oStream);
        if ((mask & MASK_COUNT) == MASK_COUNT) {
            PDataStream.writeInt(count, oStream);
        }

        if ((mask & MASK_INTERVAL) == MASK_INTERVAL) {
            PDataStream.writeLong(interval, oStream);
        }
    }

    /**
     * Fields are read in the same order they are written: count, then interval; resume needs no
     * body.
     */
    public void readObject(final InputStream iStream) throws Exception {
        final byte mask = PDataStream.readByte(iStream);
        if ((mask & MASK_COUNT) == MASK_COUNT) {
            count = PDataStream.readInt(iStream);
        }

        if ((mask & MASK_INTERVAL) == MASK_INTERVAL) {
            interval = PDataStream.readLong(iStream);
        }

        // Resume stays at its default true unless the bit says otherwise.
        if ((mask & MASK_RESUME) == MASK_RESUME) {
            this.resume = false;
        }
    }

    /**
     * Converts this externalizable implementation to its corresponding
     * {@link ConfigurationRetry} implementation.
     * 
     * @return the corresponding {@link ConfigurationRetry} implementation.
     */
    public ConfigurationRetry convert() {
        return new ConfigurationRetryImpl(this.count, this.interval, this.resume);
    }

    /**
     * Example: count 2, interval 6000 and resume true give mask 0 and a single byte on the stream.
     */
    private byte getMask() {
        byte retval = MASK_EMPTY;
        if (count != 2) {
            retval |= MASK_COUNT;
        }

        if (interval != 6000) {
            retval |= MASK_INTERVAL;
        }

        if (!resume) {
            retval |= MASK_RESUME;
        }
        return retval;
    }

    /**
     * Checks whether the provided <code>retry</code> has the same values
     * as this externalizable retry.
     * 
     * @param retry
     *            the provided retry to check.
     * @return <code>true</code> if both retries have the same values,
     *         <code>false</code> otherwise.
     */
    public boolean hasSameValue(final ConfigurationRetry retry) {
        if (retry.getCount() != this.count) {
            return false;
        }
        if (retry.shouldResume() != this.resume) {
            return false;
        }
        if (retry.getInterval() != this.interval) {
            return false;
        }
        return true;
    }

}
