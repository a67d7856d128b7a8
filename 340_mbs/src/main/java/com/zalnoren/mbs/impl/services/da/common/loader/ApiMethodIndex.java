package com.zalnoren.mbs.impl.services.da.common.loader;

/**
 * Holds information for the methods of the holder class.
 */
public class ApiMethodIndex {

	/**
	 * The index of the method of the holder class.
	 */
	private int index;

	/**
	 * The parameter types of the method of the holder class.
	 */
	private Class<?>[] params;

	/**
	 * Creates a method index.
	 *
	 * @param index The index of the method.
	 * @param params The parameter types of the method.
	 */
	public ApiMethodIndex(int index, Class<?>[] params)
	{
		this.index = index;
		this.params = params;
	}

	/**
	 * Gets the index of the method.
	 *
	 * @return The index of the method.
	 */
	public int getIndex()
	{
		return index;
	}

	/**
	 * Gets the number of parameters of the method.
	 *
	 * @return The number of parameters of the method.
	 */
	public int getParamsLength ()
	{
		return params.length;
	}

	/**
	 * Checks whether the parameter type is the same as declared.
	 *
	 * @param param The parameter type.
	 * @return <code>true</code> if the parameter type is the same as declared. Otherwise, <code>false</code>.
	 */
	public boolean isEquals(Class<?> param)
	{
		return isEquals (param, 0);
	}

	/**
	 * Checks whether the parameter types are the same as declared.
	 *
	 * @param paramTypes The parameter types.
	 * @param isParamFound The flags of the parameters already matched.
	 * @return <code>true</code> if the parameter types are the same as declared. Otherwise, <code>false</code>.
	 */
	public boolean isEquals(Class<?>[] paramTypes, boolean[] isParamFound)
	{
		// Goes from the last parameter to the first and stops at the first mismatch; flags set
		// before that stay set.
		for (int i = params.length; i-- > 0;) {
			if (isEquals (paramTypes[i], i) == false) {
				return false;
			}
			isParamFound[i] = true;
		}
		return true;
	}

	/**
	 * A null argument matches any non-primitive parameter, because a primitive cannot hold null.
	 */
	private boolean isEquals(Class<?> param, int paramIndex)
	{
		// accept all null parameters
		if (param == null) {
			// the parameter can't be primitive
			return params[paramIndex].isPrimitive () == false;
		}
		return isEquals (params[paramIndex], param);
	}

	/**
	 * Arrays match only arrays, compared down to their component types; int[] does not match
	 * Integer[].
	 */
	private static boolean isEquals(Class<?> methodParam, Class<?> param)
	{
		// arrays are compared by their component types
		if (methodParam.isArray ()) {
			// equals arrays
			return param.isArray () && isEquals (methodParam.getComponentType(), param.getComponentType());
		}
		// equals classes
		return param.isArray () == false && methodParam == param;
	}

	/**
	 * Checks whether the parameter type is primitive and the same as declared.
	 *
	 * @param param The parameter type.
	 * @return <code>true</code> if the parameter type is primitive and the same as declared. Otherwise, <code>false</code>.
	 */
	public boolean isPrimitive(Class<?> param)
	{
		return isPrimitive (param, 0);
	}

	/**
	 * Checks whether the parameter types are primitive and the same as declared.
	 *
	 * @param paramTypes The parameter types.
	 * @param isParamFound The flags of the parameters already matched.
	 * @return <code>true</code> if the parameter types are primitive and the same as declared. Otherwise, <code>false</code>.
	 */
	public boolean isPrimitive(Class<?>[] paramTypes, boolean[] isParamFound)
	{
		for (int i = params.length; i-- > 0;) {
			if (isParamFound[i]) {
				continue;
			}
			if (isPrimitive (paramTypes[i], i) == false) {
				return false;
			}
			isParamFound[i] = true;
		}
		return true;
	}

	/**
	 * A wrapper argument matches only its own primitive, so Integer fits int but not long;
	 * primitive widening is not applied.
	 */
	private boolean isPrimitive(Class<?> param, int paramIndex)
	{
		if (param == null) {
			return false;
		}
		if (params[paramIndex].isPrimitive ()) {
			if (param.isPrimitive()) {
				return params[paramIndex] == param;
			}

			if (param == Boolean.class) {
				return params[paramIndex] == Boolean.TYPE;
			}
			if (param == Byte.class) {
				return params[paramIndex] == Byte.TYPE;
			}
			if (param == Short.class) {
				return params[paramIndex] == Short.TYPE;
			}
			if (param == Integer.class) {
				return params[paramIndex] == Integer.TYPE;
			}
			if (param == Long.class) {
				return params[paramIndex] == Long.TYPE;
			}
			if (param == Double.class) {
				return params[paramIndex] == Double.TYPE;
			}
			if (param == Float.class) {
				return params[paramIndex] == Float.TYPE;
			}
			if (param == Character.class) {
				return params[paramIndex] == Character.TYPE;
			}
		}
		return false;
	}

	/**
	 * Checks whether the parameter type is assigned to the declared one.
	 *
	 * @param param The parameter type.
	 * @return <code>true</code> if the parameter type is assigned to the declared one. Otherwise, <code>false</code>.
	 */
	public boolean isAssignable(Class<?> param)
	{
		return isAssignable (param, 0);
	}

	/**
	 * Checks whether the parameter types are assigned to the declared ones.
	 *
	 * @param paramTypes The parameter types.
	 * @param isParamFound The flags of the parameters already matched.
	 * @return <code>true</code> if the parameter types are assigned to the declared ones. Otherwise, <code>false</code>.
	 */
	public boolean isAssignable(Class<?>[] paramTypes, boolean[] isParamFound)
	{
		for (int i = params.length; i-- > 0;) {
			if (isParamFound[i]) {
				continue;
			}
			if (isAssignable (paramTypes[i], i) == false) {
				return false;
			}
			isParamFound[i] = true;
		}
		return true;
	}

	private boolean isAssignable(Class<?> param, int paramIndex)
	{
		return param != null && isAssignable(params[paramIndex], param);
	}

	/**
	 * An Object parameter takes any non-primitive argument, arrays included, before the array rule
	 * is checked.
	 */
	private static boolean isAssignable(Class<?> methodParam, Class<?> param)
	{
		if (methodParam == Object.class) {
			return param.isPrimitive () == false;
		}
		if (methodParam.isArray ()) {
			// equals arrays
			return param.isArray () && isAssignable (methodParam.getComponentType(), param.getComponentType());
		}
		// Arrays are handled above, so here an array argument never matches a non-array,
		// non-Object parameter.
		return param.isArray() == false && methodParam.isAssignableFrom (param);
	}
}
