package com.zalnoren.mbs.services.sonos.modulus;

/**
 * Descriptive data of a track, as read from its DIDL-Lite metadata: title, creator (artist), album
 * artist, album and the URI of the album art.
 */
public class TrackMetadata {
    private final String title;
    private final String creator;
    private final String albumArtist;
    private final String album;
    private final String albumArtURI;

    /**
     * Values are stored as given, null included, in the order title, creator, album artist, album,
     * album art URI.
     */
    public TrackMetadata(String title, String creator, String albumArtist, String album, String albumArtURI) {
        this.title = title;
        this.creator = creator;
        this.albumArtist = albumArtist;
        this.album = album;
        this.albumArtURI = albumArtURI;
    }

    public String getTitle() {
        return title;
    }

    public String getCreator() {
        return creator;
    }

    public String getAlbum() {
        return album;
    }

    public String getAlbumArtURI() {
        return albumArtURI;
    }
}
