/*
 * Carries one download-queue item between the service and REST clients, with value equality over
 * all three fields.
 */
package com.welvera.txa100.download.mode.rest.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;

/**
 * One item of the download queue as the REST API shows it: the product id, the creation date as
 * text and the state as its int value.
 */
public final class DownloadItemDTO implements Serializable
{

    private static final long serialVersionUID = 1L;

    private String id;

    /**
     * Gson and JAXB both use "creationdate" for this field, so the two wire formats share the
     * name.
     */
    @SerializedName("creationdate")
    @XmlElement(name = "creationdate")
    private String creationDate;

    private int state;

    public String getId()
    {
        return id;
    }

    public void setId(final String id)
    {
        this.id = id;
    }

    public String getCreationDate()
    {
        return creationDate;
    }

    public void setCreationDate(final String creationDate)
    {
        this.creationDate = creationDate;
    }

    public int getState()
    {
        return state;
    }

    public void setState(final int state)
    {
        this.state = state;
    }

    /**
     * Hashes the same three fields that equals compares, so equal items hash equally; id and
     * creationDate may be null.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(id, creationDate, state);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj) {
            return true;
        }
        // instanceof also rejects null, and because the class is final no subclass can make equals
        // asymmetric.
        if (!(obj instanceof DownloadItemDTO)) {
            return false;
        }
        final DownloadItemDTO other = (DownloadItemDTO) obj;
        return Objects.equals(id, other.id) && Objects.equals(creationDate, other.creationDate) && state == other.state;
    }
}
