/*
 * Reduces a method's declared exceptions to checked, non-redundant ones and converts them into the
 * forms code generation needs. filterExceptions drops unchecked types and any exception already
 * covered by a declared supertype. Its result list feeds the other three public methods.
 * getAllExceptionClasses and exceptionsInternalNames map type variables to a class through
 * FilterMethodsUtils.getBound, while filterExceptionsTypes drops them.
 */
package com.zalnoren.mbs.impl.services.da.common.loader.def.generate;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;

public class MethodExceptions {

	/**
	 * Comparison is by identity, so a subclass of a listed exception is not reported as thrown. A
	 * null array gives false.
	 */
	public static boolean isExceptionThrown(Class<?>[] exceptions, Class<?> exception) {
		if (exceptions != null) {
			for (int i = exceptions.length - 1; i >= 0; i--) {
				if (exception == exceptions[i]) {
					return true;
				}
			}
		}
		return false;
	}


	public static boolean isException(Type bound) {
		if (bound instanceof Class) {
			return Throwable.class.isAssignableFrom((Class) bound);
		}
		return false;
	}


	/**
	 * Subsumed entries are set to null rather than removed, so indices stay valid during the
	 * double loop, and nulled entries are then skipped as i. For example, [IOException,
	 * FileNotFoundException, IOException]: i=0 nulls indices 1 and 2, leaving [IOException]. Type
	 * variables are never compared or removed here.
	 */
	public static ArrayList<Type> filterExceptions(Type[] genericExceptions) {
		ArrayList<Type> result = removeRuntimeErrorExceptions(genericExceptions);

		int size = result.size();
		for (int i = 0; i < size; i++) {
			Type type = result.get(i);
			if (type == null || type instanceof TypeVariable) {
				continue;
			}
			Class<?> clazzi = (Class) type;
			for (int j = 0; j < size; j++) {
				Type typej = result.get(j);
				if (i == j || typej == null || typej instanceof TypeVariable) {
					continue;
				}
				Class<?> clazzj = (Class) typej;
				// is first parent for second
				if (clazzi.isAssignableFrom(clazzj)) {
					result.set(j, null);
				}
			}
		}
		removeNullElements(result);
		return result;
	}


	/**
	 * Keeps only concrete classes, in the reverse of the list order.
	 */
	public static Class<?>[] filterExceptionsTypes(ArrayList<Type> list) {
		ArrayList<Type> result = new ArrayList<Type>(list.size());
		for (int i = list.size() - 1; i >= 0; i--) {
			Type type = list.get(i);
			if (type instanceof Class) {
				result.add(type);
			}
		}
		return result.toArray(new Class[result.size()]);
	}

	/**
	 * Unlike filterExceptionsTypes, this keeps every entry at its own index.
	 */
	public static Class<?>[] getAllExceptionClasses(ArrayList<Type> list) {
		Class<?>[] exceptions = new Class[list.size()];
		for (int i = list.size() - 1; i >= 0; i--) {
			Type type = list.get(i);
			if (type instanceof TypeVariable) {
				exceptions[i] = FilterMethodsUtils.getBound(type);
			} else {
				exceptions[i] = (Class) type;
			}
		}
		return exceptions;
	}

	/**
	 * Produces ASM internal names such as java/io/IOException, in the reverse of the list order.
	 */
	public static String[] exceptionsInternalNames(ArrayList<Type> list) {
		ArrayList<String> result = new ArrayList<String>(list.size());
		for (int i = list.size() - 1; i >= 0; i--) {
			Type type = list.get(i);
			if (type instanceof TypeVariable) {
				Class<?> bound = FilterMethodsUtils.getBound(type);
				result.add(org.objectweb.asm.Type.getInternalName(bound));
			} else {
				result.add(org.objectweb.asm.Type.getInternalName((Class) type));
			}
		}
		return result.toArray(new String[result.size()]);
	}

	private static void removeNullElements(ArrayList<Type> list) {
		// null elements should be removed
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i) == null) {
				list.remove(i);
			}
		}
	}

	/**
	 * A type variable is judged by its bound. Anything assignable to RuntimeException or Error is
	 * dropped, and the input order is kept.
	 */
	private static ArrayList<Type> removeRuntimeErrorExceptions(Type[] genericExceptions) {
		int length = genericExceptions.length;

		ArrayList<Type> result = new ArrayList<Type>(length);
		for (int i = 0; i < length; i++) {
			if (genericExceptions[i] instanceof TypeVariable) {
				TypeVariable<?> typeVariable = (TypeVariable) genericExceptions[i];
				Type bound = FilterMethodsUtils.getBound(typeVariable);
				Class<?> clazz = (Class) bound;

				if (!isRuntimeException(clazz) && !isErrorException(clazz)) {
					result.add(genericExceptions[i]);
				}
			} else {
				Class<?> clazz = (Class) genericExceptions[i];
				if (!isRuntimeException(clazz) && !isErrorException(clazz)) {
					result.add(genericExceptions[i]);
				}
			}
		}
		return result;
	}

	private static boolean isRuntimeException(Class<?> clazz) {
		return RuntimeException.class.isAssignableFrom(clazz);
	}

	private static boolean isErrorException(Class<?> clazz) {
		return Error.class.isAssignableFrom(clazz);
	}
}
