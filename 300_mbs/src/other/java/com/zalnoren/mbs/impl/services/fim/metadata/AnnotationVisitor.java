package com.zalnoren.mbs.impl.services.fim.metadata;

import com.zalnoren.mbs.impl.services.fim.core.Activator;
import com.zalnoren.mbs.impl.services.fim.util.Dispatcher;
import com.zalnoren.mbs.impl.services.fim.util.TypeCreationWrapper;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.FunctionalItemFactory;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Ignore;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.metadata.BeanMetadata;
import com.zalnoren.mbs.services.fim.metadata.EnumConstMetadata;
import com.zalnoren.mbs.services.fim.metadata.FieldMetadata;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;
import com.zalnoren.mbs.services.fim.metadata.OperationMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.util.benchmark.BenchmarkUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleWiring;

/**
 * The utility class that reads or parses the java annotation of a java class.
 * 
 */
public final class AnnotationVisitor {

	private static final BeanMetadata emptyBeanMetadata = new BeanMetadata(GenericTypeUtil.EMPTY_VERSION, Collections.EMPTY_MAP);
	private static final BeanMetadata typeMetdata = new BeanMetadata("1.0.0", Collections.EMPTY_MAP); //$NON-NLS-1$
	private static final ItemMetadata functionalItemMeta = new ItemMetadata("Functional Item", null, "1.0.0", Collections.singletonList(FunctionalItem.class.getName()), Collections.EMPTY_MAP, Collections.EMPTY_MAP, Collections.EMPTY_MAP);  //$NON-NLS-1$//$NON-NLS-2$

	private static final Set<String> fiOperationNames;
	static {
		Set<String> opNames = new HashSet<String>(8, 1.0f);
		opNames.add("getUID");  //$NON-NLS-1$
		opNames.add("getName");  //$NON-NLS-1$
		opNames.add("setName");  //$NON-NLS-1$
		opNames.add("getTags");  //$NON-NLS-1$
		opNames.add("setTags");  //$NON-NLS-1$
		opNames.add("getObjectClass");  //$NON-NLS-1$
		opNames.add("getAttributes");  //$NON-NLS-1$
		opNames.add("getItemMetadata");  //$NON-NLS-1$
		fiOperationNames = Collections.unmodifiableSet(opNames);
	}

	private static final Set<String> fiPropertyNames;
	static {
		Set<String> propNames = new HashSet<String>(6, 1.0f);
		propNames.add("uID");  //$NON-NLS-1$
		propNames.add("name");  //$NON-NLS-1$
		propNames.add("tags");  //$NON-NLS-1$
		propNames.add("objectClass");  //$NON-NLS-1$
		propNames.add("attributes");  //$NON-NLS-1$
		propNames.add("class");  //$NON-NLS-1$
		fiPropertyNames = Collections.unmodifiableSet(propNames);
	}

	private AnnotationVisitor() {
		super();
	}

