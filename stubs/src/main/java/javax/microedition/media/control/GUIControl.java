/*
 * Stand-in for javax.microedition.media.control.GUIControl of the Mobile Media API (JSR 135), which
 * no registry serves (the served MIDP jar has only the MIDP 2.0 media subset). Only what the
 * project's media players use is declared.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {

	int USE_GUI_PRIMITIVE = 0;

	Object initDisplayMode(int mode, Object arg);
}
