/*
 * Holds one media entry for the REST layer: a nullable id plus integer codes for media type and
 * state, serialized as "mediatype" and "mediastate", with equality and hashing over all three
 * fields.
 */
package com.welvera.knx.system.rest.entities.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;

public final class MediaDTO implements Serializable {

    private static final long serialVersionUID = 2145806425688640995L;

    /**
     * Has no wire-name annotation, so it is written under its own name, id, and stays null until
     * set.
     */
    private Long id;

    @SerializedName("mediatype")
    @XmlElement(name="mediatype")
    private int mediaType;

    @SerializedName("mediastate")
    @XmlElement(name="mediastate")
    private int mediaState;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getMediaState() {
        return mediaState;
    }

    public void setMediaState(int mediaState) {
        this.mediaState = mediaState;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal objects hash alike.
        return Objects.hash(id, mediaType, mediaState);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The class is final, so instanceof accepts only MediaDTO itself.
        if (!(obj instanceof MediaDTO))
            return false;
        MediaDTO other = (MediaDTO) obj;
        return Objects.equals(id, other.id) && Objects.equals(mediaType, other.mediaType) && Objects.equals(mediaState, other.mediaState);
    }
}
