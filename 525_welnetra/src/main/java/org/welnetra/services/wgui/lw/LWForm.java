package org.welnetra.services.wgui.lw;

import org.welnetra.services.wgui.WForm;

/**
 * A lightweight form.
 */
public interface LWForm extends WForm {

}
