/*
 * Holds the arguments of one privileged call in fixed slots: objects in argument1 to argument5,
 * flags in argument6 and argument7, an int in argument8; each set overload writes all eight.
 */
package com.zalnoren.mbs.impl.services.da.common.universal.security;

/**
 * The arguments of one privileged call, handed to the dispatcher that runs it; pooled and reused,
 * so each set overwrites every field and clear drops the references.
 */
public class PrivilegedActionArguments {

	private Object argument1;
	private Object argument2;
	private Object argument3;
	private Object argument4;
	private Object argument5;
	private boolean argument6;
	private boolean argument7;
	private int argument8;

	/**
	 * Five-object form: both flags become false and argument8 becomes 0.
	 */
	public void set(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
		set(arg1, arg2, arg3, arg4, arg5, false, false, 0);
	}

	/**
	 * Has no fifth object or second flag, so argument5 is set to null and argument7 to false; e.g.
	 * set(a, b, c, d, true, 3) gives argument6 true and argument8 3.
	 */
	public void set(Object arg1, Object arg2, Object arg3, Object arg4, boolean arg6, int arg8) {
		set(arg1, arg2, arg3, arg4, null, arg6, false, arg8);
	}

	public void set(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, boolean arg6, boolean arg7,
			int arg8) {
		argument1 = arg1;
		argument2 = arg2;
		argument3 = arg3;
		argument4 = arg4;
		argument5 = arg5;
		argument6 = arg6;
		argument7 = arg7;
		argument8 = arg8;
	}

	/**
	 * Writes null, false and 0 into every slot, so no object from the last call stays reachable
	 * through this one.
	 */
	public void clear() {
		set(null, null, null, null, null, false, false, 0);
	}

	public Object getArgument1() {
		return argument1;
	}

	public Object getArgument2() {
		return argument2;
	}

	public Object getArgument3() {
		return argument3;
	}

	public Object getArgument4() {
		return argument4;
	}

	public Object getArgument5() {
		return argument5;
	}

	public boolean getArgument6() {
		return argument6;
	}

	public boolean getArgument7() {
		return argument7;
	}

	public int getArgument8() {
		return argument8;
	}
}
