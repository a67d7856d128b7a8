package com.zalnoren.mbs.impl.services.da.common.loader;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map.Entry;

/**
 * Indexes for the API of the device classes.
 *
 * @param <G> The device class type.
 * @param <D> The device class generic data.
 */
public abstract class ApiIndexes<G, D extends DeviceClassData>
{
	/**
	 * Map for the indexes and names of property getters.
	 * Each index maps only one property name.
	 */
	private HashMap<Integer, String> indexPropertyGetters;

	/**
	 * Map for the indexes and names of property setters.
	 * Each index maps only one property name.
	 */
	private HashMap<Integer, String> indexPropertySetters;

	/**
	 * Map for the indexes and names of the operations.
	 * Each index maps only one operation name.
	 */
	private HashMap<Integer, String> indexOperations;

	private HashMap<Integer, String> indexOtherPropertyGetters;

	private HashMap<Integer, String> indexOtherPropertySetters;

	private HashMap<Integer, String> indexOtherOperations;

	private HashMap<String, Integer> propertyGetters;

	private HashMap<String, Integer> propertySetters;

	private HashMap<String, Integer> operations;

	private HashMap<String, Integer> otherPropertyGetters;

	/**
	 * Map for the indexes and names of the other property setters.
	 * All such setters have only one parameter.
	 * One name is mapped to many indexes.
	 */
	protected HashMap<String, HashSet<ApiMethodIndex>> otherPropertySettersMany;

	/**
	 * Map for the indexes and names of the other property setters.
	 * All such setters have only one parameter.
	 * One name is mapped to only one index.
	 */
	private HashMap<String, Integer> otherPropertySettersOne;

	/**
	 * Map for the indexes and names of the other operations.
	 * One name is mapped to many indexes.
	 */
	private HashMap<String, HashSet<ApiMethodIndex>> otherOperationsMany;

	/**
	 * Map for the indexes and names of the other operations.
	 * One name is mapped to only one index.
	 */
	private HashMap<String, Integer> otherOperationsOne;

	/**
	 * Creates maps for the indexes of the API.
	 *
	 * @param dco The device class object.
	 * @param dcInternal The internal device class information.
	 */
	public void createIndexes (G dco, DeviceClassInternal<D> dcInternal)
	{
		// The index-to-name maps must be filled first, because the name-to-index maps below are
		// built by inverting them.
		indexPropertyGetters = createIndexes (dco, dcInternal.getPropertyGetters());
		indexPropertySetters = createIndexes (dco, dcInternal.getPropertySetters());
		indexOperations = createIndexes (dco, dcInternal.getOperations());
		indexOtherPropertyGetters = createIndexes (dco, dcInternal.getOtherPropertyGetters());

		propertyGetters = createIndexes (indexPropertyGetters);
		propertySetters = createIndexes (indexPropertySetters);
		operations = createIndexes (indexOperations);
		otherPropertyGetters = createIndexes (indexOtherPropertyGetters);

		// Other setters and operations can have several overloads under one name, so they are
		// split into a one-method map and a many-method map.
		HashMap<String, HashSet<Method>> methods = dcInternal.getOtherPropertySetters();
		if (methods == null) {
			indexOtherPropertySetters = null;
			otherPropertySettersOne = null;
			otherPropertySettersMany = null;
		} else {
			int size = methods.size ();
			// Sized to the number of names with load factor 1, so the map need not grow if every
			// name gets an index.
			indexOtherPropertySetters = new HashMap<Integer, String> (size, 1f);
			otherPropertySettersOne = new HashMap<String, Integer> (size, 1f);
			otherPropertySettersMany = new HashMap<String, HashSet<ApiMethodIndex>> (size, 1f);
			createIndexes (dco, methods, indexOtherPropertySetters, otherPropertySettersOne, otherPropertySettersMany);

			// Empty maps are set to null, so the lookups skip them with a single null check.
			otherPropertySettersOne = otherPropertySettersOne.size () == 0 ? null : otherPropertySettersOne;
			otherPropertySettersMany = otherPropertySettersMany.isEmpty () ? null : otherPropertySettersMany;
		}

		methods = dcInternal.getOtherOperations();
		if (methods == null) {
			indexOtherOperations = null;
			otherOperationsOne = null;
			otherOperationsMany = null;
		} else {
			int size = methods.size ();
			indexOtherOperations = new HashMap<Integer, String> (size, 1f);
			otherOperationsOne = new HashMap<String, Integer> (size, 1f);
			otherOperationsMany = new HashMap<String, HashSet<ApiMethodIndex>> (size, 1f);
			createIndexes (dco, methods, indexOtherOperations, otherOperationsOne, otherOperationsMany);

			otherOperationsOne = otherOperationsOne.size () == 0 ? null : otherOperationsOne;
			otherOperationsMany = otherOperationsMany.isEmpty () ? null : otherOperationsMany;
		}
	}

	/**
	 * Gets an index of an operation.
	 *
	 * @param dco The device class object.
	 * @param operation The operation.
	 *
	 * @return An index of the operation. Otherwise, <code>-1</code>.
	 */
	public abstract int getMethodIndex(G dco, Method operation);

