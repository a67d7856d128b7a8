package org.welnetra.services.wgui;

/**
 * A button.
 */
public interface WButton extends WCommand {

}
