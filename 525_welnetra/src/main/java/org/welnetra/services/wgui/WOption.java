package org.welnetra.services.wgui;

/**
 * One option of a combo box, list or option group.
 */
public interface WOption extends WSelect {

}
