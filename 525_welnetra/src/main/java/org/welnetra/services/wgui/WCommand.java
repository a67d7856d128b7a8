package org.welnetra.services.wgui;

/**
 * A label that performs an action when pressed.
 */
public interface WCommand extends WLabel {

}
