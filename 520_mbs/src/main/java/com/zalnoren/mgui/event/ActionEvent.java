package com.zalnoren.mgui.event;

/**
 * An action of a source (a timer's expiry, ...), told apart by its action id.
 */
public class ActionEvent {

	private final Object source;
	private final int actionID;

	/**
	 * Nothing is checked: a null source and any id are kept as given.
	 */
	public ActionEvent(Object source, int actionID) {
		this.source = source;
		this.actionID = actionID;
	}

	public Object getSource() {
		return source;
	}

	/** The id the source was given for this action. */
	public int getActionID() {
		return actionID;
	}
}
