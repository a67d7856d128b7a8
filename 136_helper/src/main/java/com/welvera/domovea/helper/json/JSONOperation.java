/*
 * Describes one method call and its arguments, read from JSON either as plain strings (args) or as
 * typed arguments (typedArguments). getArgs turns either form into Argument objects. setArgs
 * stores a copy in typed form, which from then on takes precedence over args.
 */
package com.welvera.domovea.helper.json;

import com.google.gson.annotations.Expose;
import com.welvera.domovea.helper.service.Argument;
import com.welvera.domovea.helper.service.Operation;

/**
 * Json object to retrieve an operation (action) description
 */
public class JSONOperation implements Operation {

	@Expose private String method;
	@Expose private String[] args;
	@Expose private JSONArgument[] typedArguments;

	@Override public String getMethod() { return method; }
	@Override
	public Argument[] getArgs() {
		if (typedArguments != null) {
			return typedArguments.clone();
		}
		if (args != null) {
			// Wraps each plain string as an untyped argument; for example, args ["on","5"] yields
			// two arguments with null type and the values "on" and "5".
			JSONArgument[] jsonArguments = new JSONArgument[args.length];
			for (int i = 0; i < args.length; i++) {
				JSONArgument jsonArgument = new JSONArgument();
				jsonArgument.setType(null);
				jsonArgument.setValue(args[i]);
				jsonArguments[i] = jsonArgument;
			}
			return jsonArguments;
		}
		return null;
	}
	@Override
	public void setArgs(Argument[] arguments) {
		// A null array leaves the current arguments unchanged.
		if (arguments != null) {
			JSONArgument[] jsonArguments = new JSONArgument[arguments.length];
			for (int i = 0; i < arguments.length; i++) {
				JSONArgument jsonArgument = new JSONArgument();
				jsonArgument.setType(arguments[i].getType());
				jsonArgument.setValue(arguments[i].getValue());
				jsonArguments[i] = jsonArgument;
			}
			this.typedArguments = jsonArguments;
		}
	}


}
