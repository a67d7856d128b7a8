package org.welnetra.services.wgui;

/**
 * A list box of options, of a given size, with single or multiple choice.
 */
public interface WList extends WComboBox {

}
