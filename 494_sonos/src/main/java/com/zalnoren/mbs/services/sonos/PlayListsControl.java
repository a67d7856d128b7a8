package com.zalnoren.mbs.services.sonos;

import com.zalnoren.mbs.services.sonos.modulus.PlayList;
import com.zalnoren.mbs.services.sonos.modulus.SonosControllerException;
import com.zalnoren.mbs.services.sonos.modulus.TrackInfo;

import java.util.Set;

/**
 * Defines the public common control for any written song player Favorites,
 * Playlists, Radio, Queue..etc
 */
public interface PlayListsControl {

	/**
	 * type of the for (all current presented) allowed playlist structure
	 */
	public static enum TypePlayList {
		/**
		 * favorite playlist 
		 */
		FAVORITE("FV:"),
		/**
		 * saved playlists
		 */
		SAVED("SQ:"),
		/**
		 *  favorite radio stations
		 */
		RADIO("R:"),
		/**
		 * Tracks in a queue
		 */
		QUEUE("Q:");

		/**
		 * Prefix that marks ids of this playlist type, for example "SQ:" for saved playlists;
		 * toString returns it unchanged.
		 */
		private String string;

		/**
		 * Each constant holds one fixed prefix; RADIO and QUEUE use one letter, the others two.
		 */
		private TypePlayList( String string ) {
		    this.string = string;
		}

		/**
		 * toString gives the prefix rather than the constant name, so string concatenation with a
		 * type yields "FV:", "SQ:", "R:" or "Q:" and not FAVORITE and so on.
		 */
		@Override
		public String toString() {
		    return string;
		}
	}

	PlayList getCurrentPlayList() throws SonosControllerException;

	PlayList getSavedPlayLists(String id) throws SonosControllerException;

	/**
	 * Get all the playlist for this type.
	 * 
	 * @param type
	 *            the type of the playlist allowed
	 * @return Set<PlayList> a Set of objects that holds the information about
	 *         the for the users songs
	 * @throws SonosControllerException
	 *             if any problem happens over the communication
	 */
	Set<PlayList> getPlayLists(TypePlayList type) throws SonosControllerException;

	/**
	 * Rename playlist with already prepared name .
	 * 
	 * @param type
	 *            of the playlists
	 * @param id
	 *            the id for the currently queried playlist
	 * @param newPlayListName
	 *            the new name of this playlist
	 * @throws SonosControllerException
	 *             if any problem happens over the communication
	 */
	void renamePlayList(TypePlayList type, String id, String newPlayListName) throws SonosControllerException;

	/**
	 * Creates new empty Playlist
	 * 
	 * @param type
	 *            of the playlist
	 * @param newPlayListName
	 *            the name of the newPlayList
	 * @throws SonosControllerException
	 *             if any problem happens over the communication
	 */
	void createPlayList(TypePlayList type, String newPlayListName ) throws SonosControllerException;

	/**
	 * Detele the playlist of this type.
	 * 
	 * @param type
	 *            the type of the playList
	 * @throws SonosControllerException
	 */
	void detelePlayList(TypePlayList type ) throws SonosControllerException;

	/**
	 * 
	 * Add songs to an existing Playlist to the end
	 * 
	 * @param type
	 *            of the playlist
	 * @param id
	 *            the playlist identifier
	 * @param track
	 *            the track to add
	 * @throws SonosControllerException
	 *             if any problem happens over the communication.
	 */
	void addSongToPlayList(TypePlayList type, String id, TrackInfo track ) throws SonosControllerException;

	/**
	 * Removes songs from an existing Playlist
	 * 
	 * @param type
	 *            of the song.
	 * @param id
	 *            the object ID of the playlist
	 * @param song
	 *            the song to remove
	 * @throws SonosControllerException
	 *             if any problem happens over the communication.
	 */
	void removeSongFromPlayList(TypePlayList type, String id, String song ) throws SonosControllerException;

	/**
	 * 
	 * Shuffles songs in an existing Playlist, non repeatable
	 * 
	 * @param type
	 *            of the playlist
	 * @param objectID
	 *            the object ID
	 * @throws SonosControllerException
	 *             if any problem happens over the communication
	 */
	void shufflePlayList(TypePlayList type, String objectID ) throws SonosControllerException;

	/**
	 * Plays the playlist
	 * 
	 * @param type
	 * @param objectId
	 * @throws SonosControllerException
	 *             if any problem happens over the communication.
	 */
	void playPlayList(TypePlayList type, String objectId ) throws SonosControllerException;

	/**
	 * Plays the favorite presented by the given id
	 * 
	 * @param favoriteId
	 *            the object ID of the favorite to play
	 * @throws SonosControllerException
	 *             if any problem happens over the communication
	 */
	void playFavorite(String favoriteId) throws SonosControllerException;
}
