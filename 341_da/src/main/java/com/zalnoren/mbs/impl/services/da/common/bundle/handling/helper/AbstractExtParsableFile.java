package com.zalnoren.mbs.impl.services.da.common.bundle.handling.helper;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.FileMetadata;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.ParsableFile;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.impl.FileMetadataImpl;
import com.zalnoren.mbs.impl.services.da.common.bundle.handling.impl.ParsableFileImpl;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import org.osgi.framework.Version;

/**
 * An abstract implementation of parsable file that is externalizable.
 *
 * @param <U> The actual type for UIDs.
 */
public abstract class AbstractExtParsableFile <U> implements Externalizable {

    ///////////////////
    // private final fields
    ///////////////////

	private static final byte MASK_EMPTY = 0x0;
	/**
	 * Same mask-byte scheme as the bundle info: bit 0x1 marks metadata, bit 0x2 marks UIDs.
	 */
	private static final byte MASK_METADATA = 0x1;

	private static final byte MASK_UIDS = 0x2;

    ///////////////////
    // private fields
    ///////////////////

	private String fileName;
	private FileMetadata metadata;
	private Set <U> uids;

    ///////////////////
    // constructors
    ///////////////////

	/**
	 * Creates a parsable file instance without parameters. It is used when the object is read through the externalization
	 * mechanism.
	 */
	public AbstractExtParsableFile () {
		// Defaults returned when the mask leaves parts out: default metadata and no UIDs.
		metadata = new FileMetadataImpl();
		uids = CommonUtility.emptySet();
	}

	/**
	 * Creates a parsable file instance with the given actual parameters.
	 *
	 * @param file Actual implementation of parsable file.
	 */
	public AbstractExtParsableFile (ParsableFile <U> file) {
		fileName = file.getPath();
		metadata = file.getMetadata();
		uids = file.getUIDs();
	}

    ///////////////////
    // public methods
    ///////////////////

	@Override
	public void writeObject (OutputStream oStream) throws Exception {
		// Layout: mask byte, file name, optional metadata, optional UIDs. readObject must keep
		// this exact order.
		byte mask = getMask();
		PDataStream.writeByte(mask, oStream);
		PDataStream.writeUTF(fileName, oStream);
		if ((mask & MASK_METADATA) == MASK_METADATA) {
			writeFileMetadata(metadata, oStream);
		}
		if ((mask & MASK_UIDS) == MASK_UIDS) {
			writeUIDs(uids, oStream);
		}
	}

	private byte getMask () {
		byte retval = MASK_EMPTY;

		// Metadata is written when it has a non-empty version or any additional entries; for
		// example version 0.0.0 with one entry sets 0x1.
		if (notEmptyMetadata(metadata)) {
			retval |= MASK_METADATA;
		}

		if (!uids.isEmpty()) {
			retval |= MASK_UIDS;
		}

		return retval;
	}

	private static boolean notEmptyMetadata (FileMetadata metadata) {
		boolean emptyVersion = metadata.getFileVersion().equals(Version.emptyVersion);
		// Compares by map equality, so any empty map counts as empty, whatever its type.
		boolean emptyOtherMetadata = metadata.getAdditionalMetadata().equals(CommonUtility.emptyMap());
		return !emptyVersion || !emptyOtherMetadata;
	}

	@Override
	public void readObject (InputStream iStream) throws Exception {
		byte mask = PDataStream.readByte(iStream);
		// Interned so that equal paths read from many records share one string instance.
		fileName = PDataStream.readUTF(iStream).intern();
		if ((mask & MASK_METADATA) == MASK_METADATA) {
			// If the bit is clear, the default metadata from the constructor remains.
			metadata = readFileMetadata(iStream);
		}
		if ((mask & MASK_UIDS) == MASK_UIDS) {
			uids = readUIDs(iStream);
		}
	}

	/**
	 * Creates new parsable file object with the received parameters.
	 *
	 * @return Newly created parsable file.
	 */
	public ParsableFile <U> convert () {
		return new ParsableFileImpl <U>(fileName, metadata, uids);
	}

    ///////////////////
    // abstract methods
    ///////////////////

	/**
	 * Writes the given UIDs into the given output stream.
	 *
	 * @param uids UIDs to be written.
	 * @param oStream Output stream to write UIDs to.
	 * @throws Exception When the UIDs cannot be written to the stream.
	 */
	protected abstract void writeUIDs (Set <U> uids, OutputStream oStream) throws Exception;

	/**
	 * Reads UIDs from the given input stream.
	 *
	 * @param iStream Input stream to read UIDs from.
	 * @return Newly read UIDs.
	 * @throws Exception When the UIDs cannot be read from the stream.
	 */
	protected abstract Set <U> readUIDs (InputStream iStream) throws Exception;

	/**
	 * Writes the given file's metadata into the given output stream.
	 *
	 * @param metadata Metadata to be written.
	 * @param oStream Output stream to write the metadata to.
	 * @throws Exception When the metadata cannot be written to the stream.
	 */
	protected abstract void writeFileMetadata (FileMetadata metadata, OutputStream oStream) throws Exception;

	/**
	 * Reads a file's metadata from the given input stream.
	 *
	 * @param iStream Input stream to read the metadata from.
	 * @return Newly read metadata.
	 * @throws Exception When the file's metadata cannot be read from the stream.
	 */
	protected abstract FileMetadata readFileMetadata (InputStream iStream) throws Exception;
}
