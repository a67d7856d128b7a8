package org.welnetra.services.wgui;

/**
 * A drop-down box of options.
 */
public interface WComboBox extends WInput {

}
