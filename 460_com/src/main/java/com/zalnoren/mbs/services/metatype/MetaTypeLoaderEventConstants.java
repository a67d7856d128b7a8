/*
 * Names the topics announced while metadata is loaded: processing started, one bundle finished
 * with or without error, and all processing finished with or without changes.
 */
package com.zalnoren.mbs.services.metatype;

/**
 * MetaTypeLoaderEventConstants interface defines the events that can occur
 * during the metadata loading.
 * 
 * 
 *
 */

public interface MetaTypeLoaderEventConstants {

	public final static String LOADER_PROCESSING_STARTED = "com/zalnoren/mbs/services/metatype/LOADER_PROCESSING_STARTED";

	public final static String LOADER_PROCESSING_BUNDLE_FINISHED = "com/zalnoren/mbs/services/metatype/LOADER_PROCESSING_BUNDLE_FINISHED";

	public final static String LOADER_PROCESSING_BUNDLE_FINISHED_ERROR = "com/zalnoren/mbs/services/metatype/LOADER_PROCESSING_BUNDLE_FINISHED_ERROR";

	public final static String LOADER_PROCESSING_FINISHED = "com/zalnoren/mbs/services/metatype/LOADER_PROCESSING_FINISHED";

	public final static String LOADER_PROCESSING_FINISHED_NO_CHANGES = "com/zalnoren/mbs/services/metatype/LOADER_PROCESSING_FINISHED_NO_CHANGES";

	/**
	 * Key under which the id of the processed bundle is given.
	 */
	public final static String PROCESSED_BUNDLE_ID = "bundle_id";
}
