/*
 * Reflection helpers that look up classes across OSGi bundles, find public methods and JavaBean
 * accessors, and resolve generic Type objects to plain classes. The method finders build on one
 * another: the getMethod overloads scan Class.getMethods, the DeclaredBy variants choose which
 * types to scan, and the bean getter and setter lookups use the public-class variant. getTypeClass
 * and isAssignableFrom turn generic types into Class objects to check whether values fit a field.
 * Every method is static and no state is kept.
 */
package com.zalnoren.mbs.services.rest.util;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWiring;

public final class ReflectionUtils {

	private ReflectionUtils() {}
	
	public static Class loadClass(String name, BundleContext context) throws ClassNotFoundException {
		// The package is the text before the last dot, e.g. "a.b.C" gives "a.b"; a null name or
		// one without a package fails at once.
		int index = name == null ? -1 : name.lastIndexOf('.');
		String packageName = index == -1 ? null : name.substring(0, index);
		if (packageName == null || packageName.length() == 0) throw new ClassNotFoundException(name);
		Bundle[] bundles = context.getBundles();
		// The first bundle in getBundles order whose wiring offers the package as a capability
		// loads the class. A ClassNotFoundException from that load propagates without trying
		// further bundles.
		for (Bundle bundle : bundles) {
			BundleWiring wiring = bundle.adapt(BundleWiring.class);
			// unresolved bundles have no wiring
			if (wiring == null) continue;
			List<BundleCapability> exportedPackages =  wiring.getCapabilities(BundleRevision.PACKAGE_NAMESPACE);
			for (BundleCapability exportedPackage : exportedPackages) {
				if (packageName.equals(exportedPackage.getAttributes().get(BundleRevision.PACKAGE_NAMESPACE))) {
					return bundle.loadClass(name);
				}
			}
		}
		throw new ClassNotFoundException(name);
	}
	
	public static Method getMethod(Class clazz, String name) {
		// -1 accepts any parameter count.
		return getMethod(clazz, name, -1);
	}
	
	public static Method getMethod(Class clazz, String name, int parametersCount) {
		// Returns the first public method, inherited ones included, with the name and count.
		// getMethods gives no particular order, so among overloads with the same count the pick is
		// not fixed.
		Method[] methods = clazz.getMethods();
		if (methods != null && methods.length > 0) {
			for (Method method : methods) {
				if (name.equals(method.getName())) {
					if (parametersCount < 0 || parametersCount == method.getParameterTypes().length) {
						return method;
					}
				}
			}
		}
		return null;
	}
	
	public static Method getMethod(Class clazz, String name, Class returnType, Class[] parameterTypes) {
		Method[] methods = clazz.getMethods();
		if (methods != null && methods.length > 0) {
			for (Method method : methods) {
				if (name.equals(method.getName())) {
					// Return and parameter types must match exactly; a subtype or boxed type does
					// not count.
					if (returnType.equals(method.getReturnType())) {
						if (Arrays.equals(parameterTypes, method.getParameterTypes())) {
							return method;
						}
					}
				}
			}
		}
		return null;
	}	
	
	public static Method getMethodDeclaredByInterface(Class clazz, String name, int parametersCount) {
		// A class is searched only through its directly implemented interfaces, each scanned with
		// getMethods, so their superinterfaces count too.
		if (clazz.isInterface()) {
			return getMethod(clazz, name, parametersCount);
		} else {
			Class[] interfaces = clazz.getInterfaces();
			if (interfaces != null && interfaces.length > 0) {
				for (Class interfacee : interfaces) {
					Method method = getMethod(interfacee, name, parametersCount);
					if (method != null) return method;
				}
			}
		}
		return null;
	}

	public static Method getMethodDeclaredByInterface(Class clazz, String name) {
		return getMethodDeclaredByInterface(clazz, name, -1);
	}	
	
