/*
 * Holds the metadata of one track as seven strings, used by the play and playlist items for queue
 * entries, the current track and favourites. The constructor replaces a null in any field except
 * duration with the text "UNKNOWN". Those six fields are therefore never null, so equals and
 * hashCode call them directly and check only duration for null.
 */
package com.zalnoren.mbs.services.sonos.da.items;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Version;

@Version("1.0.0")
public class TrackMetaInfo {

	private final String id;
	private final String title;
	private final String album;
	private final String artist;
	private final String duration;
	private final String uri;
	private final String albumArtUri;

	/**
	 * Placeholder for missing values; a track built with a null title equals one built with the
	 * title "UNKNOWN" when all other fields match.
	 */
	private static final String UNKNOWN = "UNKNOWN";

	/**
	 * The names listed match the constructor parameters in order.
	 */
	@Constructor({ "id", "title", "album", "artist", "duration", "uri",
			"albumArtUri" })
	public TrackMetaInfo(String id, String title, String album, String artist,
			String duration, String uri, String albumArtUri) {
		this.id = id != null ? id : UNKNOWN;
		this.title = title != null ? title : UNKNOWN;
		this.album = album != null ? album : UNKNOWN;
		this.artist = artist != null ? artist : UNKNOWN;

		this.uri = uri != null ? uri : UNKNOWN;
		this.albumArtUri = albumArtUri != null ? albumArtUri : UNKNOWN;
		// Duration gets no placeholder and may stay null.
		this.duration = duration;
	}
	
	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getAlbum() {
		return album;
	}

	public String getArtist() {
		return artist;
	}

	public String getDuration() {
		return duration;
	}

	public String getUri() {
		return uri;
	}

	public String getAlbumArtUri() {
		return albumArtUri;
	}
	
	
	/**
	 * Starts at 11 and folds in each field by multiplying by 17, in the same field order as
	 * equals, so equal tracks give equal hashes.
	 */
	@Override
	public int hashCode() {
		int result = 11;
		result = 17 * result + id.hashCode();
		result = 17 * result + title.hashCode();
		result = 17 * result + album.hashCode();
		result = 17 * result + artist.hashCode();
		// Duration is the one field that can be null.
		result = 17 * result + (duration != null ? duration.hashCode() : 0);
		result = 17 * result + uri.hashCode();
		result = 17 * result + albumArtUri.hashCode();
		return result;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Uses instanceof, so an instance of a subclass can equal a TrackMetaInfo.
		if (o == null || !(o instanceof TrackMetaInfo)) {
			return false;
		}
		TrackMetaInfo other = (TrackMetaInfo)o;
		// Duration is compared null-safely: two null durations match, while a null and a non-null
		// one do not.
		return id.equals(other.id) 
			&& title.equals(other.title)
			&& album.equals(other.album)
			&& artist.equals(other.artist)
			&& (duration != null ? duration.equals(other.duration) : other.duration == null)
			&& uri.equals(other.uri)
			&& albumArtUri.equals(other.albumArtUri);
	}
	
    /**
     * A null duration prints as "null", since StringBuilder appends a null string that way.
     */
    public String toString() {
    	StringBuilder strBuilder = new StringBuilder("[TrackMetaInfo] ");
    	strBuilder.append("id").append(" =").append(id);
    	strBuilder.append(", ").append("title").append(" =").append(title);
    	strBuilder.append(", ").append("album").append("= ").append(album);
    	strBuilder.append(", ").append("artist").append("= ").append(artist);
    	strBuilder.append(", ").append("duration").append("= ").append(duration);
    	strBuilder.append(", ").append("uri").append("= ").append(uri);    	
    	strBuilder.append(", ").append("albumArtUri").append("= ").append(albumArtUri);    	
        return strBuilder.toString();
    }
}
