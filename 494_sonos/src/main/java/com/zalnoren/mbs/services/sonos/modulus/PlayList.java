package com.zalnoren.mbs.services.sonos.modulus;

import com.zalnoren.mbs.services.sonos.PlayListsControl;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Class that represents the title and identification of a playlist.
 * It contains TrackInfo s
 */
public class PlayList {
	private final String name;
	private final PlayListsControl.TypePlayList type;
	private final String id;
	/**
	 * The list is stored and returned as given, so changes made by the caller show through.
	 */
	private final List<TrackInfo> tracks;

    public PlayList(String name, PlayListsControl.TypePlayList type, String id, List<TrackInfo> tracks) {
        this.name = name;
        this.type = type;
        this.id = id;
        this.tracks = tracks;
    }

    public String getName() {
        return name;
    }

    public PlayListsControl.TypePlayList getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public List<TrackInfo> getTracks() {
        return tracks;
    }

	@Override
	public String toString() {
		// The tracks list must be non-null here, otherwise toString throws.
		return "Name: " + name + " TypePlayList: " + type.toString() + " id: " + id + " Tracks: " + Arrays.toString( tracks.toArray() );
	}

	@Override
	public boolean equals( Object obj ) {
		// Equality depends on type and id only; name and tracks are ignored, so two lists with the
		// same id but different content are equal. hashCode is based on the same fields.
		if( !(obj instanceof PlayList) ) {
			return false;
		}
		PlayList other = (PlayList)obj;

		// A null id or type in this object does not break the check, but a null id or type in the
		// other object throws a NullPointerException.
		if( other.getType().equals( type ) && other.getId().equals( id ) ) {
			return true;
		}
		return false;

	}

	@Override
	public int hashCode() {
		return Objects.hash( type, id );
	}
}