	/**
	 * Get meta data of the @Item interface.
	 * 
	 * @param clazz
	 *            A functional item interface.
	 * 
	 * @return The meta data of the @Item interface.
	 * 
	 * @throws IllegalArgumentException
	 *             if failed to parse the @Item interface.
	 */
	public static ItemMetadata getItemMetadata(Class<?> clazz) {
		// Null, primitive and ignored classes yield null rather than an exception. A cache hit
		// skips the parsing and any export check.
		if (clazz == null || clazz.isPrimitive() || GenericTypeUtil.isIgnored(clazz)) {
			return null;
		}

		ItemMetadata md = getItemMetadata0(clazz);
		if (md != null) {
			return md;
		}

		try {
			return collectFIMetadata(clazz, true);			
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Failed to parse metadata for " + quoteName(clazz), e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Get an @Item interfaces that are implemented by the passed class.
	 * 
	 * @param clazz
	 *            A functional item interface or class.
	 * 
	 * @return the @Item interfaces that are implemented by the passed class.
	 */
	public static List<Class<?>> getItemInterfaces(Class<?> clazz) {
		return getItemInterfaces(clazz, true);
	}

	/**
	 * Get an @Item interfaces that are implemented by the passed class. The method
	 * getItemInterfaces(clazz) calls this method with the parameter checkMainInterface=true.
	 * 
	 * @param clazz
	 *            A functional item interface or class.
	 * @param checkMainInterface
	 *            if true then checks to determine whether the exported functional
	 *            item is not included.
	 * 
	 * @return the @Item interfaces that are implemented by the passed class.
	 */
	private static List<Class<?>> getItemInterfaces(Class<?> clazz, boolean checkMainInterface) {
		if (clazz == null || clazz.isPrimitive() || GenericTypeUtil.isIgnored(clazz)) {
			return null;
		}

		List<Class<?>> result = new ArrayList<Class<?>>(4);
		collectFIInterfaces(clazz, result);

		if (!result.isEmpty()) {
			Class<?> mainInterface = result.get(0);

			if (checkMainInterface && !isPackageExported(mainInterface)) {
				throw new IllegalArgumentException("Class " + quoteName(mainInterface) + " is an @Item interface that is not exported"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// A concrete class may implement several @Item interfaces only if all of them are
			// supertypes of the main one. For example, with main interface B extending A, the list
			// [B, A] passes, but [B, C] with an unrelated C throws.
			if (!clazz.isInterface() && result.size() > 1) {
				for (int i = 1; i < result.size(); i++) {
					Class<?> cl = result.get(i);
					if (!cl.isAssignableFrom(mainInterface)) {
						throw new IllegalArgumentException("Class " + quoteName(clazz) + " extends multiple unrelated @Item interfaces " + quoteName(cl) + " and " + quoteName(mainInterface)); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
					}
				}
			}
		}

		// FunctionalItem itself is never collected by collectFIInterfaces, so it is appended last
		// here for any class assignable to it. A class that only implements FunctionalItem
		// therefore yields the one-element list [FunctionalItem].
		if (FunctionalItem.class.isAssignableFrom(clazz)) {
			result.add(FunctionalItem.class);
		}

		return result.isEmpty() ? null : result;
	}

	/**
	 * Get bean meta data from the specified class. If the specified class is a
	 * bean class then a BeanMetadata object will be returned.
	 * 
	 * @param clazz
	 *            The class to parse.
	 * @return BeanMetadata if exist otherwise null if the passed class is not a
	 *         bean class
	 * @throws IllegalArgumentException
	 */
	public static BeanMetadata getBeanMetadata(Class<?> clazz) {

		if (clazz == null || clazz.isPrimitive()) {
			return null;
		}

		Class<?> innerType = GenericTypeUtil.parseElementType(clazz);
		// Object, Void, enums, generic and numeric types are not beans. Ignored classes give empty
		// bean metadata, while functional item types give null.
		if ((innerType == Object.class) || (innerType == Void.class) || innerType.isEnum() || MetadataUtil.isGeneric(innerType) || NumericUtil.isNumeric(innerType)) {
			return null;
		}

		if (GenericTypeUtil.isIgnored(clazz)) {
			return emptyBeanMetadata;
		}

		if (GenericTypeUtil.isFunctionalItem(clazz)) {
			return null;
		}

		BeanMetadata md = getBeanMetadata0(clazz);
		if (md != null) {
			return md;
		}

		try {
			// A fresh cycle-guard set is used for each top-level lookup. The input flag is false,
			// so the top-level bean is not checked for writable use.
			return createBeanFieldMetadata(clazz, new HashSet<Class<?>>(2, 1f), false);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Failed to parse metadata for bean class " + quoteName(clazz), e); //$NON-NLS-1$
		}
	}

	/**
	 * Get TypeCreationWrapper that is the type constructor.
	 * 
	 * @param clazz
	 *            The class object to create.
	 * 
	 * @return TypeCreationWrapper representing constructor already defined.
	 */
	public static <T> TypeCreationWrapper<T> getCreationWrapper(Class<T> clazz) {
		// The cached wrapper is returned without checking the type parameter, so one wrapper must
		// be stored per class.
		TypeCreationWrapper md = getCreationWrapper0(clazz);
		if (md != null) {
			return md;
		}

		try {
			BeanMetadata bf = getBeanMetadata(clazz);
			if (bf == null) {
				return null;
			}

			// A wrapper is created and cached only for classes that have bean metadata. Otherwise
			// null is returned and nothing is cached, so the lookup repeats each time.
			TypeCreationWrapper<T> cw = new TypeCreationWrapper<T>(clazz, bf);
			putCreationWrapper0(clazz, cw);
			return cw;
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Failed to parse creation properties for bean class " + quoteName(clazz), e); //$NON-NLS-1$
		}
	}

	/**
	 * Get meta data for java bean ItemMetadata from cache.
	 * 
	 * @param clazz
	 *            The java bean class to add.
	 * 
	 * @return The meta data or null if not exist.
	 */
	private static ItemMetadata getItemMetadata0(Class<?> clazz) {
		MetadataCache cache = Activator.getMetadataCache();
		return cache.getItemMetadata(clazz);
	}

	/**
	 * Get meta data for java bean from cache.
	 * 
	 * @param clazz
	 *            The java bean class to add.
	 * 
	 * @return The meta data or null if not exist.
	 */
	private static BeanMetadata getBeanMetadata0(Class<?> clazz) {
		MetadataCache cache = Activator.getMetadataCache();
		return cache.getBeanMetadata(clazz);
	}

	/**
	 * Get the TypeCreationWrapper for java bean. The creation wrapper used to create
	 * the instance of the Item.
	 * 
	 * @param clazz
	 *            The java bean class to add.
	 * 
	 * @return TypeCreationWrapper.
	 */
	private static TypeCreationWrapper getCreationWrapper0(Class<?> clazz) {
		MetadataCache cache = Activator.getMetadataCache();
		return cache.getCreationWrapper(clazz);
	}

	/**
	 * Get enum metadata for java bean from cache.
	 * 
	 * @param clazz
	 *            The java bean class to add.
	 * 
	 * @return The List of enum or null of not exist.
	 */
	private static List<EnumConstMetadata> getEnumConstMetadata0(Class<?> clazz) {
		MetadataCache cache = Activator.getMetadataCache();
		return cache.getEnumConstants(clazz);
	}

	/**
	 * Put the ItemMetadata for java bean to cache.
	 * 
	 * @param clazz
	 *            The java bean class to add.
	 * @param md
	 *            The ItemMetadata to add to the cache.
	 */
	private static void putItemMetadata0(Class<?> clazz, ItemMetadata md) {
		MetadataCache cache = Activator.getMetadataCache();
		cache.putItemMetadata(clazz, md);
	}

	/**
	 * Put the BeanMetadata for java bean to cache.
	 * 
	 * @param clazz
	 *            The java bean class to add.
	 * @param bean
	 *            The metadata to add to the cache.
	 */
	private static void putBeanMetadata0(Class<?> clazz, BeanMetadata bean) {
		MetadataCache cache = Activator.getMetadataCache();
		cache.putBeanMetadata(clazz, bean);
	}

	/**
	 * Put the TypeCreationWrapper for java bean to cache.
	 * 
	 * @param clazz
	 *            The java bean class to add.
	 * @param cw
	 *            The TypeCreationWrapper to add to the cache.
	 */
	private static void putCreationWrapper0(Class<?> clazz, TypeCreationWrapper cw) {
		MetadataCache cache = Activator.getMetadataCache();
		cache.putCreationWrapper(clazz, cw);
	}

	/**
	 * Add the java bean enum constants to cache.
	 * 
	 * @param clazz
	 *            The java bean class to add.
	 * @param constants
	 *            The java bean enum constants to add.
	 */
	private static void putEnumConstMetadata0(Class<?> clazz, List<EnumConstMetadata> constants) {
		MetadataCache cache = Activator.getMetadataCache();
		cache.putEnumConstants(clazz, constants);
	}

	/**
	 * Recursively visit and collect the @Item interface of the specified class. Note
	 * that the method recursively invokes itself to collects the @Item interface
	 * that the ITEM class may extends.
	 * 
	 * @param clazz
	 *            The ITEM class to determine whether is @Item interface.
	 * @param result
	 *            The @Item interface for the specified clazz.
	 */
	private static void collectFIInterfaces(Class<?> clazz, List<Class<?>> result) {
		// FunctionalItem and Object end the recursion. FunctionalItem is added separately by
		// getItemInterfaces, so it never becomes the main interface.
		if (clazz == Object.class || clazz == FunctionalItem.class) {
			return;
		}

		if (GenericTypeUtil.isIgnored(clazz)) {
			return;
		}

		if (clazz.isInterface()) {
			int mods = clazz.getModifiers();
			// Only the first @Item interface found may come from an unexported package; every
			// later one must be exported to be collected. The first entry becomes the main
			// interface, and getItemInterfaces itself rejects it when it is not exported and
			// checking is requested.
			if (Modifier.isPublic(mods) && clazz.isAnnotationPresent(Item.class) && !clazz.isAnnotationPresent(Ignore.class) && !result.contains(clazz) && (result.isEmpty() || isPackageExported(clazz))) {
				result.add(clazz);
			}
		}

		// Walks the class and every superclass, so interfaces implemented anywhere up the
		// hierarchy are visited depth first in declaration order. That order decides which
		// interface lands at index 0 and becomes the main one.
		for (Class<?> tmp = clazz; tmp != null; tmp = tmp.getSuperclass()) {
			Class<?>[] interfaces = tmp.getInterfaces();
			for (int i = 0; i < interfaces.length; i++) {
				collectFIInterfaces(interfaces[i], result);
			}
		}
	}

	/**
	 * Recursively visit and collect the meta data about the specified class. Note
	 * that the method recursively invokes itself to collect information about
	 * super classes and interfaces.
	 * 
	 * @param clazz
	 *            The ITEM class to parse.
	 * @param checkMainInterface
	 *            if true then checks to determine whether the exported functional
	 *            item is not included.
	 * 
	 * @return The ItemMetadata of the specified class.
	 */
	private static ItemMetadata collectFIMetadata(Class<?> clazz, boolean checkMainInterface) {
		if (clazz == Object.class) {
			return null;
		}

		if (GenericTypeUtil.isIgnored(clazz)) {
			return null;
		}

		if (clazz == FunctionalItem.class) {
			return functionalItemMeta;
		}

		ItemMetadata imd = getItemMetadata0(clazz);
		if (imd != null) {
			return imd;
		}

		BenchmarkUtil bench = null;
		if (checkMainInterface) {
			bench = Activator.getBenchUtil();
			if (bench != null) {
				bench.begin("AnnotationsVisitor.collectFIMetadata", new String[] { clazz.getName() }); //$NON-NLS-1$
			}
		}

		try {
			Class<?> annCont = clazz;
			Map<String, PropertyMetadata> pmd = new HashMap<String, PropertyMetadata>(10, 1.0f);
			Map<String, OperationMetadata> omd = new HashMap<String, OperationMetadata>(5, 1.0f);

			ItemMetadata mainInterfaceMeta = null;
			for (Class<?> tmp = clazz; tmp != null; tmp = tmp.getSuperclass()) {
				Class<?>[] interfaces = tmp.getInterfaces();
				// On an @Item interface the super-interfaces only contribute merged members, and
				// the interface keeps itself as the annotation container. On a class or a plain
				// interface the first super-interface that yields metadata takes over as the
				// container whose annotations describe the item.
				boolean findFIInterface = (!tmp.isInterface() || !tmp.isAnnotationPresent(Item.class));
				for (int i = 0; i < interfaces.length; i++) {
					// Nested calls pass false, so only the outermost call checks that the main
					// interface is exported and records benchmark timings.
					ItemMetadata md = collectFIMetadata(interfaces[i], false);
					if (md != null) {
						// The annCont == clazz test means only the first interface that yields
						// metadata becomes the main one. Later interfaces still have their
						// properties and operations merged, but they do not replace it.
						if (findFIInterface && annCont == clazz) {
							annCont = interfaces[i];
							mainInterfaceMeta = md;
						}
						mergeProperties(pmd, md.getProperties());
						mergeOperations(omd, md.getOperations());
					}
				}
			}

			if (annCont == FunctionalItem.class) {
				return functionalItemMeta;
			}

			if (!annCont.isInterface()) {
				return null;
			}

			// When the container is an interface without @Item, the main interface's metadata is
			// reused if there is one. If nothing was found at all, null is returned. A non-@Item
			// interface that only inherited members falls through and gets metadata with a null
			// name, description and version.
			boolean isFi = annCont.isAnnotationPresent(Item.class);
			if (!isFi) {
				if (mainInterfaceMeta != null) {
					return mainInterfaceMeta;
				} else if (pmd.isEmpty() && omd.isEmpty()) {
					return mainInterfaceMeta;
				}
			}

			String name = isFi ? GenericTypeUtil.parseItemName(annCont) : null;
			String description = isFi ? GenericTypeUtil.parseDescription(annCont) : null;
			String ver = isFi ? GenericTypeUtil.parseVersion(annCont) : null;
			Map<String, String> attr = isFi ? GenericTypeUtil.parseAttributes(annCont) : Collections.EMPTY_MAP;

			// Fields and methods are only visited on an @Item interface that is itself the
			// container. Members of inherited interfaces arrive through the merges above, already
			// built from their own calls.
			if (annCont == clazz && isFi) {
				Map<String, PropertyMetadataHolder> properties = visitFIFields(annCont);
				Map<String, Method> operations = visitFIMethods(annCont, properties);

				mergeProperties(pmd, createProperties(properties));
				mergeOperations(omd, createOperations(operations, properties));
			}

			pmd = pmd.isEmpty() ? Collections.EMPTY_MAP : Collections.unmodifiableMap(pmd);
			omd = omd.isEmpty() ? Collections.EMPTY_MAP : Collections.unmodifiableMap(omd);

			List<String> objClasses = null;
			List<Class<?>> interfaces = getItemInterfaces(clazz, checkMainInterface);
			if (interfaces != null) {
				if (interfaces.size() == 1) {
					objClasses = Collections.singletonList(interfaces.get(0).getName());
				} else {
					objClasses = new ArrayList<String>(interfaces.size());
					for (Class<?> cl : interfaces) {
						objClasses.add(cl.getName());
					}
					objClasses = Collections.unmodifiableList(objClasses);
				}
			}

			imd = new ItemMetadata(name, description, ver, objClasses, pmd, omd, attr);
			// The result is cached under the queried class, not under the container, so a later
			// lookup for the same class returns it before any reflection work is done.
			putItemMetadata0(clazz, imd);

			return imd;

		} finally {
			// This must match the begin call exactly. Only the outermost call with a benchmark
			// utility opened a measurement, so this end is reached on every return or exception
			// from that call and no other.
			if (checkMainInterface && bench != null) {
				bench.end("AnnotationsVisitor.collectFIMetadata"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Return a map of OperationMetadata type objects.
	 * 
	 * @param operations
	 *            map of all operations previsouly defined for the passed class.
	 * @param properties
	 *            map of all properties previsouly defined for the passed class.
	 * 
	 * @return a map of OperationMetadata type objects.
	 */
	private static Map<String, OperationMetadata> createOperations(Map<String, Method> operations, Map<String, PropertyMetadataHolder> properties) {
		// An operation map with no entries yields null, which mergeOperations accepts as empty.
		if (operations == null || operations.isEmpty()) {
			return null;
		}

		Collection<Method> opts = operations.values();
		if (opts.size() == 1) {
			Method m = opts.iterator().next();
			try {
				return Collections.singletonMap(m.getName(), createOperation(m, properties));
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("Failed to parse metadata for operation " + quoteName(m) + " of " + quoteName(m.getDeclaringClass()), e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else {
			Map<String, OperationMetadata> result = new HashMap<String, OperationMetadata>(opts.size(), 1f);
			for (Method m : opts) {
				try {
					result.put(m.getName(), createOperation(m, properties));
				} catch (IllegalArgumentException e) {
					throw new IllegalArgumentException("Failed to parse metadata for operation " + quoteName(m) + " of " + quoteName(m.getDeclaringClass()), e); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			return Collections.unmodifiableMap(result);
		}
	}

	/**
	 * Create a OperationMetadata interface for a specific Method param method to be
	 * created.
	 * 
	 * @param method
	 *            The method to create.
	 * @param properties
	 *            The properties previously defined for this class.
	 * 
	 * @return OperationMetadata for the passed method.
	 */
	private static OperationMetadata createOperation(Method method, Map<String, PropertyMetadataHolder> properties) {
		// Parameter types of methods declared by FunctionalItemFactory are parsed in special mode.
		boolean isSpecial = method.getDeclaringClass() == FunctionalItemFactory.class;
		String asyncStProp = GenericTypeUtil.parseStatus(method);
		if (asyncStProp != null) {
			PropertyMetadataHolder prop = properties != null ? properties.get(asyncStProp) : null;
			GenericTypeUtil.verifyAsyncStatusProperty(asyncStProp, prop);
		}

		List<TypeMetadata> pmetadata = null;
		String description = GenericTypeUtil.parseDescription(method);
		Map<String, String> attr = GenericTypeUtil.parseAttributes(method);

		Type[] genericParameters = method.getGenericParameterTypes();
		// When a method has parameters, the annotation array has one entry per parameter, so
		// annotations[i] lines up with genericParameters[i].
		if (genericParameters.length == 0) {
			pmetadata = Collections.EMPTY_LIST;
		} else {
			Annotation[][] annotations = method.getParameterAnnotations();
			if (genericParameters.length == 1) {
				Class<?>[] typeArray = GenericTypeUtil.parseTypeArray(genericParameters[0], isSpecial);
				pmetadata = Collections.singletonList(createParameterMetadata(typeArray, annotations[0]));
			} else {
				List<TypeMetadata> paramMetadata = new ArrayList<TypeMetadata>(genericParameters.length);
				for (int i = 0; i < genericParameters.length; i++) {
					Class<?>[] ta = GenericTypeUtil.parseTypeArray(genericParameters[i], isSpecial);
					paramMetadata.add(createParameterMetadata(ta, annotations[i]));
				}
				pmetadata = Collections.unmodifiableList(paramMetadata);
			}
		}

		Class<?>[] rt = GenericTypeUtil.parseTypeArray(method.getGenericReturnType(), false);

		TypeMetadata returnMd = createReturnMetadata(rt, method);

		return new OperationMetadata(method, description, pmetadata, returnMd, asyncStProp, attr);
	}

	/**
	 * Create a map of PropertyMetadata type objects.
	 * 
	 * @param properties
	 *            map of all properties previsouly defined for the passed class.
	 * 
	 * @return a map of PropertyMetadata type objects.
	 */
	private static Map<String, PropertyMetadata> createProperties(Map<String, PropertyMetadataHolder> properties) {
		if (properties == null || properties.isEmpty()) {
			return Collections.EMPTY_MAP;
		}

		Collection<PropertyMetadataHolder> props = properties.values();
		if (props.size() == 1) {
			PropertyMetadataHolder p = props.iterator().next();
			try {
				return Collections.singletonMap(p.getName(), createProperty(p, properties));
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("Failed to parse metadata for property " + quoteName(p.getName()) + " of " + quoteName(p.getField().getDeclaringClass()), e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else {
			Map<String, PropertyMetadata> result = new HashMap<String, PropertyMetadata>(props.size(), 1f);
			for (PropertyMetadataHolder p : props) {
				try {
					result.put(p.getName(), createProperty(p, properties));
				} catch (IllegalArgumentException e) {
					throw new IllegalArgumentException("Failed to parse metadata for property " + quoteName(p.getName()) + " of " + quoteName(p.getField().getDeclaringClass()), e); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			return Collections.unmodifiableMap(result);
		}
	}

	/**
	 * Create PropertyMetadata from the passed property holder.
	 * 
	 * @param p
	 *            The property to create.
	 * @param props
	 *            The properties previously defined for this class.
	 * 
	 * @return PropertyMetadata for the passed property.
	 */
	private static PropertyMetadata createProperty(PropertyMetadataHolder p, Map<String, PropertyMetadataHolder> props) {
		// The readable and writable flags come from the @Property access. Each needs an accessor
		// found by visitFIMethods, or the property is rejected here and not when it is first used.
		if (p.isReadable() && p.getGetter() == null) {
			throw new IllegalArgumentException("Property is readable but it has no getter"); //$NON-NLS-1$
		}

		if (p.isWritable() && p.getSetter() == null) {
			throw new IllegalArgumentException("Property is writable but it has no setter"); //$NON-NLS-1$
		}

		// The async status property must be a different, existing property, and only a property
		// with a setter can report an async status.
		String asyncStProp = p.getAsyncStatusProp();
		if (asyncStProp != null) {
			if (asyncStProp.equals(p.getName())) {
				throw new IllegalArgumentException("Property  cannot be for AsyncStatus property for itself"); //$NON-NLS-1$
			}

			if (p.getSetter() == null) {
				throw new IllegalArgumentException("Only a writable property can be asynchronously set"); //$NON-NLS-1$
			}

			GenericTypeUtil.verifyAsyncStatusProperty(asyncStProp, props.get(asyncStProp));
		}

		Class<?>[] typeArray = p.getType();

		Class<?> elementType = GenericTypeUtil.parseElementType(typeArray);
		// A property that is only eventable has no getter or setter from which to infer its type,
		// so its @Property type must not be void.
		if (GenericTypeUtil.isVoid(elementType) && p.isEventable() && !p.isReadable() && !p.isWritable()) {
			throw new IllegalArgumentException("Property that is only eventable must have type attribute"); //$NON-NLS-1$
		}
		boolean input = p.getSetter() != null;

		AnnotatedElement element = p.getField();
		String description = GenericTypeUtil.parseDescription(element);
		Map<String, String> attr = GenericTypeUtil.parseAttributes(element);

		// The type checks run in a fixed order: Java enum, @Enum constant set, generic, numeric,
		// functional item, then bean. A @Enum annotation only applies when the element type is not
		// already a Java enum.
		if (elementType.isEnum()) {
			// enum
			List<EnumConstMetadata> enums = parseJavaEnum((Class) elementType);
			return PropertyMetadata.createEnumPropertyMetadata(p.getName(), typeArray, enums, description, p.getGetter(), p.getSetter(), p.isEventable(), asyncStProp, attr);
		}

		com.zalnoren.mbs.services.fim.annotations.Enum enumType = element.getAnnotation(com.zalnoren.mbs.services.fim.annotations.Enum.class);
		if (enumType != null) {
			// fake enum
			List<EnumConstMetadata> enums = NumericUtil.parseFakeEnum(enumType);
			return PropertyMetadata.createEnumPropertyMetadata(p.getName(), typeArray, enums, description, p.getGetter(), p.getSetter(), p.isEventable(), asyncStProp, attr);
		}

		if (MetadataUtil.isGeneric(elementType)) {
			return PropertyMetadata.createGenericPropertyMetadata(p.getName(), typeArray, description, p.getGetter(), p.getSetter(), p.isEventable(), asyncStProp, attr);
		}

		if (NumericUtil.isNumeric(elementType)) {
			NumericUtil.verifyNumericType(elementType, input);

			Numeric numeric = element.getAnnotation(Numeric.class);

			Number min = NumericUtil.parseMin(elementType, numeric == null ? null : numeric.min());
			Number max = NumericUtil.parseMax(elementType, numeric == null ? null : numeric.max());
			Number step = NumericUtil.parseStep(elementType, numeric == null ? null : numeric.step());

			return PropertyMetadata.createNumericPropertyMetadata(p.getName(), typeArray, min, max, step, description, p.getGetter(), p.getSetter(), p.isEventable(), asyncStProp, attr);
		}

		if (GenericTypeUtil.isFunctionalItem(elementType)) {
			return PropertyMetadata.createItemPropertyMetadata(p.getName(), typeArray, description, p.getGetter(), p.getSetter(), p.isEventable(), asyncStProp, attr);
		}

		BeanMetadata beanFields = emptyBeanMetadata;
		// Number itself is treated as an opaque bean with no fields and is not reflected.
		if (Number.class != elementType) {
			beanFields = createBeanFieldMetadata(elementType, new HashSet<Class<?>>(3, 1f), false);
		}

		return PropertyMetadata.createBeanPropertyMetadata(p.getName(), typeArray, beanFields, description, p.getGetter(), p.getSetter(), p.isEventable(), asyncStProp, attr);
	}

	/**
	 * Merge the previously found operation with the same name with the new detected
	 * operations for the same name.
	 * 
	 * @param dest
	 *            The destination map of new OperationMetadata.
	 * @param src
	 *            The source map of newly detected OperationMetadata.
	 */
	private static void mergeOperations(Map<String, OperationMetadata> dest, Map<String, OperationMetadata> src) {
		if (src == null || src.isEmpty()) {
			return;
		}

		for (Map.Entry<String, OperationMetadata> op : src.entrySet()) {
			// The later definition wins in the map, but a redefinition is only accepted when both
			// methods come from the same declaring interface. That happens when the same interface
			// is reached by two paths in the hierarchy; any other redefinition is an illegal
			// override.
			OperationMetadata old = dest.put(op.getKey(), op.getValue());
			if (old != null) {
				Class<?> redefClass = MetadataUtil.getOperationMethod(op.getValue()).getDeclaringClass();
				Class<?> defClass = MetadataUtil.getOperationMethod(old).getDeclaringClass();
				if (defClass != redefClass) {
					throw new IllegalArgumentException("Interface " + quoteName(redefClass) + " attempts to override annotated method " + quoteName(old.getName()) + " of interface " + quoteName(defClass)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
			}
		}
	}

	/**
	 * Merge the previously found property with the same name with the new detected
	 * property for the same name.
	 * 
	 * @param dest
	 *            The destination map of new PropertyMetadata.
	 * @param src
	 *            The source map of newly detected PropertyMetadata.
	 */
	private static void mergeProperties(Map<String, PropertyMetadata> dest, Map<String, PropertyMetadata> src) {
		// The src map must not be null. createProperties returns an empty map rather than null, so
		// this holds for all callers here.
		if (src.isEmpty()) {
			return;
		}

		for (Map.Entry<String, PropertyMetadata> prop : src.entrySet()) {
			PropertyMetadata old = dest.put(prop.getKey(), prop.getValue());
			if (old == null) {
				continue;
			}

			// When the earlier property has a getter, the new one must have a getter from the same
			// declaring class. When it has none, the two must at least agree on their type
			// classes, or the merge fails.
			Method oldGetter = MetadataUtil.getGetter(old);
			if (oldGetter != null) {
				Class<?> defClass = oldGetter.getDeclaringClass();
				Method newGetter = MetadataUtil.getGetter(prop.getValue());
				Class<?> redefClass = newGetter != null ? newGetter.getDeclaringClass() : null;
				if (defClass != redefClass) {
					throw new IllegalArgumentException("Interface " + (redefClass == null ? null : quoteName(redefClass)) + " attempts to override annotated property " + quoteName(old.getName()) + " of interface " + quoteName(defClass)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
			} else {
				List<Class<?>> oldPropType = MetadataUtil.getTypeClasses(old);
				List<Class<?>> newPropType = MetadataUtil.getTypeClasses(prop.getValue());
				if (!oldPropType.equals(newPropType)) {
					throw new IllegalArgumentException("Attempting to override annotated property " + quoteName(old.getName())); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Create a return value TypeMetadata for the list type array representing the
	 * return value of the passed method.
	 * 
	 * @param typeArray
	 *            the list of Class types representing the return value of the
	 *            passed method.
	 * @param method
	 *            the method whose return value is described.
	 * 
	 * @return the return value TypeMetadata of the passed method.
	 */
	private static TypeMetadata createReturnMetadata(Class<?>[] typeArray, Method method) {
		Class<?> elementType = GenericTypeUtil.parseElementType(typeArray);
		// Void methods have no return metadata, so OperationMetadata gets null for them.
		if (GenericTypeUtil.isVoid(elementType)) {
			return null;
		}

		if (elementType.isEnum()) {
			// enum
			List<EnumConstMetadata> enums = parseJavaEnum((Class) elementType);
			return TypeMetadata.createEnumTypeMetadata(typeArray, enums, null);
		}

		com.zalnoren.mbs.services.fim.annotations.Enum enumType = method.getAnnotation(com.zalnoren.mbs.services.fim.annotations.Enum.class);
		if (enumType != null) {
			// fake enum
			List<EnumConstMetadata> enums = NumericUtil.parseFakeEnum(enumType);
			return TypeMetadata.createEnumTypeMetadata(typeArray, enums, null);
		}

		if (MetadataUtil.isGeneric(elementType)) {
			return TypeMetadata.createGenericTypeMetadata(typeArray, null);
		}

		if (NumericUtil.isNumeric(elementType)) {
			// Return values are checked as output (input=false), while parameters are checked as
			// input.
			NumericUtil.verifyNumericType(elementType, false);

			Numeric numeric = method.getAnnotation(Numeric.class);

			Number min = NumericUtil.parseMin(elementType, numeric == null ? null : numeric.min());
			Number max = NumericUtil.parseMax(elementType, numeric == null ? null : numeric.max());
			Number step = NumericUtil.parseStep(elementType, numeric == null ? null : numeric.step());

			return TypeMetadata.createNumericTypeMetadata(typeArray, min, max, step, null);
		}

		if (GenericTypeUtil.isFunctionalItem(elementType)) {
			return TypeMetadata.createItemTypeMetadata(typeArray, null);
		}

		if (Number.class == elementType) {
			return TypeMetadata.createBeanTypeMetadata(typeArray, emptyBeanMetadata, null);
		}

		// java bean
		BeanMetadata beanFields = createBeanFieldMetadata(elementType, new HashSet<Class<?>>(3, 1f), false);
		return TypeMetadata.createBeanTypeMetadata(typeArray, beanFields, null);
	}

	/**
	 * Create TypeMetadata instance for the corresponding parameter type.
	 * 
	 * @param typeArray
	 *            The list of classes describing the parameter type.
	 * @param annotations
	 *            The annotations of the parameter.
	 * 
	 * @return TypeMetadata instance for the corresponding parameter type.
	 */
	private static TypeMetadata createParameterMetadata(Class<?>[] typeArray, Annotation[] annotations) {
		Class<?> elementType = GenericTypeUtil.parseElementType(typeArray);

		// A parameter whose element type resolves to void is rejected, while a void return only
		// gives null metadata.
		if (GenericTypeUtil.isVoid(elementType)) {
			throw new IllegalArgumentException("Operation must not have void parameter"); //$NON-NLS-1$
		}

		Description dAn = findAnnotation(Description.class, annotations);
		String description = GenericTypeUtil.parseDescription(dAn);

		if (elementType.isEnum()) {
			// enum
			return TypeMetadata.createEnumTypeMetadata(typeArray, parseJavaEnum((Class) elementType), null);
		}

		// fake enum
		com.zalnoren.mbs.services.fim.annotations.Enum enumType = findAnnotation(com.zalnoren.mbs.services.fim.annotations.Enum.class, annotations);
		if (enumType != null) {
			return TypeMetadata.createEnumTypeMetadata(typeArray, NumericUtil.parseFakeEnum(enumType), description);
		}

		if (MetadataUtil.isGeneric(elementType)) {
			return TypeMetadata.createGenericTypeMetadata(typeArray, description);
		}

		// numeric
		if (NumericUtil.isNumeric(elementType)) {
			NumericUtil.verifyNumericType(elementType, true);
			Numeric numeric = findAnnotation(Numeric.class, annotations);

			Number min = NumericUtil.parseMin(elementType, numeric == null ? null : numeric.min());
			Number max = NumericUtil.parseMax(elementType, numeric == null ? null : numeric.max());
			Number step = NumericUtil.parseStep(elementType, numeric == null ? null : numeric.step());

			return TypeMetadata.createNumericTypeMetadata(typeArray, min, max, step, description);
		}

		if (GenericTypeUtil.isFunctionalItem(elementType)) {
			return TypeMetadata.createItemTypeMetadata(typeArray, description);
		}

		if (Number.class == elementType) {
			return TypeMetadata.createBeanTypeMetadata(typeArray, emptyBeanMetadata, description);
		}

		BeanMetadata beanFields = createBeanFieldMetadata(elementType, new HashSet<Class<?>>(3, 1f), false);
		return TypeMetadata.createBeanTypeMetadata(typeArray, beanFields, description);
	}

	/**
	 * Creates a BeanMetadata meta data object for the Bean class specified by the
	 * passed elementType class. Returns a previously created meta data object for
	 * the passed elementType from cache if exist or creates a new BeanMetadata
	 * meta data object and add it to the cache.
	 * 
	 * @param elementType
	 *            The class to create the meta data for.
	 * @param data
	 *            the set of bean classes currently being parsed, used to stop
	 *            recursion.
	 * @param input
	 *            true if the bean is used as input.
	 * 
	 * @return BeanMetadata for the Bean class specified by the passed elementType
	 *         class.
	 */
	private static BeanMetadata createBeanFieldMetadata(Class<?> elementType, Set<Class<?>> data, boolean input) {

		// Any TypeMetadata subtype is described by a fixed 1.0.0 bean metadata with no fields, and
		// reflection is skipped.
		if (TypeMetadata.class.isAssignableFrom(elementType)) {
			return typeMetdata;
		}

		BeanMetadata bmd = getBeanMetadata0(elementType);
		if (bmd != null) {
			return bmd;
		}

		// The set holds the bean classes being parsed on the current path, so a bean whose fields
		// refer back to itself ends the recursion with null instead of looping. The field whose
		// type is still being parsed gets null bean metadata.
		if (data.contains(elementType)) {
			return null;
		}

		data.add(elementType);

		GenericTypeUtil.verifyBeanType(elementType, input);

		Method[] methods;
		try {
			methods = (Method[]) Dispatcher.doPrivileged(1, elementType);
		} catch (Exception e) {
			if (e instanceof SecurityException) {
				throw (SecurityException) e;
			}
			throw new IllegalArgumentException("Failed to parse metadata for " + quoteName(elementType), e); //$NON-NLS-1$
		}

		// Setters are collected in a first pass so the getter pass can tell whether each property
		// is writable. A @Setter name takes priority over a name derived from "setX". Setters that
		// have no matching getter are never used.
		Map<String, Method> setters = new HashMap<String, Method>(2, 1f);
		for (Method m : methods) {
			if (filterMethod(m)) {
				String setterName = m.getName();
				Setter setter = m.getAnnotation(Setter.class);
				if (setter != null && checkSetter(m, null, true) != null) {
					setters.put(setter.value(), m);
				} else if (setterName.length() > 3 && setterName.startsWith("set")) { //$NON-NLS-1$
					if (checkSetter(m, null, false) != null) {
						// The property name is the method name without "set" and with its first
						// letter lowered. For example, setMaxSpeed gives maxSpeed.
						String propName = Character.toLowerCase(setterName.charAt(3)) + setterName.substring(4);
						setters.put(propName, m);
					}
				}
			}
		}

		Map<String, FieldMetadata> md = new HashMap<String, FieldMetadata>(2, 1f);
		for (Method m : methods) {
			if (filterMethod(m)) {
				String propName = null;
				Class<?>[] propType = null;

				String getterName = m.getName();
				Getter getter = m.getAnnotation(Getter.class);
				if (getter != null) {
					propType = checkGetter(m, null, true);
					propName = getter.value();
				} else if (getterName.length() > 3 && getterName.startsWith("get")) { //$NON-NLS-1$
					propType = checkGetter(m, null, false);
					propName = Character.toLowerCase(getterName.charAt(3)) + getterName.substring(4);
				}

				if (propType == null) {
					continue;
				}

				String description = GenericTypeUtil.parseDescription(m);
				boolean isInput = setters.containsKey(propName);

				Class<?> propElementType = GenericTypeUtil.parseElementType(propType);
				if (propElementType.isEnum()) {
					// enum
					List<EnumConstMetadata> enums = parseJavaEnum((Class) propElementType);
					md.put(propName, FieldMetadata.createEnumFieldMetadata(propName, propType, enums, description, m, setters.get(propName)));
				} else {
					com.zalnoren.mbs.services.fim.annotations.Enum enumType = m.getAnnotation(com.zalnoren.mbs.services.fim.annotations.Enum.class);
					if (enumType != null) {
						// fake enum
						List<EnumConstMetadata> enums = NumericUtil.parseFakeEnum(enumType);
						md.put(propName, FieldMetadata.createEnumFieldMetadata(propName, propType, enums, description, m, setters.get(propName)));
					} else if (MetadataUtil.isGeneric(propElementType)) {
						md.put(propName, FieldMetadata.createGenericFieldMetadata(propName, propType, description, m, setters.get(propName)));
					} else if (NumericUtil.isNumeric(propElementType)) {
						NumericUtil.verifyNumericType(propElementType, isInput);

						Numeric numeric = m.getAnnotation(Numeric.class);

						Number min = NumericUtil.parseMin(propElementType, numeric == null ? null : numeric.min());
						Number max = NumericUtil.parseMax(propElementType, numeric == null ? null : numeric.max());
						Number step = NumericUtil.parseStep(propElementType, numeric == null ? null : numeric.step());

						FieldMetadata bfmd = FieldMetadata.createNumericFieldMetadata(propName, propType, min, max, step, description, m, setters.get(propName));
						md.put(propName, bfmd);
					} else if (GenericTypeUtil.isFunctionalItem(propElementType)) {
						md.put(propName, FieldMetadata.createItemFieldMetadata(propName, propType, description, m, setters.get(propName)));
					} else {
						// The recursion shares the in-progress set, and input is true when a
						// matching setter exists, so nested beans are checked for writability too.
						md.put(propName, FieldMetadata.createBeanFieldMetadata(propName, propType, createBeanFieldMetadata(propElementType, data, isInput), description, m, setters.get(propName)));
					}
				}
			}
		}
		// The class is removed once parsing ends so a sibling field of the same bean type is
		// parsed normally and is not taken for a cycle. This step is skipped when an exception
		// escapes.
		data.remove(elementType);

		// A bean with no readable properties gets the shared empty metadata and is not cached. It
		// will be reflected again on every lookup.
		if (md.isEmpty()) {
			return emptyBeanMetadata;
		} else {
			String version = GenericTypeUtil.parseVersion(elementType);
			bmd = new BeanMetadata(version, Collections.unmodifiableMap(md));
		}
		putBeanMetadata0(elementType, bmd);

		return bmd;
	}

	/**
	 * Parse java enum to EnumConstMetadata meta data objects.
	 * 
	 * @param elementType
	 *            The elementType defined as a java enum class object.
	 * 
	 * @return The list of EnumConstMetadata for the enum elementType.
	 */
	private static <E extends Enum<E>> List<EnumConstMetadata> parseJavaEnum(Class<E> elementType) {
		List<EnumConstMetadata> result = getEnumConstMetadata0(elementType);
		if (result != null) {
			return result;
		}

		E[] elements = elementType.getEnumConstants();
		// An enum with no constants yields null and is not cached, so the enum metadata passed on
		// may be null.
		if (elements.length == 0) {
			return null;
		} else if (elements.length == 1) {
			// The display value comes from toString() and the key from name(). For an enum that
			// overrides toString the two differ.
			result = Collections.singletonList(new EnumConstMetadata(elements[0].toString(), elements[0].name()));
		} else {
			List<EnumConstMetadata> enumConstants = new ArrayList<EnumConstMetadata>(elements.length);
			for (int i = 0; i < elements.length; i++) {
				enumConstants.add(new EnumConstMetadata(elements[i].toString(), elements[i].name()));
			}
			result = Collections.unmodifiableList(enumConstants);
		}
		putEnumConstMetadata0(elementType, result);

		return result;
	}

	/**
	 * Find all annotated fields of the passed class.
	 * 
	 * @param clazz
	 *            The class to visit.
	 * 
	 * @return the map of properties defined for the passed class.
	 */
	private static Map<String, PropertyMetadataHolder> visitFIFields(Class<?> clazz) {
		Field[] fields;
		try {
			fields = (Field[]) Dispatcher.doPrivileged(2, clazz);
		} catch (Exception e) {
			if (e instanceof SecurityException) {
				throw (SecurityException) e;
			}
			throw new IllegalArgumentException("Failed to parse metadata for " + quoteName(clazz), e); //$NON-NLS-1$
		}
		Map<String, PropertyMetadataHolder> properties = new HashMap<String, PropertyMetadataHolder>(4, 1f);
		for (Field f : fields) {
			if (filterField(f)) {
				Property p = f.getAnnotation(Property.class);
				if (p != null) {
					String name = null;
					try {
						name = (String) Dispatcher.doPrivileged(4, f);
					} catch (Exception e) {
						if (e instanceof SecurityException) {
							throw (SecurityException) e;
						}
						throw new IllegalArgumentException("Failed to parse metadata for " + quoteName(clazz), e); //$NON-NLS-1$
					}
					// A field whose name resolves to null is skipped and does not take part in the
					// property set.
					if (name == null) {
						continue;
					}

					if (fiPropertyNames.contains(name)) {
						throw new IllegalArgumentException("Field name " + quoteName(name) + " is reserved and cannot be used for properties"); //$NON-NLS-1$ //$NON-NLS-2$
					}

					// A duplicate property name found among the fields of the same interface is
					// rejected. Since both holders share the name, the one already stored is
					// reported as the conflicting one.
					PropertyMetadataHolder base = properties.put(name, new PropertyMetadataHolder(name, f, p.type(), p.access()));
					if (base != null) {
						throw new IllegalArgumentException("Class " + quoteName(clazz) + " attempts to override annotated property " + quoteName(name) + " of class " + quoteName(base.getField().getDeclaringClass())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					}
				}
			}
		}

		return properties;
	}

	/**
	 * Find all annotated methods of the passed class.
	 * 
	 * @param clazz
	 *            The class to visit.
	 * @param properties
	 *            The properties defined for the passed class.
	 * 
	 * @return the map of operations defined for the passed class.
	 */
	private static Map<String, Method> visitFIMethods(Class<?> clazz, Map<String, PropertyMetadataHolder> properties) {
		Method[] methods;
		try {
			methods = (Method[]) Dispatcher.doPrivileged(0, clazz);
		} catch (Exception e) {
			if (e instanceof SecurityException) {
				throw (SecurityException) e;
			}
			throw new IllegalArgumentException("Failed to parse metadata for " + quoteName(clazz), e); //$NON-NLS-1$
		}
		Map<String, Method> operations = new HashMap<String, Method>(5, 1f);
		for (Method m : methods) {
			if (filterMethod(m)) {
				String methodName = m.getName();
				if (m.isAnnotationPresent(Operation.class)) {
					if (fiOperationNames.contains(methodName)) {
						throw new IllegalArgumentException("Method name " + quoteName(methodName) + " is reserved and cannot be used for operations"); //$NON-NLS-1$ //$NON-NLS-2$
					}

					Method op = operations.put(methodName, m);
					// Duplicate @Operation method names fail, so overloaded operations are not
					// allowed on an @Item interface.
					if (op != null && m.getAnnotation(Operation.class) != null) {
						throw new IllegalArgumentException("Class " + quoteName(clazz) + " attempts override annotated method " + quoteName(op.getName()) + " of class " + quoteName(op.getDeclaringClass())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					}

					continue;
				}

				Getter getter = m.getAnnotation(Getter.class);
				if (getter != null) {
					addGetter(getter.value(), m, properties, true);
					continue;
				}

				Setter setter = m.getAnnotation(Setter.class);
				if (setter != null) {
					addSetter(setter.value(), m, properties, true);
					continue;
				}

				// Names of three characters or fewer, such as "get" or "set" alone, are skipped
				// before the charAt(3) call below.
				if (methodName.length() <= 3) {
					continue;
				}

				if (methodName.startsWith("get")) { //$NON-NLS-1$
					String propName = Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4);
					addGetter(propName, m, properties, false);
				} else if (methodName.startsWith("set")) { //$NON-NLS-1$
					String propName = Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4);
					addSetter(propName, m, properties, false);
				}
			}
		}

		return operations;
	}

	/**
	 * Add a new getter for the passed property.
	 * 
	 * @param propName
	 *            The name of the property.
	 * @param m
	 *            The getter method.
	 * @param properties
	 *            The properties defined for the passed class.
	 * @param strict
	 *            true if method was explicitly annotated with @Getter.
	 */
	private static void addGetter(String propName, Method m, Map<String, PropertyMetadataHolder> properties, boolean strict) {
		PropertyMetadataHolder pmd = properties.get(propName);
		if (pmd == null) {
			if (strict) {
				throw new IllegalArgumentException("Unable to find property for getter method " + quoteName(m)); //$NON-NLS-1$
			}
			return;
		}

		if (!pmd.isReadable()) {
			if (strict) {
				throw new IllegalArgumentException("Property " + quoteName(propName) + " is not readable but it defines getter " + quoteName(m)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return;
		}

		if (fiOperationNames.contains(m.getName())) {
			if (strict) {
				throw new IllegalArgumentException("Method name " + quoteName(m.getName()) + " is reserved and cannot be used for getters"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return;
		}

		Class<?>[] propType = checkGetter(m, pmd.getType(), strict);
		if (propType == null) {
			return;
		}

		// A getter found by naming convention never replaces an existing one. An annotated getter
		// may replace one found by convention, but not another annotated getter.
		if (pmd.getGetter() != null) {
			if (m.getAnnotation(Getter.class) == null) {
				return;
			}

			if (pmd.getGetter().getAnnotation(Getter.class) != null) {
				throw new IllegalArgumentException("Attempting to replace property " + quoteName(propName) + " getter " + quoteName(pmd.getGetter()) + " by " + quoteName(m)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}

		pmd.setGetter(m, propType);
	}

	/**
	 * Add a new setter for the passed property.
	 * 
	 * @param propName
	 *            The name of the property.
	 * @param m
	 *            The setter method.
	 * @param properties
	 *            The properties defined for the passed class.
	 * @param strict
	 *            true if method was explicitly annotated with @Setter.
	 */
	private static void addSetter(String propName, Method m, Map<String, PropertyMetadataHolder> properties, boolean strict) {
		PropertyMetadataHolder pmd = properties.get(propName);
		if (pmd == null) {
			if (strict) {
				throw new IllegalArgumentException("Unable to find property for setter method " + quoteName(m)); //$NON-NLS-1$
			}
			return;
		}

		if (!pmd.isWritable()) {
			if (strict) {
				throw new IllegalArgumentException("Property " + quoteName(propName) + " is not writable but it defines setter " + quoteName(m)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return;
		}

		if (fiOperationNames.contains(m.getName())) {
			if (strict) {
				throw new IllegalArgumentException("Method name " + quoteName(m.getName()) + " is reserved and cannot be used for setters"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return;
		}

		Class<?>[] propType = checkSetter(m, pmd.getType(), strict);
		if (propType == null) {
			return;
		}

		// The same rules as for getters apply: a conventional setter never replaces an existing
		// one, and two annotated setters for one property fail.
		if (pmd.getSetter() != null) {
			if (m.getAnnotation(Setter.class) == null) {
				return;
			}

			if (pmd.getSetter().getAnnotation(Setter.class) != null) {
				throw new IllegalArgumentException("Attempting to replace property " + quoteName(propName) + " setter " + quoteName(pmd.getSetter()) + " by " + quoteName(m)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}

		pmd.setSetter(m, propType);
	}

	/**
	 * Check whether the getter for the passed property is valid.
	 * 
	 * @param m
	 *            The getter method.
	 * @param expected
	 *            The expected return type of the getter.
	 * @param strict
	 *            true if method was explicitly annotated with @Getter.
	 * 
	 * @return the getter return type if valid, otherwise null.
	 */
	private static Class<?>[] checkGetter(Method m, Class<?>[] expected, boolean strict) {
		Type[] parameterTypes = m.getGenericParameterTypes();
		if (parameterTypes.length != 0) {
			if (strict) {
				throw new IllegalArgumentException("Getter method cannot accept parameters " + quoteName(m)); //$NON-NLS-1$
			}
			return null;
		}

		Class<?>[] propType = GenericTypeUtil.parseTypeArray(m.getGenericReturnType(), false);
		// A getter must take no parameters and return a non-void type. In lenient mode a method
		// that breaks these rules is just not treated as a getter.
		if (GenericTypeUtil.isVoid(propType)) {
			if (strict) {
				throw new IllegalArgumentException("Getter method " + quoteName(m) + " must not return void"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return null;
		}

		// With no expected type, as for bean getters, any non-void return type is accepted.
		// Otherwise the getter's type must match the property's declared type array.
		if (expected == null || GenericTypeUtil.areSame(expected, propType)) {
			return propType;
		}

		if (strict) {
			throw new IllegalArgumentException("Getter method " + quoteName(m) + " is incompatible with property type " + Arrays.toString(expected)); //$NON-NLS-1$//$NON-NLS-2$
		}

		return null;
	}

	/**
	 * Check whether the setter for the passed property is valid.
	 * 
	 * @param m
	 *            The setter method.
	 * @param expected
	 *            The expected parameter type of the setter.
	 * @param strict
	 *            true if method was explicitly annotated with @Setter.
	 * 
	 * @return the setter parameter type if valid, otherwise null.
	 */
	private static Class<?>[] checkSetter(Method m, Class<?>[] expected, boolean strict) {
		// A setter must return void and take exactly one parameter whose type is not void.
		if (m.getReturnType() != Void.TYPE) {
			if (strict) {
				throw new IllegalArgumentException("Setter method " + quoteName(m) + " must return void"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return null;
		}

		Type[] parameterTypes = m.getGenericParameterTypes();
		if (parameterTypes.length != 1) {
			if (strict) {
				throw new IllegalArgumentException("Setter method " + quoteName(m) + " must accept only one parameter"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return null;
		}

		Class<?>[] propType = GenericTypeUtil.parseTypeArray(parameterTypes[0], false);
		if (propType != null && GenericTypeUtil.isVoid(propType)) {
			if (strict) {
				throw new IllegalArgumentException("Setter method " + quoteName(m) + " must not have void parameter"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return null;
		}

		if (expected == null || GenericTypeUtil.areSame(propType, expected)) {
			return propType;
		}

		if (strict) {
			throw new IllegalArgumentException("Setter method " + quoteName(m) + " is incompatible with property type " + Arrays.toString(expected)); //$NON-NLS-1$ //$NON-NLS-2$
		}

		return null;
	}

	/**
	 * Check whether the passed field is valid.
	 * 
	 * @param field
	 *            The field to check.
	 * 
	 * @return true if the field is valid.
	 */
	private static boolean filterField(Field field) {
		int mod = field.getModifiers();
		// Property fields must be public static final String constants. The property name is read
		// from the constant's value, not from the field's name.
		if (!Modifier.isPublic(mod) || !Modifier.isStatic(mod) || !Modifier.isFinal(mod)) {
			return false;
		}

		if (field.getType() != String.class || field.isSynthetic()) {
			return false;
		}

		Class<?> declaringClass = field.getDeclaringClass();
		// Fields inherited from Object or from ignored classes are excluded, as for methods.
		return declaringClass != Object.class && !GenericTypeUtil.isIgnored(declaringClass);
	}

	/**
	 * Check whether the passed method is valid.
	 * 
	 * @param method
	 *            The method to check.
	 * 
	 * @return true if the method is valid.
	 */
	private static boolean filterMethod(Method method) {
		int mod = method.getModifiers();
		// Static, synthetic and non-public methods are excluded. This drops compiler-generated
		// bridge methods that would otherwise show up as duplicate operations or accessors.
		if (!Modifier.isPublic(mod) || Modifier.isStatic(mod) || method.isSynthetic()) {
			return false;
		}

		Class<?> declaringClass = method.getDeclaringClass();
		// we do not want to process methods of Object class and the methods
		// annotated with @Ignore
		return declaringClass != Object.class && !GenericTypeUtil.isIgnored(declaringClass) && //
				(!method.isAnnotationPresent(Ignore.class));
	}

	/**
	 * Find the passed annotationClass of the passed array of annotations.
	 * 
	 * @param annotationClass
	 *            The annotation class to find.
	 * @param annotations
	 *            The list of annotations.
	 * 
	 * @return the found annotation of the passed annotationClass or null otherwise.
	 */
	private static <T extends Annotation> T findAnnotation(Class<T> annotationClass, Annotation[] annotations) {
		// The first annotation of exactly the requested type is returned; subtypes do not match.
		if (annotations == null) {
			return null;
		}

		for (Annotation annotation : annotations) {
			if (annotation.annotationType() == annotationClass) {
				return (T) annotation;
			}
		}

		return null;
	}

	/**
	 * Check whether the package of the passed clazz is exported by its bundle.
	 * 
	 * @param clazz
	 *            The class whose package needs to be checked.
	 * 
	 * @return true if the package of the passed clazz is exported or the class
	 *         does not belong to a bundle.
	 */
	private static boolean isPackageExported(Class<?> clazz) {
		Bundle bnd = FrameworkUtil.getBundle(clazz);
		// Classes outside any bundle count as exported.
		if (bnd == null) {
			return true;
		}

		BundleWiring wiring;
		try {
			wiring = (BundleWiring) Dispatcher.doPrivileged(7, bnd, BundleWiring.class);
		} catch (Exception e) {
			if (e instanceof SecurityException) {
				throw (SecurityException) e;
			}
			throw new IllegalArgumentException("Failed to parse metadata for " + quoteName(clazz), e); //$NON-NLS-1$
		}
		// A bundle with no wiring, or with no package capabilities, counts as an invalid state,
		// and this throws instead of answering false.
		if (wiring == null) {
			throw new IllegalArgumentException(formatInvalidStateMessage(bnd, clazz));
		}

		List<BundleCapability> exported = wiring.getCapabilities("osgi.wiring.package"); //$NON-NLS-1$
		if (exported == null) {
			throw new IllegalArgumentException(formatInvalidStateMessage(bnd, clazz));
		}

		try {
			String packageName = (String) Dispatcher.doPrivileged(12, clazz);
			for (BundleCapability c : exported) {
				// Each package capability carries its name under the "osgi.wiring.package"
				// attribute; the first exported package equal to the class's package makes the
				// answer true, and if none matches the method falls through to false.
				if (c.getAttributes().get("osgi.wiring.package").equals(packageName)) { //$NON-NLS-1$
					return true;
				}
			}
		} catch (Exception e) {
			if (e instanceof SecurityException) {
				throw (SecurityException) e;
			}
			throw new IllegalArgumentException("Failed to parse metadata for " + quoteName(clazz), e); //$NON-NLS-1$
		}

		return false;
	}

	/**
	 * Formats the message for a bundle whose wiring is in invalid state.
	 * 
	 * @param bnd
	 *            The owner of the java class.
	 * @param clazz
	 *            The java class being checked.
	 * 
	 * @return the message.
	 */
	private static String formatInvalidStateMessage(Bundle bnd, Class<?> clazz) {
		StringBuilder msg = new StringBuilder(70);
		msg.append("Exporting bundle '"); //$NON-NLS-1$

		String symName = bnd.getSymbolicName();
		if (symName != null) {
			msg.append(symName);
		} else {
			msg.append("unknown"); //$NON-NLS-1$
		}

		// The message names the bundle as symbolicName_version [id], with "unknown" when the
		// bundle has no symbolic name.
		msg.append('_').append(bnd.getVersion());
		msg.append(" [").append(bnd.getBundleId()).append("]' of java type "); //$NON-NLS-1$//$NON-NLS-2$
		msg.append(quoteName(clazz));
		msg.append(" is in invalid state"); //$NON-NLS-1$

		return msg.toString();
	}

	/**
	 * Wraps the class name in single quotes.
	 * 
	 * @param clazz
	 *            the source class.
	 * 
	 * @return the quoted name of the Class.
	 */
	public static String quoteName(Class<?> clazz) {
		return quoteName(clazz.getName());
	}

	private static String quoteName(Method m) {
		return quoteName(m.getName());
	}

	/**
	 * Names are wrapped in single quotes, so a null name becomes 'null'.
	 */
	private static String quoteName(String name) {
		return '\'' + name + '\'';
	}
}
