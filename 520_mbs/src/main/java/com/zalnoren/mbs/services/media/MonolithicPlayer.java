package com.zalnoren.mbs.services.media;

import java.io.InputStream;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.protocol.DataSource;

/**
 * A player that handles its media by itself, from the source it is given, without separate
 * parsers and codecs.
 */
public interface MonolithicPlayer extends Player {

	/** Sets the source of the media. */
	void setSource(DataSource source) throws MediaException;

	/** Sets the source of the media: a stream of the given content type. */
	void setSource(InputStream stream, String type) throws MediaException;
}
