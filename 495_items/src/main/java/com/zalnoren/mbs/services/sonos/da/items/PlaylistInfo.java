package com.zalnoren.mbs.services.sonos.da.items;

import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.List;

/**
 * A saved Sonos play list: its id, its name and its tracks. Two play lists are equal when all
 * three are, so a changed list of play lists can be told by comparing sets.
 */
@Version("1.0.0")
public class PlaylistInfo {

	private final String id;
	private final String name;
	private final List<TrackMetaInfo> tracks;

	@Constructor({ "id", "name", "tracks" })
	public PlaylistInfo(String id, String name, List<TrackMetaInfo> tracks) {
		this.id = id;
		this.name = name;
		// The list is stored as passed, so later changes to it show in getTracks, equals and
		// hashCode.
		this.tracks = tracks;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<TrackMetaInfo> getTracks() {
		return tracks;
	}

	@Override
	public int hashCode() {
		// Null fields count as 0. The same three fields as in equals are used, so equal play lists
		// hash alike.
		int result = 11;
		result = 17 * result + (id == null ? 0 : id.hashCode());
		result = 17 * result + (name == null ? 0 : name.hashCode());
		result = 17 * result + (tracks == null ? 0 : tracks.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PlaylistInfo)) {
			return false;
		}
		PlaylistInfo other = (PlaylistInfo) o;
		// Fields are compared null-safely. Tracks compare by List.equals, so their order counts.
		return (id == null ? other.id == null : id.equals(other.id))
			&& (name == null ? other.name == null : name.equals(other.name))
			&& (tracks == null ? other.tracks == null : tracks.equals(other.tracks));
	}
}