	public static Method getMethodDeclaredByPublicClass(Class clazz, String name, int parametersCount) {
		// A Method taken from a public type can be invoked reflectively from other packages, so a
		// non-public class is searched through its interfaces and then its superclasses.
		if (Modifier.isPublic(clazz.getModifiers())) {
			return getMethod(clazz, name, parametersCount);
		} else {
			Class[] interfaces = clazz.getInterfaces();
			if (interfaces != null && interfaces.length > 0) {
				for (Class interfacee : interfaces) {
					Method method = getMethod(interfacee, name, parametersCount);
					if (method != null) return method;
				}
			}
			// interfaces have no superclass
			while ((clazz = clazz.getSuperclass()) != null && !Object.class.equals(clazz)) {
				// Walking up stops before Object; a public superclass is searched directly, a
				// non-public one through its interfaces.
				Method method = Modifier.isPublic(clazz.getModifiers()) ? getMethod(clazz, name, parametersCount) : getMethodDeclaredByInterface(clazz, name, parametersCount);
				if (method != null) return method;
			}
		}
		return null;
	}
	
	public static Method getMethodDeclaredByPublicSuperclass(Class clazz, String name) {
		return getMethodDeclaredByPublicClass(clazz, name, -1);
	}	
	
	public static Method getBeanFieldGetter(Class bean, String field) {
		// Example: field "active" looks for a no-argument getActive, then isActive, which counts
		// only if it returns boolean or Boolean. field must be non-empty.
		String name = "get" + Character.toUpperCase(field.charAt(0)) + field.substring(1);
		Method getter = getMethodDeclaredByPublicClass(bean, name, 0);
		if (getter == null) {
			name = "is" + Character.toUpperCase(field.charAt(0)) + field.substring(1);
			getter = getMethodDeclaredByPublicClass(bean, name, 0);
			if (getter != null) {
				Class returnType = getter.getReturnType();
				if (Boolean.class.equals(returnType) || boolean.class.equals(returnType)) return getter;
			}
			return null;
		}
		return getter;
	}	
	
	public static Method getBeanFieldSetter(Class bean, String field) {
		String setter = "set" + Character.toUpperCase(field.charAt(0)) + field.substring(1);
		// Only the name and a single parameter are checked, not the parameter's type.
		return getMethodDeclaredByPublicClass(bean, setter, 1);
	}	
	
	public static Type getBeanFieldGenericType(Class bean, String field) {
		 Method getter = getBeanFieldGetter(bean, field);
		 if (getter != null) {
			 // The generic return type keeps type arguments, e.g. a List<String> getter gives a
			 // ParameterizedType rather than List.
			 return getter.getGenericReturnType();
		 }
		 return null;
	}
	
	public static String[] getInheritedInterfaces(Class interfacce, Class... ignoredInterfaces) {
		// Returns null for null, a non-interface, or an interface listed in ignoredInterfaces.
		if (interfacce != null && interfacce.isInterface() && !BasicUtils.contanis(interfacce, ignoredInterfaces)) {
			List<String> inheritedIneterfaceNames = new LinkedList<String>();
			// The interface's own name comes first, followed by its superinterfaces in depth-first
			// order.
			inheritedIneterfaceNames.add(interfacce.getName());
			getInheritedInterfaces(interfacce, inheritedIneterfaceNames, ignoredInterfaces);
			if (!inheritedIneterfaceNames.isEmpty()) {
				String[] inheritedIneterfacesArray = new String[inheritedIneterfaceNames.size()];
				return inheritedIneterfaceNames.toArray(inheritedIneterfacesArray);
			}
		}
		return null;
	}
	
	public static Type getGenericInterfaceParameterType(Class<?> clazz, Class<?> rawType)
	{
		// Climbs from clazz through its superclasses. A parameterized interface whose raw type is
		// rawType yields its first type argument, e.g. a class implementing Comparable<String>
		// with rawType Comparable gives String.
		while (clazz != null)
		{
			
			Type[] interfaceTypes = clazz.getGenericInterfaces();
			for (Type interfaceType : interfaceTypes)
			{
				if (interfaceType instanceof ParameterizedType)
				{
					ParameterizedType parametirizedType = (ParameterizedType)interfaceType;
					if (parametirizedType.getRawType() == rawType)
					{
						return parametirizedType.getActualTypeArguments()[0];
					}
				} else
				{
					// A non-parameterized interface is a Class, so its own superinterfaces are
					// searched recursively.
					Type subType = getGenericInterfaceParameterType((Class)interfaceType, rawType);
					if (subType != null)
					{
						return subType;
					}
				}
			}
			clazz = clazz.getSuperclass();
		}
		return null;
	}
	