	/**
	 * Methods for which getMethodIndex returns -1 are left out, so a name with no holder method
	 * has no index.
	 */
	private HashMap<Integer, String> createIndexes(G dco, HashMap<String, Method> methods)
	{
		if (methods == null) {
			return null;
		}

		HashMap<Integer, String> indexes = new HashMap<Integer, String> (methods.size(), 1f);

		String name;
		int id;
		Method method;
		Entry<String, Method> entry;
		for (Iterator<Entry<String, Method>> it = methods.entrySet ().iterator(); it.hasNext();)
		{
			entry = it.next();
			method = entry.getValue ();
			id = getMethodIndex (dco, method);
			if (id == -1) {
				continue;
			}

			name = entry.getKey ();
			indexes.put (id, name);
		}
		return indexes;
	}

	@SuppressWarnings("unchecked")
	private void createIndexes(G dco,
							   HashMap<String, HashSet<Method>> methods,
							   HashMap<Integer, String> indexes,
							   HashMap<String, Integer> indexOne,
							   HashMap<String, HashSet<ApiMethodIndex>> indexMany)
	{
		Entry<String, HashSet<Method>> entry;
		String name;
		HashSet<Method> methodSet;
		for (Iterator<Entry<String, HashSet<Method>>> it = methods.entrySet ().iterator(); it.hasNext();)
		{
			entry = it.next();
			name = entry.getKey ();
			methodSet = entry.getValue ();

			// A name with one method goes into indexOne and is found by name alone; names with
			// overloads need the argument types to choose an index.
			if (methodSet.size () == 1)
			{
				Method methodOne = methodSet.iterator ().next ();
				int id = getMethodIndex (dco, methodOne);
				if (id == -1) {
					continue;
				}
				indexes.put (id, name);
				indexOne.put (name, id);
			}
			else
			{
				HashSet<ApiMethodIndex> indexSet = new HashSet<ApiMethodIndex> (methodSet.size (), 1f);
				// The set is stored before it is filled, so a name whose overloads all lack an
				// index still has an empty set and a lookup on it returns -1.
				indexMany.put (name, indexSet);
				for (Iterator<Method> itMethods = methodSet.iterator(); itMethods.hasNext();) {
					Method methodMany = itMethods.next();

					int id = getMethodIndex (dco, methodMany);
					if (id == -1) {
						continue;
					}
					indexes.put (id, name);
					indexSet.add (new ApiMethodIndex (id, methodMany.getParameterTypes ()));
				}
			}
		}
	}

	/**
	 * Inverts index-to-name into name-to-index; if two indexes share a name, whichever comes last
	 * in iteration order wins.
	 */
	private static HashMap<String, Integer> createIndexes(HashMap<Integer, String> indexes)
	{
		if (indexes == null) {
			return null;
		}

		HashMap<String, Integer> result = new HashMap<String, Integer> (indexes.size(), 1f);

		Entry<Integer, String> entry;
		for (Iterator<Entry<Integer, String>> it = indexes.entrySet ().iterator(); it.hasNext();)
		{
			entry = it.next();
			result.put (entry.getValue(), entry.getKey());
		}
		return result;
	}

	/**
	 * Gets an index of a property getter.
	 *
	 * @param property The name of the property getter.
	 *
	 * @return An index of the property getter. Otherwise, <code>-1</code>.
	 */
	public int getPropertyGetter(String property)
	{
		Integer result = null;
		result = (propertyGetters == null) ? null : propertyGetters.get (property);
		if (result != null) {
			return result;
		}

		if (otherPropertyGetters != null)
		{
			result = otherPropertyGetters.get (property);
			if (result != null) {
				return result;
			}
		}

		return -1;
	}

	/**
	 * Gets an index of a property setter.
	 *
	 * @param property The property name.
	 * @param param The property value.
	 *
	 * @return An index of the property setter. Otherwise, <code>-1</code>.
	 */
	public int getPropertySetter(String property, Object param)
	{
		Integer result = null;
		result = (propertySetters == null) ? null : propertySetters.get (property);
		if (result != null) {
			return result;
		}

		if (otherPropertySettersOne != null)
		{
			result = otherPropertySettersOne.get  (property);
			if (result != null) {
				return result;
			}
		}

		if (otherPropertySettersMany != null)
		{
			HashSet<ApiMethodIndex> methods = otherPropertySettersMany.get (property);
			if (methods != null) {
				// A null value passes a null class, which matches only a non-primitive parameter.
				Class<?> paramClass = (param == null) ? null : (Class<?>)param.getClass ();
				return getIndexMethodOne (methods, paramClass);
			}
		}

		return -1;
	}

