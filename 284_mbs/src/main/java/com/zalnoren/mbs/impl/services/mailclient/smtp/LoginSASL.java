package com.zalnoren.mbs.impl.services.mailclient.smtp;

import com.zalnoren.mbs.services.mailclient.smtp.SASL;
import com.zalnoren.util.encode.Base64;

import java.util.Properties;

/**
 * The LOGIN SASL mechanism: answers the server's "Username:" prompt with the user name and its
 * "Password:" prompt with the password, each in base64.
 */
public class LoginSASL implements SASL {

	public String getID() {
		return "LOGIN";
	}

	public String getResponse(Properties props, String serverResponse) {
		String prompt = new String(Base64.decode(serverResponse.trim().getBytes()));
		// A prompt starting with "user" in any case, such as "Username:", gets the user name; any
		// other prompt gets the password.
		String answer = prompt.toLowerCase().startsWith("user") ? props.getProperty("user") : props.getProperty("pass");
		return new String(Base64.encode(StringUtil.convertStringToUTF8(answer), -1)).concat("\r\n");
	}
}
