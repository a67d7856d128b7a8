package com.zalnoren.mbs.impl.services.da.common.bundle.handling;

/**
 * Builder used to provide metadata for the <code>BundleHandler</code> to be built.
 *
 * @param <U> The actual type for UIDs.
 * @param <T> The actual type for items.
 */
public interface MetadataBuilder <U, T> {

	///////////////////
	// public methods
	///////////////////

	/**
	 * Provides a factory creating the metadata of the <code>BundleHandler</code> to be built from manifest headers.
	 *
	 * @param metadata The metadata factory to provide to the builder.
	 * @return Next stage of this builder.
	 */
	public ParsableBuilder <U, T> metadata (ManifestMetadataFactory metadata);

	/**
	 * Provides metadata to the builder to add a metadata to the <code>BundleHandler</code> to be built.
	 *
	 * @param name The name for the header of this metadata.
	 * @param version The version for the header of this metadata.
	 * @param relativePath The path of the file in the bundle for which metadata is provided.
	 * @return Next stage of this builder.
	 */
	public ParsableBuilder <U, T> metadata (String name, String version, String relativePath);

	/**
	 * Provides metadata to the builder to add a metadata to the <code>BundleHandler</code> to be built.
	 *
	 * @param name The name for the header of this metadata.
	 * @param version The version for the header of this metadata.
	 * @param relativePath The path of the file in the bundle for which metadata is provided.
	 * @param extensions The extensions to use on the given path.
	 * @return Next stage of this builder.
	 */
	public ParsableBuilder <U, T> metadata (String name, String version, String relativePath, String... extensions);

	/**
	 * Provides metadata to the builder to add a metadata to the <code>BundleHandler</code> to be built.
	 *
	 * @param name The name for the header of this metadata.
	 * @param version The version for the header of this metadata.
	 * @param relativePath The path of the file in the bundle for which metadata is provided.
	 * @param optional Indicates whether the file designated using the given parameters is optional.
	 * @param extensions The extensions to use on the given path.
	 * @return Next stage of this builder.
	 */
	public ParsableBuilder <U, T> metadata (String name, String version, String relativePath, boolean optional, String... extensions);
}
