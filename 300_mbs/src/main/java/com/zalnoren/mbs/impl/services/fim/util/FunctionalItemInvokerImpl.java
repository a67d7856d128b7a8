/*
 * Calls properties and operations on functional items through reflection, and turns beans, items
 * and nested containers into plain maps. Property and operation calls resolve a Method through the
 * helper and all run through invokeMethod, which rethrows a SecurityException cause directly. The
 * toMap and containerToCreationMap paths recurse through arrays, collections and maps, and convert
 * each leaf into a field map or a creation map. Both paths share an identity map holding the beans
 * on the current path, which they use to detect reference loops. A functional item always
 * collapses to a single "uid" entry.
 */
package com.zalnoren.mbs.impl.services.fim.util;

import com.zalnoren.mbs.impl.services.fim.core.Activator;
import com.zalnoren.mbs.impl.services.fim.core.Log;
import com.zalnoren.mbs.impl.services.fim.metadata.MetadataBuilder;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.FunctionalItemFactory;
import com.zalnoren.mbs.services.fim.metadata.BeanMetadata;
import com.zalnoren.mbs.services.fim.metadata.FieldMetadata;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;
import com.zalnoren.mbs.services.fim.metadata.OperationMetadata;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.mbs.services.fim.util.FunctionalItemInvoker;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class FunctionalItemInvokerImpl implements FunctionalItemInvoker {

	/**
	 * Supplies property accessors, operation metadata, the parameter converter, class lookup by
	 * name and bean metadata to every public method here.
	 */
	private final FunctionalItemHelperImpl helper;

	protected FunctionalItemInvokerImpl(FunctionalItemHelperImpl helper){
		this.helper = helper;
	}

	public Object getProperty(FunctionalItem fi, String property) throws InvocationTargetException{
		if (fi == null){
			throw new IllegalArgumentException("FunctionalItem object expected");
		}
		// Passing false asks the helper for the read accessor, which is then invoked with no
		// arguments.
		return invokeMethod(fi, helper.getPropertyAccessor(fi, property, false));
	}

	public void setProperty(FunctionalItem fi, String property, Object value) throws InvocationTargetException{
		if (fi == null){
			throw new IllegalArgumentException("FunctionalItem object expected");
		}
		// Passing true asks for the write accessor, and the value becomes its single argument.
		invokeMethod(fi, helper.getPropertyAccessor(fi, property, true), value);
	}

	@SuppressWarnings("unchecked")
	public Object invokeOperation(FunctionalItem fi, String operation, Object ... values)
					throws InvocationTargetException{
		if (fi == null){
			throw new IllegalArgumentException("FunctionalItem object expected");
		}
		// Metadata is resolved first because both the Method lookup and the argument count check
		// depend on it.
		OperationMetadata metadata = helper.getOperationMetadata(fi, operation);
		Method method = getOperationMethod(fi, operation, metadata);
		Object[] args = getOperationArguments(metadata, values);
		// A factory's create call takes a type name and a parameter map, and the map is converted
		// to the bean's parameter types using that type's creation metadata. This overwrites
		// args[1] in the array built by getOperationArguments, so the caller's varargs array is
		// left untouched.
		if (args != null && args.length == 2 &&
						fi instanceof FunctionalItemFactory && "create".equals(operation)){
			args[1] = helper.getConverter().convertToBeanParametersTypes(
							((FunctionalItemFactory)fi).getCreationMetadata((String)args[0]), (Map<String,?>)args[1]);
		}
		return invokeMethod(fi, method, args);
	}

	@Override
	public <T> T createInstance(Class<T> clazz, Map<String, ?> parameters) throws InvocationTargetException{
		try{
			// A null wrapper means the class has no creation metadata, and this is reported as an
			// IllegalArgumentException.
			TypeCreationWrapper<T> wrapper = MetadataBuilder.getCreationWrapper(clazz);
			if (wrapper == null){
				throw new IllegalArgumentException("No creation metadata for " + MetadataBuilder.quoteName(clazz));
			}
			return wrapper.create(parameters);
		} catch (IllegalAccessException e){
			throw new IllegalArgumentException(e);
		} catch (InvocationTargetException e){
			Throwable c = e.getCause();
			if (c instanceof SecurityException){
				throw (SecurityException) c;
			}
			throw e;
		} catch (InstantiationException e){
			throw new IllegalArgumentException(e);
		} catch (NoSuchMethodException e){
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Returns null for null input, and unwraps a TypedValue so that its recorded class is used
	 * instead of the argument. A functional item becomes {"uid": its UID}.
	 */
	public Map<String, ?> toCreationMap(Object value, Class clazz) throws InvocationTargetException{
		if (value == null){
			return null;
		}
		if (value instanceof TypeCreationWrapper.TypedValue){
			return toCreationMap(((TypeCreationWrapper.TypedValue) value).value,
							((TypeCreationWrapper.TypedValue) value).clazz);
		}
		if (value instanceof FunctionalItem){
			return Collections.singletonMap("uid", ((FunctionalItem) value).getUID());
		}
		// When no class is given, the value's runtime class is used, reduced by
		// MetadataUtil.getComponentType before the wrapper lookup.
		clazz = MetadataUtil.getComponentType(clazz != null ? clazz : value.getClass());
		TypeCreationWrapper wrapper = MetadataBuilder.getCreationWrapper(clazz);
		if (wrapper == null){
			throw new IllegalArgumentException("No bean cleation matadata for '" +
							MetadataUtil.getClassFriendlyName(clazz) + '\'');
		}
		return wrapper.toCreationMap(value);
	}

	public Object createInstance(String className, Map<String, ?> parameters) throws InvocationTargetException{
		try{
			// An unknown class name surfaces as an IllegalArgumentException that wraps the
			// ClassNotFoundException.
			return createInstance(helper.findClass(className), parameters);
		} catch (ClassNotFoundException e){
			throw new IllegalArgumentException(e);
		}
	}

	public Map<String, ?> toMap(Object object, TypeMetadata metadata) throws InvocationTargetException{
		// Only BEAN or ITEM metadata is accepted, and the check comes before the null test, so a
		// null object with bad metadata is still reported.
		if (metadata == null || (metadata.getType() != TypeMetadata.Type.BEAN &&
						metadata.getType() != TypeMetadata.Type.ITEM)){
			Activator.throwIllegalArgumentException("Not a bean or Functional Item type.", Log.UTIL);
		}
		if (object == null){
			return null;
		}
		// Containers are rejected here because this method promises a single map, whereas
		// containerToMap returns arrays, lists or maps of maps.
		if (object.getClass().isArray() || object instanceof Collection || object instanceof Map){
			String message = "Argument is a container type! Use 'containerToMap'";
			Activator.throwIllegalArgumentException(message, Log.UTIL);
		}
		// The visited map starts as null and is created on the first nested bean.
		return toMap0(object, MetadataUtil.getComponentType(metadata), null);
	}

	public Object containerToMap(Object value, TypeMetadata metadata) throws InvocationTargetException{
		if (metadata == null || (metadata.getType() != TypeMetadata.Type.BEAN &&
						metadata.getType() != TypeMetadata.Type.ITEM)){
			Activator.throwIllegalArgumentException("Not a bean type or Functional Item type.", Log.UTIL);
		}
		return containerToMap0(value, MetadataUtil.getComponentType(metadata), null);
	}

	/**
	 * Keeps the shape of the input: an array becomes an Object[], a Collection becomes an
	 * ArrayList in iteration order, and a Map becomes a HashMap with the same keys. Null entries
	 * stay null, and any other value goes to toMap0.
	 */
	@SuppressWarnings("unchecked")
	protected <T> Object containerToMap0(Object value, Class<T> clazz, Map<Object, Boolean> visited)
					throws InvocationTargetException{
		if (value == null){
			return null;
		}

		if (value.getClass().isArray()){
			int len = Array.getLength(value);
			Object[] res = new Object[len];
			// Array elements are converted against the array's runtime component class rather than
			// clazz, so the elements of a Foo[] are looked up as Foo.
			Class<?> componentClass = value.getClass().getComponentType();
			for (int i = 0; i < len; i++){
				res[i] = containerToMap0(Array.get(value, i), componentClass, visited);
			}
			return res;
		} else if (value instanceof Collection){
			Collection valueCollection = (Collection) value;
			ArrayList<Object> res = new ArrayList<Object>(valueCollection.size());
			for (Object i : valueCollection){
				res.add(containerToMap0(i, clazz, visited));
			}
			return res;
		} else if (value instanceof Map){
			Map<String, Object> valueMap = (Map<String, Object>) value;
			Map<String, Object> res = new HashMap<String, Object>(valueMap.size(), 1f);
			for (Map.Entry<String, Object> e : valueMap.entrySet()){
				res.put(e.getKey(), containerToMap0(e.getValue(), clazz, visited));
			}
			return res;
		}
		// else
		return toMap0(value, clazz, visited);
	}

	protected <T> Map<String, ?> toMap0(Object value, Class<T> clazz, Map<Object, Boolean> visited)
					throws InvocationTargetException{
		// A value whose bean metadata has no fields becomes {"value": value.toString()}, so the
		// value must not be null at this point, and both callers ensure this.
		if (value instanceof FunctionalItem){
			return Collections.singletonMap("uid", ((FunctionalItem) value).getUID());
		}
		BeanMetadata bmd = helper.getBeanMetadata(clazz);
		Map<String, FieldMetadata> fields = bmd == null ? null : bmd.getFields();
		if (fields == null || fields.isEmpty()){
			return Collections.singletonMap("value", value.toString());
		}
		try{
			Map<String, Object> map = new HashMap<String, Object>(fields.size(), 1f);
			for (Map.Entry<String, FieldMetadata> e : fields.entrySet()){
				FieldMetadata fieldMeta = e.getValue();
				// Fields without a getter are left out of the result, not stored as null.
				Method getter = MetadataUtil.getGetter(fieldMeta);
				if (getter != null){
					Object fieldValue = getter.invoke(value); // may be null
					// Only BEAN or ITEM fields are converted recursively, and other field values
					// are stored exactly as the getter returned them.
					if (fieldMeta.getType() == TypeMetadata.Type.BEAN ||
									fieldMeta.getType() == TypeMetadata.Type.ITEM){
						// The owner is marked before the descent and unmarked afterwards, so
						// visited holds only the current path. The same bean under two sibling
						// fields is allowed, but a cycle is not. For example, if a.child is b and
						// b.parent is a, then a is marked, b is marked, and b's parent field finds
						// a already present.
						visited = traceVisitedBeans(value, visited);
						fieldValue = containerToMap0(fieldValue, MetadataUtil.getComponentType(fieldMeta), visited);
						visited.remove(value);
					}
					map.put(e.getKey(), fieldValue);
				}
			}
			return map;
		} catch (IllegalAccessException e){
			throw new IllegalArgumentException(e);
		} catch (InvocationTargetException e){
			Throwable c = e.getCause();
			if (c instanceof SecurityException){
				throw (SecurityException) c;
			}
			throw e;
		}
	}

	/**
	 * Created lazily as an IdentityHashMap, so beans are matched by reference. Two distinct beans
	 * that are equal() do not count as a loop. The map is returned so that the first caller keeps
	 * the instance it created.
	 */
	protected static Map<Object, Boolean> traceVisitedBeans(Object value, Map<Object, Boolean> visited){
		if (visited == null){
			visited = new IdentityHashMap<Object, Boolean>();
		} else if (visited.containsKey(value)){
			Activator.throwIllegalArgumentException("Loop detected in bean " + value, Log.UTIL);
		}
		visited.put(value, Boolean.TRUE);
		return visited;
	}

	/**
	 * The classes list gives one type per nesting level, with the last entry being the innermost
	 * element type. A null list makes every level use its runtime class.
	 */
	public Object containerToCreationMap(Object value, List<Class<?>> classes) throws InvocationTargetException{
		return containerToCreationMap0(value, classes, 0, null);
	}

	@SuppressWarnings("unchecked")
	private Object containerToCreationMap0(Object value, List<Class<?>> classes, int index, Map<Object, Boolean> visited)
					throws InvocationTargetException{
		if (value == null){
			return null;
		}
		// A TypedValue restarts the resolution with its own class as a one-entry list at index 0.
		if (value instanceof TypeCreationWrapper.TypedValue){
			return containerToCreationMap0(((TypeCreationWrapper.TypedValue) value).value,
							Collections.<Class<?>> singletonList(((TypeCreationWrapper.TypedValue) value).clazz), 0, visited);
		}
		Class<?> clazz, lastElement;
		if (classes == null){
			clazz = lastElement = value.getClass();
		} else{
			clazz = classes.get(index);
			lastElement = classes.get(classes.size() - 1);
		}
		// When the innermost type is generic, numeric or an enum, the whole value is returned
		// unchanged. For example, with classes [List, Integer], a list of integers comes back as
		// the same list.
		if (MetadataUtil.isGeneric(lastElement) || MetadataUtil.isNumeric(lastElement) ||
						lastElement.isEnum()){
			return value;
		}
		if (value.getClass().isArray()){
			int len = Array.getLength(value);
			Object[] res = new Object[len];
			// An array keeps the same index but replaces entry 0 with its component type, so
			// elements are resolved against the element class. Without classes, each element is
			// resolved by its own class, as in a collection.
			List<Class<?>> subsetList = null;
			if (classes != null){
				subsetList = new ArrayList<Class<?>>(classes);
				subsetList.set(0, clazz.getComponentType());
			}
			for (int i = 0; i < len; i++){
				res[i] = containerToCreationMap0(Array.get(value, i), subsetList, index, visited);
			}
			return res;
		} else if (value instanceof Collection){
			Collection valueCollection = (Collection) value;
			ArrayList<Object> res = new ArrayList<Object>(valueCollection.size());
			// Each element sits one level deeper, so it is resolved against the next class. With
			// [List, Map, Foo], the list uses index 0, each map uses index 1 and each map value is
			// treated as Foo at index 2.
			index++;
			for (Object e : valueCollection){
				res.add(containerToCreationMap0(e, classes, index, visited));
			}
			return res;
		} else if (value instanceof Map){
			Map<String, Object> valueMap = (Map<String, Object>) value;
			Map<String, Object> res = new HashMap<String, Object>(valueMap.size(), 1f);
			index++;
			for (Map.Entry<String, Object> e : valueMap.entrySet()){
				res.put(e.getKey(), containerToCreationMap0(e.getValue(), classes, index, visited));
			}
			return res;
		}
		// else
		visited = traceVisitedBeans(value, visited);
		Object creationMap = containerToCreationMap0(toCreationMap(value, clazz), null, 0, visited);
		visited.remove(value);
		return creationMap;
	}

	/**
	 * Returns the Method recorded in the metadata, and reports an error when either the metadata
	 * or its Method is missing.
	 */
	private static Method getOperationMethod(FunctionalItem fi, String operation, OperationMetadata operationMetadata){
		if (operationMetadata != null){
			Method method = MetadataUtil.getOperationMethod(operationMetadata);
			if (method != null){
				return method;
			}
		}
		Activator.throwIllegalArgumentException("The functional item '" + fi +
						"' has no method for operation '" + operation + '\'', Log.UTIL);
		return null;
	}

	/**
	 * The count of values must equal the number of declared parameters, where null values counts
	 * as zero. For no parameters the result is null, which Method.invoke accepts. Otherwise a
	 * fresh copy is returned, so later changes do not reach the caller's array.
	 */
	private static Object[] getOperationArguments(OperationMetadata metadata, Object[] values){
		int paramsCount = metadata.getParametersMetadata().size();
		int valuesCount = (values == null ? 0 : values.length);
		if (paramsCount != valuesCount){
			Activator.throwIllegalArgumentException("Incorrect number of arguments for operation '" +
							metadata.getName() + "':" + valuesCount + "; expected: " + paramsCount, Log.UTIL);
		}
		if (paramsCount == 0){
			return null;
		} else if (values == null){
			return new Object[paramsCount];
		} else{
			Object[] res = new Object[paramsCount];
			System.arraycopy(values, 0, res, 0, values.length);
			return res;
		}
	}

	/**
	 * Unwraps a SecurityException from the target so that it propagates as itself. Other target
	 * exceptions stay wrapped, and access failures become IllegalArgumentException.
	 */
	static Object invokeMethod(Object object, Method method, Object ... args) throws InvocationTargetException{
		try{
			return method.invoke(object, args);
		} catch (InvocationTargetException ite){
			Throwable e = ite.getCause();
			if (e instanceof SecurityException){
				throw (SecurityException) e;
			}
			throw ite;
		} catch (IllegalAccessException e){
			throw new IllegalArgumentException(e);
		}
	}

}
