package com.zalnoren.mbs.services.userpromptcondition;

/**
 * <p>Notifies application's PID. </p>
 */
public interface UserPromptConditionApplicationListener {
	/**
	 * <p>Notifies that the application is being destroyed.</p>
	 * @param pid		the application's PID.
	 */
	public void notifyAppDestroying(String pid);
	/**
	 * <p>Notifies that the application is destroyed.</p>
	 * @param pid		the application's PID.
	 */
	public void notifyAppDestroyed(String pid);

}
