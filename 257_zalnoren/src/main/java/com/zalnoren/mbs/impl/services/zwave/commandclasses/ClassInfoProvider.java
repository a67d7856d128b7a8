package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ClassInfoProvider
{   
    int getCommandClass();
    
    /**
     * stores part of a node descriptor in the given out stream
     */
    void store(OutputStream os) throws IOException;
    /**
     * restores part of a node descriptor from the given in stream
     */
    void restore(InputStream is) throws IOException;
    /**
     * fills the internal cache for quick data retrieval.
     */
    boolean fillCache() throws IOException;
    /**
     * Appends a summary to sb; implementations here return sb or null.
     */
    StringBuffer toString(StringBuffer sb);
    /**
     * Resets the fic counters of the implementing class.
     */
    void resetFailCounter();

}
