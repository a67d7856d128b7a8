package com.welvera.domovea.utils.jaxb;

import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;

/**
 * This interface provides a way to create wrapper for {@link XMLReader} objects so the
 * content of an xml document can be parsed in a different manner. For more details see the {@link XMLFilter} interface.
 */

public interface XMLFilterFactory {

    /**
     * Creates a {@link XMLFilter} from a provided {@link XMLReader}.
     *
     * @param xmlReader
     *            The {@link XMLReader} instance from which the {@link XMLFilter} object needs to be created
     * @return An {@link XMLFilter} instance which wraps the provided {@link XMLReader} instance
     */
    public XMLFilter createXmlFilter(XMLReader xmlReader);

}
