package com.zalnoren.mbs.services.media;

import com.zalnoren.util.ref.Log;

/**
 * A media plug-in that logs through the log its provider hands it.
 */
public interface LogPlugin {

	/** Sets the log of this plug-in. */
	void setLog(Log log);
}
