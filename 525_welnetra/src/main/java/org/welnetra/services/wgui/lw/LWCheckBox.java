package org.welnetra.services.wgui.lw;

/**
 * A lightweight check box.
 */
public interface LWCheckBox extends LWButton {

}
