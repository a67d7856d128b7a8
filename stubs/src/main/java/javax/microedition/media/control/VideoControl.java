/*
 * Stand-in for javax.microedition.media.control.VideoControl of the Mobile Media API (JSR 135), which
 * no registry serves (the served MIDP jar has only the MIDP 2.0 media subset). Only what the
 * project's media players use is declared.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {

	int USE_DIRECT_VIDEO = 1;

	void setDisplayLocation(int x, int y);

	int getDisplayX();

	int getDisplayY();

	void setVisible(boolean visible);

	void setDisplaySize(int width, int height) throws MediaException;

	void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

	int getSourceWidth();

	int getSourceHeight();

	int getDisplayWidth();

	int getDisplayHeight();

	byte[] getSnapshot(String imageType) throws MediaException;
}
