package org.welnetra.services.wgui;

/**
 * A text area of rows and columns.
 */
public interface WTextArea extends WInput {

}
