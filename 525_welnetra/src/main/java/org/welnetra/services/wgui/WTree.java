package org.welnetra.services.wgui;

/**
 * A tree of nodes.
 */
public interface WTree extends WComponent {

}
