package org.welnetra.services.wgui;

/**
 * A one-line text field.
 */
public interface WTextField extends WInput {

}
