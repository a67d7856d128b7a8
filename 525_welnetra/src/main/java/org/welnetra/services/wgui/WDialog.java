package org.welnetra.services.wgui;

/**
 * A dialog, with a size and a position, that opens and closes.
 */
public interface WDialog extends WComponent {

}
