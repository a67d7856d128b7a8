// Stand-in for the DDS middleware API, not served: a list of locators.
package com.lornevex.dds.infrastructure;

import java.util.ArrayList;

/** A list of Locator_t. */
public class LocatorSeq extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;
}
