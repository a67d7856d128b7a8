package com.zalnoren.mgui.event;

/**
 * Receives action events, e.g. of a {@link com.zalnoren.mgui.Timer}.
 */
public interface ActionListener {

	/**
	 * Called on the thread that fires the event; for a Timer, its shared thread.
	 */
	void actionPerformed(ActionEvent e);
}
