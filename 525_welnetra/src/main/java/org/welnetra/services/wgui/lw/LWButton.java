package org.welnetra.services.wgui.lw;

import org.welnetra.services.wgui.WButton;

/**
 * A lightweight button that can be selected.
 */
public interface LWButton extends WButton {

}
