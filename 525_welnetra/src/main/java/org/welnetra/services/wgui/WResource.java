package org.welnetra.services.wgui;

/**
 * A web GUI component with a tooltip, an accelerator and focus.
 */
public interface WResource extends WComponent {

}
