package org.welnetra.services.wgui;

/**
 * A radio button.
 */
public interface WRadio extends WSelect {

}
