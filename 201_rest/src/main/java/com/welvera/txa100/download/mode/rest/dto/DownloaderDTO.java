/*
 * Carries a snapshot of the downloader's status to REST clients. It holds the processing mode and
 * state as integer codes, the last flush date as text, counts of flushed, pending and failed
 * items, and whether request processing has started. The annotations give the renamed fields the
 * same lowercase names in Gson and JAXB output, while mode and state keep their field names. The
 * no-argument constructor and the setters serve binding, and the full constructor builds a whole
 * snapshot in one call.
 */
package com.welvera.txa100.download.mode.rest.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;

/**
 * Every field is a primitive or a String, so the whole snapshot can go through Java serialization.
 */
public final class DownloaderDTO implements Serializable
{

    /**
     * Integer code of the download mode; the REST service fills in 0 when the manager reports no
     * mode.
     */
    private int mode;
    /**
     * Integer code of the downloader state; the REST service also fills in 0 when the manager
     * reports no state.
     */
    private int state;

    @SerializedName("lastflushdate")
    @XmlElement(name = "lastflushdate")
    private String lastFlushDate;

    @SerializedName("nbitemsflushed")
    @XmlElement(name = "nbitemsflushed")
    private int nbItemsFlushed;

    @SerializedName("nbitemspending")
    @XmlElement(name = "nbitemspending")
    private int nbItemsPending;

    @SerializedName("nbitemserror")
    @XmlElement(name = "nbitemserror")
    private int nbItemsError;

    @SerializedName("isstarted")
    @XmlElement(name = "isstarted")
    private boolean isStarted;

    /**
     * Constructor mandatory for JAXB binding
     */
    public DownloaderDTO()
    {
        // NOP
    }

    /**
     * Parameters follow field order, with the three counts as flushed, pending, error, so callers
     * must pass them in exactly that sequence.
     */
    public DownloaderDTO(int mode, int state, String lastFlushDate, int nbItemsFlushed, int nbItemsPending,
            int nbItemsError, boolean isStarted)
    {
        this.mode = mode;
        this.state = state;
        this.lastFlushDate = lastFlushDate;
        this.nbItemsFlushed = nbItemsFlushed;
        this.nbItemsPending = nbItemsPending;
        this.nbItemsError = nbItemsError;
        this.isStarted = isStarted;
    }

    public int getMode()
    {
        return mode;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public int getState()
    {
        return state;
    }

    public void setState(int state)
    {
        this.state = state;
    }

    public String getLastFlushDate()
    {
        return lastFlushDate;
    }

    public void setLastFlushDate(String lastFlushDate)
    {
        this.lastFlushDate = lastFlushDate;
    }

    public int getNbItemsFlushed()
    {
        return nbItemsFlushed;
    }

    public void setNbItemsFlushed(int nbItemsFlushed)
    {
        this.nbItemsFlushed = nbItemsFlushed;
    }

    public int getNbItemsPending()
    {
        return nbItemsPending;
    }

    public void setNbItemsPending(int nbItemsPending)
    {
        this.nbItemsPending = nbItemsPending;
    }

    public int getNbItemsError()
    {
        return nbItemsError;
    }

    public void setNbItemsError(int nbItemsError)
    {
        this.nbItemsError = nbItemsError;
    }

    @Override
    public int hashCode()
    {
        // Hashes six fields and leaves out isStarted, like equals, so objects that are equal also
        // hash alike.
        return Objects.hash(mode, state, lastFlushDate, nbItemsFlushed, nbItemsPending, nbItemsError);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (!(obj instanceof DownloaderDTO))
        {
            return false;
        }
        final DownloaderDTO other = (DownloaderDTO) obj;
        // Each int is boxed for Objects.equals, and the &= chain evaluates every comparison.
        // isStarted is never compared, so two snapshots that differ only in that flag are equal.
        boolean result = Objects.equals(mode, other.mode);
        result &= Objects.equals(state, other.state);
        result &= Objects.equals(lastFlushDate, other.lastFlushDate);
        result &= Objects.equals(nbItemsFlushed, other.nbItemsFlushed);
        result &= Objects.equals(nbItemsPending, other.nbItemsPending);
        result &= Objects.equals(nbItemsError, other.nbItemsError);

        return result;
    }

    /**
     * The getter is named isStarted and the setter setStarted, the usual bean naming for a boolean
     * property.
     */
    public boolean isStarted()
    {
        return isStarted;
    }

    public void setStarted(boolean isStarted)
    {
        this.isStarted = isStarted;
    }

}
