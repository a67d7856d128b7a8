package org.welnetra.services.wgui;

/**
 * A component that holds others in a table.
 */
public interface WContainer extends WComponent {

}