	/**
	 * This methods tests whether the values generated by <code>type</code> can be applied to Java field of <code>clazz</code>.
	 * In the case that <code>type</code> generates values that can not be directly applied to <code>clazz</code> it returns false.
	 *   
	 * @param type The type generating the values.
	 * @param clazz The class of the target field.
	 * @return Whether the values can be applied.
	 */
	public static boolean isAssignableFrom(Type type, Class<?> clazz) {
		// For array targets the components are compared recursively. An array target against a
		// non-array type, even Object, gives false.
		if (clazz.isArray()) {
			// compare component by component
			if (type instanceof GenericArrayType) {
				GenericArrayType genArrType = (GenericArrayType) type;
				Class<?> component = clazz.getComponentType();
				return isAssignableFrom(genArrType.getGenericComponentType(), component);
			} else if (type instanceof Class && ((Class)type).isArray()) {
				return isAssignableFrom(((Class)type).getComponentType(), clazz.getComponentType());
			}
		} else if (!(type instanceof GenericArrayType)) {
			Class<?> typeClass = getTypeClass(type);  
			// Assignable when the type's class is Object or a supertype of clazz, e.g. type
			// List<String> with clazz ArrayList gives true.
			if ((typeClass != null) && (typeClass == Object.class || typeClass.isAssignableFrom(clazz))) {
				return true;
			}
		} 
		return false;
	}
	
	/**
	 * This method provides the class of the provided type which can be in any representation acceptable by the java compiler. If unable to provide valid
	 * class information <code>null</code> is returned.
	 * @param classType The type to resolve.
	 * @return class of this type
	 */
	public static Class<?> getTypeClass(Type classType) {
		
		// simple class 
		if (isClass(classType)) {
			return (Class<?>) classType;
		}
		
		// A parameterized type resolves to its raw class, e.g. List<String> to List.
		Class<?> parameterizedType = getRawTypeIfParameterized(classType);
		if (parameterizedType != null) {
			return parameterizedType;
		}
		
		Class<?> arrayType = getGenericArrayType(classType);
		if (arrayType != null) {
			return arrayType;
		}
		
		if (isTypeVariable(classType)) {
			// A type variable resolves through its first bound, e.g. T extends Number gives
			// Number.
			return getTypeClass(((TypeVariable<?>)classType).getBounds()[0]);
		}
		
		if (isWildcardType(classType)) {
			// A wildcard resolves through its first upper bound, so both ? and ? super X give
			// Object.
			return getTypeClass(((WildcardType)classType).getUpperBounds()[0]);
		}
		return null;
	}
	
	private static boolean isWildcardType(Type classType)
	{
		return classType instanceof WildcardType;
	}
	
	private static boolean isTypeVariable(Type classType)
	{
		return classType instanceof TypeVariable;
	}

	private static Class<?> getGenericArrayType(Type classType)
	{
		if (!(classType instanceof GenericArrayType)) {
			return null;
		}
		
		GenericArrayType genericArrayType = (GenericArrayType) classType;
		Class<?> aClass = getTypeClass(genericArrayType.getGenericComponentType());
		// A zero-length array of the resolved component supplies the array class, e.g. List[] for
		// List<String>[].
		Object newInstance = Array.newInstance(aClass, 0);
		return newInstance.getClass();
	}

	private static Class<?> getRawTypeIfParameterized(Type classType)
	{
		if (!(classType instanceof ParameterizedType)) {
			return null;
		}
		ParameterizedType type = (ParameterizedType) classType;
		return (Class<?>) type.getRawType();
	}

	private static boolean isClass(Type classType)
	{
		return classType instanceof Class<?>;
	}

	private static void getInheritedInterfaces(Class interfacce, List<String> inheritedIneterfaceNames, Class... ignoredInterfaces) {
		Class[] interfaces = interfacce.getInterfaces();
		if (interfaces != null && interfaces.length > 0) {
			for (Class inheritedInterface : interfaces) {
				// Skipping an ignored interface also skips its superinterfaces, and the name check
				// keeps an interface reached by two paths from being listed twice.
				if (!BasicUtils.contanis(inheritedInterface, ignoredInterfaces) && !inheritedIneterfaceNames.contains(inheritedInterface.getName())) {
					inheritedIneterfaceNames.add(inheritedInterface.getName());
					getInheritedInterfaces(inheritedInterface, inheritedIneterfaceNames, ignoredInterfaces);
				}
			}
		}
	}
	
}
