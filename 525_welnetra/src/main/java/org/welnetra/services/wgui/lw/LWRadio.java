package org.welnetra.services.wgui.lw;

/**
 * A lightweight radio button.
 */
public interface LWRadio extends LWButton {

}
