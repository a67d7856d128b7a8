/*
 * Declares a functional item for managing a Netatmo connection. It offers a readable loggedIn
 * property and two operations, login and logout, each described by fim annotations.
 */
package com.zalnoren.mbs.services.netatmo.adapter.items.def;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

/**
 * The <code>NetatmoConnectFI</code> interface represents Netatmo connection
 * managment.
 */
@Item
@Name("NetatmoConnectFI")
@Version("1.0.0")
@Description("Represents Netatmo connection managment.")
public interface NetatmoConnectFI extends FunctionalItem {
	
	@Property
	@Description("Represents the value range.")
	static final String PROPERTY_LOGGED_IN = "loggedIn";
	
	@Getter("loggedIn")
	boolean isLoggedIn();
	
	static final String OPERATION_LOGIN = "login";
	
	/**
	 * Declared to throw IOException, so callers must handle a failed login attempt.
	 */
	@Operation
	@Description("Logs in using specified credentials.")
	void login(@Description("E-mail.") String email,
				@Description("Password.") String password) throws IOException;

	/**
	 * Names the logout operation, as OPERATION_LOGIN names login.
	 */
	static final String OPERATION_LOGOUT = "logout";
	
	@Operation
	@Description("Logs out.")
	void logout();

}
