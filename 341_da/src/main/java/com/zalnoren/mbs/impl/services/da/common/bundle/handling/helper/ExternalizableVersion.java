package com.zalnoren.mbs.impl.services.da.common.bundle.handling.helper;

import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;

import org.osgi.framework.Version;

/**
 * An externalizable representation of a <code>Version</code>.
 */
public class ExternalizableVersion implements Externalizable {

    ///////////////////
    // private final fields
    ///////////////////

	private static final byte MASK_EMPTY = 0x0;
	/**
	 * One bit per part; only parts that are non-zero or non-empty are written. For example 2.0.5
	 * gives mask 0x5 followed by two ints.
	 */
	private static final byte MASK_MAJOR = 0x1;
	private static final byte MASK_MINOR = 0x2;
	private static final byte MASK_MICRO = 0x4;
	private static final byte MASK_QUALIFIER = 0x8;

    ///////////////////
    // private fields
    ///////////////////

	private int major;
	private int minor;
	private int micro;
	private String qualifier;

    ///////////////////
    // constructors
    ///////////////////

	/**
	 * Creates a version instance without parameters. It is used when the object is read through the externalization
	 * mechanism.
	 */
	public ExternalizableVersion () {
		// The defaults are what readObject leaves for parts whose bits are clear.
		this.major = 0;
		this.minor = 0;
		this.micro = 0;
		// qualifier is null.
	}

	/**
	 * Creates a version instance with the given actual parameters.
	 *
	 * @param version Actual implementation of version.
	 */
	public ExternalizableVersion (Version version) {
		major = version.getMajor();
		minor = version.getMinor();
		micro = version.getMicro();
		// The qualifier is copied as given, so it may be an empty string, which is not null.
		qualifier = version.getQualifier();
	}

    ///////////////////
    // public methods
    ///////////////////

	@Override
	public void writeObject (OutputStream oStream) throws Exception {
		byte mask = getMask();
		PDataStream.writeByte(mask, oStream);
		if ((mask & MASK_MAJOR) == MASK_MAJOR) {
			PDataStream.writeInt(major, oStream);
		}
		if ((mask & MASK_MINOR) == MASK_MINOR) {
			PDataStream.writeInt(minor, oStream);
		}
		if ((mask & MASK_MICRO) == MASK_MICRO) {
			PDataStream.writeInt(micro, oStream);
		}
		if ((mask & MASK_QUALIFIER) == MASK_QUALIFIER) {
			PDataStream.writeUTF(qualifier, oStream);
		}
	}

	@Override
	public void readObject (InputStream iStream) throws Exception {
		byte mask = PDataStream.readByte(iStream);
		if ((mask & MASK_MAJOR) == MASK_MAJOR) {
			major = PDataStream.readInt(iStream);
		}
		if ((mask & MASK_MINOR) == MASK_MINOR) {
			minor = PDataStream.readInt(iStream);
		}
		if ((mask & MASK_MICRO) == MASK_MICRO) {
			micro = PDataStream.readInt(iStream);
		}
		if ((mask & MASK_QUALIFIER) == MASK_QUALIFIER) {
			// Without the bit, the qualifier stays null, which hasSameValues treats the same as an
			// empty qualifier.
			qualifier = PDataStream.readUTF(iStream).intern();
		}
	}

	/**
	 * Compares if actual and given versions have the same values.
	 *
	 * @param version Version to be compared.
	 * @return True if the given and actual versions have the same values, else false.
	 */
	public boolean hasSameValues (Version version) {
		if (version.getMajor() != major) {
			return false;
		} else if (version.getMicro() != micro) {
			return false;
		} else if (version.getMinor() != minor) {
			return false;
		}

		// A null qualifier matches only a version whose qualifier is empty.
		if (qualifier == null) {
			if (version.getQualifier().length() > 0) {
				return false;
			}
		} else if (!version.getQualifier().equals(qualifier)) {
			return false;
		}

		return true;
	}

	/**
	 * Creates new version object with the received parameters.
	 *
	 * @return Newly created version.
	 */
	public Version convert () {
		return new Version(major, minor, micro, qualifier);
	}

    ///////////////////
    // private methods
    ///////////////////

	private byte getMask () {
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
		// An empty qualifier is not written, so after a round trip it reads back as null.
		if (qualifier != null && qualifier.length() > 0) {
			retval |= MASK_QUALIFIER;
		}

		return retval;
	}
}
