package org.welnetra.services.wgui;

/**
 * A labelled group of options.
 */
public interface WOptionGroup extends WInput {

}
