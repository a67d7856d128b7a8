package org.welnetra.services.wgui;

/**
 * An input that can be selected, with a text.
 */
public interface WSelect extends WInput {

}
