package org.welnetra.services.wgui;

/**
 * A web GUI input field: it has a name and a value.
 */
public interface WInput extends WResource {

}
