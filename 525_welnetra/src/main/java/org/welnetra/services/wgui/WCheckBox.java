package org.welnetra.services.wgui;

/**
 * A check box.
 */
public interface WCheckBox extends WSelect {

}
