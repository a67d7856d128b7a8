/*
 * Declares the playlist item: properties exposing Sonos favourites as a list of tracks and Sonos
 * playlists as a set of PlaylistInfo values, and operations to rename a playlist and to play a
 * playlist, one favourite or all favourites. The play operations are described as clearing the
 * queue before playing. Playlists and favourites are picked by their id strings.
 */
package com.zalnoren.mbs.services.sonos.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;
import java.util.List;
import java.util.Set;

@Item
@Name("PlaylistControl")
@Description("PlaylistInfo Control")
@Version("1.0.0")
public interface PlaylistControl extends FunctionalItem {
	
	/**
	 * The value "sonosFavourites" matches the getter getSonosFavourites, and PROPERTY_PLAYLISTS
	 * likewise matches getSonosPlaylists.
	 */
	@Property
	@Description("Sonos Favourites")
	public final static String PROPERTY_FAVOURITES = "sonosFavourites";
	
	@Property
	@Description("Sonos Playlists")
	public final static String PROPERTY_PLAYLISTS = "sonosPlaylists";
	
	/**
	 * Each value equals the name of the operation method below that it labels.
	 */
	public final static String OPERATION_RENAME_PLAYLIST = "renameSonosPlaylist";	
	public final static String OPERATION_PLAY_PLAYLIST = "playSonosPlaylist";
	public final static String OPERATION_PLAY_ALL_FAVOURITE = "playAllSonosFavourites";
	public final static String OPERATION_PLAY_FAVOURITE = "playSonosFavourite";

	
	/**
	 * A List keeps favourites in order and allows repeats, whereas playlists come back as a Set.
	 */
	public List<TrackMetaInfo> getSonosFavourites();

	public Set<PlaylistInfo> getSonosPlaylists();

	@Operation
	@Description("Cleans queue and Play Sonos PlaylistInfo")
	public void playSonosPlaylist(@Description("Playlist 'id' to be played.") String playlistID) throws IOException;

	@Operation
	@Description("Rename PlaylistInfo.") 
	public void renameSonosPlaylist(@Description("Playlist 'id' which name should be changed.") String playlistID, 
			@Description("New Name for the Playlist")String newName) throws IOException;
	
	@Operation
	@Description("Cleans queue and Plays all Sonos Favourites. ")
	public void playAllSonosFavourites() throws IOException;

	/**
	 * Clear the queue and play the specified Sonos Favourite
	 * @param favouriteID The id of the Sonos Favourite to be played
	 * @throws IOException 
	 */
	@Operation
	@Description("Cleans queue and Plays Sonos Favourite.")
	public void playSonosFavourite(@Description("Favourite 'id' to be played.") String favouriteID) throws IOException;
		
}
