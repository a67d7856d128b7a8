package org.welnetra.services.wgui;

/**
 * A form: name, action, target and its inputs.
 */
public interface WForm extends WComponent {

}
