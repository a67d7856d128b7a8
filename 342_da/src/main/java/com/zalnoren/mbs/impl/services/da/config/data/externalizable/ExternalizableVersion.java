package com.zalnoren.mbs.impl.services.da.config.data.externalizable;

import com.zalnoren.mbs.impl.services.da.config.data.externalizable.util.ConvertableExternalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

import org.osgi.framework.Version;

/**
 * Externalizable implementation of {@link Version}. This implementation is
 * used for storage of the data of the corresponding {@link Version} instance.
 */
public class ExternalizableVersion implements ConvertableExternalizable<Version> {

    /**
     * One bit per version part; a part equal to its default (0, or null or empty qualifier) is not
     * written.
     */
    private static final byte MASK_EMPTY = 0;
    private static final byte MASK_MAJOR = 1;
    private static final byte MASK_MINOR = 2;
    private static final byte MASK_MICRO = 1 << 2;
    private static final byte MASK_QUALIFIER = 1 << 3;

    /**
     * The major version value.
     */
    private int major;

    /**
     * The minor version value.
     */
    private int minor;

    /**
     * The micro version value.
     */
    private int micro;

    /**
     * The qualifier version value.
     */
    private String qualifier;

    /**
     * Default constructor.
     */
    public ExternalizableVersion() {
        // Zero defaults must match the tests in getMask, since omitted parts are read back as
        // these values.
        this.major = 0;
        this.minor = 0;
        this.micro = 0;
    }

    /**
     * Constructor which used the provided <code>version</code> instance
     * for initialization of the internal state.
     * 
     * @param version
     *            the provided version instance.
     */
    public ExternalizableVersion(final Version version) {
        this.major = version.getMajor();
        this.minor = version.getMinor();
        this.micro = version.getMicro();
        this.qualifier = version.getQualifier();
    }

    public void writeObject(final OutputStream oStream) throws Exception {
        final byte mask = getMask();
        PDataStream.writeByte(mask, oStream);
        if ((mask & MASK_MAJOR) == MASK_MAJOR) {
            PDataStream.writeInt(this.major, oStream);
        }

        if ((mask & MASK_MINOR) == MASK_MINOR) {
            PDataStream.writeInt(this.minor, oStream);
        }

        if ((mask & MASK_MICRO) == MASK_MICRO) {
            PDataStream.writeInt(this.micro, oStream);
        }

        if ((mask & MASK_QUALIFIER) == MASK_QUALIFIER) {
            PDataStream.writeUTF(this.qualifier, oStream);
        }
    }

    /**
     * Parts are read in write order: major, minor, micro, qualifier; each only when its bit is
     * set.
     */
    public void readObject(final InputStream iStream) throws Exception {
        final byte mask = PDataStream.readByte(iStream);
        if ((mask & MASK_MAJOR) == MASK_MAJOR) {
            this.major = PDataStream.readInt(iStream);
        }
        if ((mask & MASK_MINOR) == MASK_MINOR) {
            this.minor = PDataStream.readInt(iStream);
        }
        if ((mask & MASK_MICRO) == MASK_MICRO) {
            this.micro = PDataStream.readInt(iStream);
        }
        if ((mask & MASK_QUALIFIER) == MASK_QUALIFIER) {
            // The qualifier is interned, so equal qualifiers read from the stream share one
            // instance.
            this.qualifier = PDataStream.readUTF(iStream).intern();
        }
    }

    /**
     * Checks whether the provided version object has the same values as this
     * externalizable version.
     * 
     * @param version
     *            the provided Version object.
     * @return <code>true</code> if both versions have the same values.
     *         <code>false</code> otherwise.
     */
    public boolean hasSameValues(final Version version) {
        if (version.getMajor() != this.major) {
            return false;
        }
        if (version.getMicro() != this.micro) {
            return false;
        }
        if (version.getMinor() != this.minor) {
            return false;
        }

        // a missing qualifier is stored as null and matches the empty qualifier
        if (!version.getQualifier().equals(this.qualifier == null ? "" : this.qualifier)) {
            return false;
        }

        return true;
    }

    /**
     * Converts this externalizable version to a corresponding
     * {@link Version} instance.
     * 
     * @return the corresponding version instance.
     */
    public Version convert() {
        // A null qualifier is passed through when none was stored; Version treats it as empty.
        return new Version(this.major, this.minor, this.micro, this.qualifier);
    }

    /**
     * Example: version 1.0.3 gives mask 1 | 4 = 5, writing two ints and no qualifier.
     */
    private byte getMask() {
        byte retval = MASK_EMPTY;
        if (major != 0) {
            retval |= MASK_MAJOR;
        }
        if (minor != 0) {
            retval |= MASK_MINOR;
        }

        if (micro != 0) {
            retval |= MASK_MICRO;
        }

        // An empty qualifier is treated like null and not written, so it reads back as null.
        if (qualifier != null && qualifier.length() > 0) {
            retval |= MASK_QUALIFIER;
        }
        return retval;
    }

}
