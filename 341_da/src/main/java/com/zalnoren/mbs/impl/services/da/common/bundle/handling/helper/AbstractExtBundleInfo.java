package com.zalnoren.mbs.impl.services.da.common.bundle.handling.helper;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.BundleInfo;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.ParsableFile;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.impl.BundleInfoImpl;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import org.osgi.framework.Version;

/**
 * An abstract implementation of bundle info that is externalizable.
 *
 * @param <U> The actual type for UIDs.
 */
public abstract class AbstractExtBundleInfo <U> implements Externalizable {

    ///////////////////
    // private final fields
    ///////////////////

	private static final byte MASK_EMPTY = 0x0;
	/**
	 * Flag bits in the leading mask byte tell which optional parts follow, so readObject must test
	 * the same bits in the same order as writeObject.
	 */
	private static final byte MASK_VERSION = 0x1;

	private static final byte MASK_FILES = 0x2;

    ///////////////////
    // private fields
    ///////////////////

	private String name;
	/**
	 * Never null: both constructors set it, and readObject fills it in place.
	 */
	private ExternalizableVersion version;
	private long id;
	private Set <ParsableFile <U>> files;

    ///////////////////
    // constructors
    ///////////////////

	/**
	 * Creates a bundle info instance without parameters. It is used when the object is read through the externalization
	 * mechanism.
	 */
	protected AbstractExtBundleInfo () {
		version = new ExternalizableVersion();
		// Defaults stand for the parts a zero mask leaves out: an empty version and no files.
		files = CommonUtility.emptySet();
	}

	/**
	 * Creates a bundle info instance with the given actual parameters.
	 *
	 * @param info Actual implementation of bundle info.
	 */
	protected AbstractExtBundleInfo (BundleInfo <U> info) {
		name = info.getSymbolicName();
		version = new ExternalizableVersion(info.getVersion());
		id = info.getBundleID();
		files = info.getFiles();
	}

    ///////////////////
    // public methods
    ///////////////////

	@Override
	public void writeObject (OutputStream oStream) throws Exception {
		// Stream layout: mask byte, name, optional version, id, optional files. Any reordering
		// breaks data already written.
		byte mask = getMask();
		PDataStream.writeByte(mask, oStream);
		// The name is always written, whatever the mask.
		PDataStream.writeUTF(name, oStream);
		if ((mask & MASK_VERSION) == MASK_VERSION) {
			version.writeObject(oStream);
		}
		PDataStream.writeLong(id, oStream);
		if ((mask & MASK_FILES) == MASK_FILES) {
			writeFiles(files, oStream);
		}
	}

	@Override
	public void readObject (InputStream iStream) throws Exception {
		byte mask = PDataStream.readByte(iStream);
		// Interning lets names repeated across many read records share one string.
		name = PDataStream.readUTF(iStream).intern();
		if ((mask & MASK_VERSION) == MASK_VERSION) {
			// Reads into the object created by the no-argument constructor, so an absent version
			// stays 0.0.0.
			version.readObject(iStream);
		}
		id = PDataStream.readLong(iStream);
		if ((mask & MASK_FILES) == MASK_FILES) {
			// When the files bit is clear, the field keeps whatever it held before; on a freshly
			// constructed instance that is the empty set.
			files = readFiles(iStream);
		}
	}

	/**
	 * Creates new bundle info object with the received parameters.
	 *
	 * @return Newly created bundle info.
	 */
	public BundleInfo <U> convert () {
		return new BundleInfoImpl <U>(name, version.convert(), files, id);
	}

    ///////////////////
    // private methods
    ///////////////////

	private byte getMask () {
		byte retval = MASK_EMPTY;

		// A version equal to the empty version is left out; for example 1.0.0 sets bit 0x1, 0.0.0
		// does not.
		if (!version.hasSameValues(Version.emptyVersion)) {
			retval |= MASK_VERSION;
		}

		if (!files.isEmpty()) {
			retval |= MASK_FILES;
		}

		return retval;
	}

    ///////////////////
    // abstract methods
    ///////////////////

	/**
	 * Writes the given files into the given output stream.
	 *
	 * @param files Files to be written.
	 * @param oStream Output stream to write files to.
	 * @throws Exception When the files cannot be written to the stream.
	 */
	protected abstract void writeFiles (Set <ParsableFile <U>> files, OutputStream oStream) throws Exception;

	/**
	 * Reads files from the given input stream.
	 *
	 * @param iStream Input stream to read files from.
	 * @return Newly read files.
	 * @throws Exception When the files cannot be read from the stream.
	 */
	protected abstract Set <ParsableFile <U>> readFiles (InputStream iStream) throws Exception;
}
