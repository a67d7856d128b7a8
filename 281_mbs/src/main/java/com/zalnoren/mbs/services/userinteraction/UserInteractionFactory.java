/*
 * Declares creating a UserInteraction for a user name and credentials Dictionary, and disposing
 * it.
 */
package com.zalnoren.mbs.services.userinteraction;

import java.util.Dictionary;

public interface UserInteractionFactory {
	public UserInteraction createUserInteraction(String userName, Dictionary credentials);
	
	public void dispose(UserInteraction ui);
}
