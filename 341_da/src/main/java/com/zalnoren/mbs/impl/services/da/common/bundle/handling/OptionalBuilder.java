package com.zalnoren.mbs.impl.services.da.common.bundle.handling;

import com.zalnoren.mbs.impl.services.da.common.bundle.handling.wrappers.Persister;

/**
 * Builder used to customize optional functionality for the <code>BundleHandler</code> to be built.
 *
 * @param <U> The actual type for UIDs.
 * @param <T> The actual type for items.
 */
public interface OptionalBuilder <U, T> extends Buildable <BundleHandler <U, T>> {

	///////////////////
	// public methods
	///////////////////

	/**
	 * Provides a persister to the builder so that the <code>BundleHandler</code> to be built can use it.
	 *
	 * @param persister The persister to provide to the builder.
	 * @return This instance of the builder.
	 */
	public OptionalBuilder <U, T> persister (Persister <U> persister);

	/**
	 * Provides the resolver to be used by the <code>BundleHandler</code> to resolve bundle conflicts.
	 *
	 * @param resolver The resolver to be used by the <code>BundleHandler</code> to be built.
	 * @return This instance of the builder.
	 */
	public OptionalBuilder <U, T> bundleResolver (BundleResolver resolver);

	/**
	 * Provides the resolver to be used by the <code>BundleHandler</code> to resolve files, specified through the
	 * metadata given to the builder.
	 *
	 * @param resolver The resolver to be used by the <code>BundleHandler</code> to be built to resolve files.
	 * @return This instance of the builder.
	 */
	public OptionalBuilder <U, T> fileResolver (FileResolver resolver);

	/**
	 * Provides the resolver to be used by the <code>BundleHandler</code> to resolve items read by it from the
	 * referenced files.
	 *
	 * @param resolver The resolver to be used by the <code>BundleHandler</code> to be built to resolve items.
	 * @return This instance of the builder.
	 */
	public OptionalBuilder <U, T> itemResolver (ItemResolver <U, T> resolver);

	/**
	 * Provides the resolver to be used by the <code>BundleHandler</code> to resolve items read by it from the
	 * referenced files, taking into account the file metadata.
	 *
	 * @param resolver The resolver to be used by the <code>BundleHandler</code> to be built to resolve items.
	 * @return This instance of the builder.
	 */
	public OptionalBuilder <U, T> itemResolver (CustomItemResolver <U, T> resolver);

	/**
	 * Provides the stream opener to be used by the <code>BundleHandler</code> to be built.
	 *
	 * @param streamOpener Stream opener.
	 * @return This instance of the builder.
	 */
	public OptionalBuilder <U, T> streamOpener (StreamOpener streamOpener);

	/**
	 * Sets the built <code>BundleHandler</code> to parse bundles also on update of previously added bundles.
	 *
	 * @return This instance of the builder.
	 */
	public OptionalBuilder <U, T> shouldParseOnUpdate ();
}