	/**
	 * Tries exact type, then boxed-to-primitive, then assignable, so an Integer argument picks an
	 * int overload before a Number or Object one.
	 */
	private static int getIndexMethodOne(HashSet<ApiMethodIndex> methods, Class<?> paramClass)
	{
		for (Iterator<ApiMethodIndex> it = methods.iterator(); it.hasNext();) {
			ApiMethodIndex method = it.next();
			if (method.isEquals (paramClass)) {
				return method.getIndex ();
			}
		}
		for (Iterator<ApiMethodIndex> it = methods.iterator(); it.hasNext();) {
			ApiMethodIndex method = it.next();
			if (method.isPrimitive (paramClass)) {
				return method.getIndex ();
			}
		}
		for (Iterator<ApiMethodIndex> it = methods.iterator(); it.hasNext();) {
			ApiMethodIndex method = it.next();
			if (method.isAssignable (paramClass)) {
				return method.getIndex ();
			}
		}
		return -1;
	}

	/**
	 * Gets an index of an operation.
	 *
	 * @param operation The name of the operation.
	 * @param params The params of the operation.
	 *
	 * @return An index of the operation. Otherwise, <code>-1</code>.
	 */
	public int getOperation(String operation, Object[] params) {
		// One argument is matched through the single-parameter path; a null array is treated as a
		// call with one null argument.
		if (params == null) {
			return getOperation (operation, null, null);
		} else if (params.length == 1) {
			return getOperation (operation, params[0], null);
		} else {
			return getOperation (operation, null, params);
		}
	}

	public int getOperation(String operation, Object param, Object[] params) {
		Integer result = null;
		result = (operations == null) ? null : operations.get (operation);
		if (result != null) {
			return result;
		}

		if (otherOperationsOne != null)
		{
			result = otherOperationsOne.get  (operation);
			if (result != null) {
				return result;
			}
		}

		if (otherOperationsMany != null)
		{
			HashSet<ApiMethodIndex> methods = otherOperationsMany.get (operation);
			if (methods != null) {
				if (params == null) {
					Class<?> paramClass = (param == null) ? null : (Class<?>)param.getClass ();
					return getIndexMethodOne (methods, paramClass);
				}

				int paramsLength = params.length;
				Class<?>[] paramClasses = new Class<?>[paramsLength];
				// Flags mark parameters already matched by an earlier pass, so the primitive and
				// assignable passes check only the rest.
				HashMap<ApiMethodIndex, boolean[]> paramFlags = new HashMap<ApiMethodIndex, boolean[]> (methods.size (), 1f);
				for (int i = paramsLength; i-- > 0;) {
					paramClasses[i] = (params[i] == null) ? null : (Class<?>)params[i].getClass ();
				}
				// Each overload keeps its own flags, so flags set by a failed exact pass affect
				// only that overload.
				for (Iterator<ApiMethodIndex> it = methods.iterator(); it.hasNext();) {
					ApiMethodIndex method = it.next();
					boolean[] isParamFound = new boolean[paramsLength];
					paramFlags.put (method, isParamFound);
					// A method whose parameter count differs from the argument count is never
					// chosen.
					if (method.getParamsLength () == paramsLength &&
						method.isEquals (paramClasses, isParamFound)) {
						return method.getIndex ();
					}
				}
				for (Iterator<ApiMethodIndex> it = methods.iterator(); it.hasNext();) {
					ApiMethodIndex method = it.next();
					if (method.getParamsLength () == paramsLength &&
						method.isPrimitive (paramClasses, paramFlags.get (method))) {
						return method.getIndex ();
					}
				}
				for (Iterator<ApiMethodIndex> it = methods.iterator(); it.hasNext();) {
					ApiMethodIndex method = it.next();
					if (method.getParamsLength () == paramsLength &&
						method.isAssignable (paramClasses, paramFlags.get (method))) {
						return method.getIndex ();
					}
				}
			}
		}

		return -1;
	}

	/**
	 * Gets a name of the property getter according to the provided index.
	 *
	 * @param index The index of the property getter.
	 *
	 * @return A name of the property getter. Otherwise, <code>null</code>.
	 */
	public String getPropertyGetter(int index)
	{
		return (indexPropertyGetters == null) ? null : indexPropertyGetters.get (Integer.valueOf (index));
	}

	/**
	 * Gets a name of the property setter according to the provided index.
	 *
	 * @param index The index of the property setter.
	 *
	 * @return A Name of the property setter. Otherwise, <code>null</code>.
	 */
	public String getPropertySetter(int index)
	{
		return (indexPropertySetters == null) ? null : indexPropertySetters.get (Integer.valueOf (index));
	}

	/**
	 * Gets a name of the operation according to the provided index.
	 *
	 * @param index The index of the operation.
	 *
	 * @return A name of the operation. Otherwise, <code>null</code>.
	 */
	public String getOperation(int index)
	{
		return (indexOperations == null) ? null : indexOperations.get (Integer.valueOf (index));
	}

	public String getOtherPropertyGetter(int index)
	{
		return (indexOtherPropertyGetters == null) ? null : indexOtherPropertyGetters.get (Integer.valueOf (index));
	}

	public String getOtherPropertySetter(int index)
	{
		return (indexOtherPropertySetters == null) ? null : indexOtherPropertySetters.get (Integer.valueOf (index));
	}

	public String getOtherOperation(int index)
	{
		return (indexOtherOperations == null) ? null : indexOtherOperations.get (Integer.valueOf (index));
	}
}
