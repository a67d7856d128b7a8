package com.zalnoren.mbs.services.sonos;

import com.zalnoren.mbs.services.sonos.modulus.PlayMode;
import com.zalnoren.mbs.services.sonos.modulus.PlayState;
import com.zalnoren.mbs.services.sonos.modulus.SonosControllerException;
import com.zalnoren.mbs.services.sonos.modulus.TrackInfo;

/**
 * Common Interface for Play Control, Plaing song, changing state , adding
 * remove song to playlist, queue adjuste... etc
 */
public interface PlayControl {
	/**
	 * start to play the queue
	 * 
	 * @throws SonosControllerException
	 *             if any problem happens with the playing devices
	 */
	void play() throws SonosControllerException;

	/**
	 * 
	 * @param URI
	 *            the uri that this is the locaiton of which storage that will
	 *            to play on
	 * @param metadata
	 *            Metadata information that are added to the content to be
	 *            played.Can be null.
	 */
	void playUri(String URI , String metadata ) throws SonosControllerException;

	/**
	 * Play the song based on the position in the queue.Start with 0 for first
	 * element for the queue.First the manual choosing of the next song storage /
	 * or/and playlist that will be played and then will be set in the queue and
	 * after that it will be activated for play
	 * 
	 * @param position
	 *            where the queue should be start
	 * @throws SonosControllerException
	 *             if any problem happens over the communication
	 */
	void playFromQueue(int position) throws SonosControllerException;

	/**
	 * pauses the current play . The position do not change if you play to get
	 * back to play mode
	 * 
	 * @throws SonosControllerException
	 *             if any problem happens over the communication
	 */
	void pause() throws SonosControllerException;

	/**
	 * get the current status of the player
	 * 
	 * @return PlayState a status of the player is if it started or puased or
	 *         stoped etc
	 * @throws SonosControllerException
	 *             if any problem happens over the communication
	 */
	PlayState getPlayState() throws SonosControllerException;

	/**
	 * stops the current play . Determines the songs to stop and start from
	 * begining
	 * 
	 * @throws SonosControllerException
	 */
	void stop() throws SonosControllerException;

	/**
	 * Set the play/queue to a specific position so it allow repid move/seakking
	 * to the proper position. For example move foward 5 sec
	 * 
	 * @param formatedTime
	 *            this is the position where the queue/song should be moved
	 * @throws SonosControllerException
	 */
	void seek(String formatedTime) throws SonosControllerException;

	/**
	 * Move to next song/part in the queue if any exist
	 * 
	 * @throws SonosControllerException
	 *             if any problem happens over the communication
	 */
	void next() throws SonosControllerException;

	/**
	 * Move to privies song/part in the queue if any exist
	 * 
	 * @throws SonosControllerException
	 *             if any problem happens over the communication
	 */
	void previous() throws SonosControllerException;

	/**
	 * add this to be palyed immediatly after the this song that is curently
	 * playing.
	 * 
	 * @param uri
	 *            where the storage is located
	 * @param metadata
	 *            the metadata that are accociated with this uri
	 * @throws SonosControllerException
	 *             if any problem happens over the communication
	 */
	void addToQueueAsNext(String uri, String metadata) throws SonosControllerException;

	/**
	 * Adds music to the Play Queue at the end of the queue
	 * 
	 * @param uri
	 *            where the storage is located
	 * @param metadata
	 *            the metadata that are accociated with this uri
	 * @throws SonosControllerException
	 *             if any problem happens over the communication
	 */
	void addToQueueToEnd(String uri, String metadata) throws SonosControllerException;
	
	/**
	 * Adds music to the Play Queue after the current track
	 * 
	 * @param startingIndex
	 *            the index where the items should be added
	 * @param uri
	 *            the uri of the item to be enqueued
	 * @param metadata
	 *            the metadata for the item to be enqueued
	 * @param nextUri
	 *            the uri of the next item to be enqueued
	 * @param nextMetadata
	 *            the metadata for the next item to be enqueued
	 * @throws SonosControllerException
	 *             if any problem happens over the communication
	 */
	void addManyToQueueAsNext(long startingIndex, String uri, String metadata,
			String nextUri, String nextMetadata) throws SonosControllerException;
	
	/**
	 * Adds music to the Play Queue to the end of the queue
	 * 
	 * @throws SonosControllerException
	 *             if any problem happens over the communication
	 */
	void addManyToQueueToEnd() throws SonosControllerException;
	
	/**
	 * Remove Track from Queue on particular index using indexes in the queue
	 * 
	 * @param index
	 *            the index of the queue that will be removed
	 * @throws SonosControllerException
	 *             if any problem happens over the communication
	 */
	void removeFromQueue(int index) throws SonosControllerException;
	
	/**
	 * Get The track info of the current plyed/paused song. 
	 * @return TrackInfo the information for the current track
	 * @throws SonosControllerException
	 *             if any problem happens over the communication
	 */
	TrackInfo getCurrentTrackInfo() throws SonosControllerException;
	
	/**
	 * Get the current play mode for the queue
	 * @return PlayMode the current play mode 
	 */
	PlayMode getPlayMode() throws SonosControllerException;
	
	/**
	 * set play mode for the play active at the moment
	 * @param mode the new play mode
	 */
	void setPlayMode(PlayMode mode) throws SonosControllerException;
	
	/**
	 *  Clear current queue
	 */
	void clearQueue() throws SonosControllerException;
	
	/**
	 *  Switch to line in for the current roup
	 */
	void switchToLineIn() throws SonosControllerException;
	
	/**
	 *  Switch to TV for the current roup
	 */
	void switchToTV() throws SonosControllerException;
}
