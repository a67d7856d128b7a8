/*
 * Builds reflective metadata for annotated item interfaces, bean types and enums, and keeps every
 * result in the cache that Activator supplies. getItemMetadata calls collectFIMetadata, which
 * recursively collects metadata for each interface of the class and its superclasses and merges
 * their properties, operations and eventable operations. When the class is itself an @Item
 * interface, it then adds its own annotated String constants and public methods. Bean types go
 * through createBeanFieldMetadata, which pairs getters with setters by property name. Each builder
 * checks the cache before parsing and stores its result afterwards, and failures surface as
 * IllegalArgumentException wrapped with the offending class name.
 */
package com.zalnoren.mbs.impl.services.fim.metadata;

import com.zalnoren.mbs.impl.services.fim.core.Activator;
import com.zalnoren.mbs.impl.services.fim.util.Dispatcher;
import com.zalnoren.mbs.impl.services.fim.util.NumericUtil;
import com.zalnoren.mbs.impl.services.fim.util.TypeCreationWrapper;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.FunctionalItemFactory;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.EnumConst;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Ignore;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.OperationEvent;
import com.zalnoren.mbs.services.fim.annotations.OperationEventProperty;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Regex;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.data.AsyncStatus;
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
 * This utility class simplifies construction of {@code metadata} objects.
 *
 */
public final class MetadataBuilder {

	
	//is used as metadata for bean metadata of primitive field. it simulate primitive field
	//bean for equality check
	private static final BeanMetadata emptyBeanMetadata = new BeanMetadata(
			MetadataUtil.EMPTY_VERSION, Collections.EMPTY_MAP);

	//simulate anonymous bean type for all bean fields that represent type metadata
	private static final BeanMetadata typeMetadata = new BeanMetadata("1.1.0",
			Collections.EMPTY_MAP);
	
	/**
	 * Shared metadata returned whenever the walk reaches FunctionalItem itself: it has no name or
	 * description, its objectClass list holds only FunctionalItem's name, and all its maps are
	 * empty.
	 */
	private static final ItemMetadata functionalItemMeta = new ItemMetadata("Functional Item", null,
			"1.1.0",
			Collections.singletonList(FunctionalItem.class.getName()), Collections.EMPTY_MAP, Collections.EMPTY_MAP,
			Collections.EMPTY_MAP, Collections.EMPTY_MAP);
	
	private static final Set<String> fiOperationNames;
	static {
		// A capacity of 8 with load factor 1 holds exactly the eight names added below without
		// rehashing; the same sizing pattern is used for the other two reserved-name sets.
		Set<String> opNames = new HashSet<String>(8, 1f);
		opNames.add("getUID");
		opNames.add("getName");
		opNames.add("setName");
		opNames.add("getTags");
		opNames.add("setTags");
		opNames.add("getObjectClass");
		opNames.add("getAttributes");
		opNames.add("getItemMetadata");
		fiOperationNames = Collections.unmodifiableSet(opNames);
	}
	
	private static final Set<String> fiEventPropNames;
	static {
		Set<String> eventProps = new HashSet<String>(5, 1f);
		eventProps.add("uid");
		eventProps.add("name");
		eventProps.add("tags");
		eventProps.add("objectClass");
		eventProps.add("operation.name");
		fiEventPropNames = Collections.unmodifiableSet(eventProps);
	}
	
	private static final Set<String> fiPropertyNames;
	static {
		Set<String> propNames = new HashSet<String>(6, 1f);
		propNames.add("uid");
		propNames.add("name");
		propNames.add("tags");
		propNames.add("objectClass");
		propNames.add("attributes");
		propNames.add("class");
		fiPropertyNames = Collections.unmodifiableSet(propNames);
	}
	
	/**
	 * No instances allowed for this class.
	 */
	private MetadataBuilder() {
	}

	public static ItemMetadata getItemMetadata(Class<?> clazz) {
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
		    throw new IllegalArgumentException(
				"Failed to parse metadata for " + quoteName(clazz), e);
		}
	}
	
	public static List<Class<?>> getItemInterfaces(Class<?> clazz) {
		return getItemInterfaces(clazz, true);
	}
	
	private static List<Class<?>> getItemInterfaces(Class<?> clazz, boolean checkMainInterface) {
		if (clazz == null || clazz.isPrimitive() || GenericTypeUtil.isIgnored(clazz)) {
			return null;
		}
		clazz = MetadataUtil.getComponentType(clazz);
		List<Class<?>> result = new ArrayList<Class<?>>(5);
		collectFIInterfaces(clazz, result);
		if (!result.isEmpty()) {
			Class<?> mainInterface = result.get(0);
			// Only the main interface needs this check, because addFIInterface admits later
			// interfaces only when their package is exported.
			if (checkMainInterface && !isPackageExported(mainInterface)) {
				throw new IllegalArgumentException("Class " + quoteName(mainInterface) + " is an @Item interface that is not exported");
			}
			// Index 0 is the main interface itself, so the check starts at 1.
			for (int i = 1; i < result.size(); i++) {
				Class<?> cl = result.get(i);
				if (!cl.isAssignableFrom(mainInterface)) {
					throw new IllegalArgumentException("Class " + quoteName(clazz)
								+ " extends multiple unrelated @Item interfaces "
								+ quoteName(cl) + " and " + quoteName(mainInterface));
				}
			}
		}
		// collectFIInterfaces never adds FunctionalItem, so it is appended here as the last entry;
		// a class implementing only FunctionalItem therefore gets a one-element list instead of
		// null.
		if (FunctionalItem.class.isAssignableFrom(clazz)) {
			result.add(FunctionalItem.class);
		}
		return result.isEmpty() ? null : result;
	}

	/**
	 * Returns null for types that are not beans: null, primitives, Object, Void, enums, generic or
	 * numeric component types, and functional items. Ignored types get the shared empty bean
	 * metadata. Anything else is read from the cache or parsed with a fresh recursion-guard set.
	 */
	public static BeanMetadata getBeanMetadata(Class<?> clazz) {
		if (clazz == null || clazz.isPrimitive()) {
			return null;
		}
		//check if not simple type
		Class<?> innerType = MetadataUtil.getComponentType(clazz);
		if (innerType == Object.class
				|| innerType == Void.class
				|| innerType.isEnum()
				|| MetadataUtil.isGeneric(innerType)
				|| MetadataUtil.isNumeric(innerType)) {
			return null;
		}
		// This runs after the simple-type checks, so an ignored enum or numeric type still returns
		// null rather than the empty bean metadata.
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
			// The set records the bean types on the current recursion path, so that
			// self-referencing bean graphs stop instead of recursing forever.
			return createBeanFieldMetadata(clazz, new HashSet<Class<?>>(2, 1f));
		} catch (IllegalArgumentException e) {
		    throw new IllegalArgumentException(
				"Failed to parse metadata for bean class " + quoteName(clazz), e);
		}
	}

	/**
	 * Caches a TypeCreationWrapper per bean class. It returns null whenever getBeanMetadata
	 * returns null, and it wraps bean parsing failures with a creation-specific message.
	 */
	@SuppressWarnings("unchecked")
	public static <T> TypeCreationWrapper<T> getCreationWrapper(Class<T> clazz) {
		TypeCreationWrapper<T> md = (TypeCreationWrapper<T>) getCreationWrapper0(clazz);
		if (md != null) {
			return md;
		}
		try {
			BeanMetadata bf = MetadataBuilder.getBeanMetadata(clazz);
			if (bf == null) {
				return null;
			}
			TypeCreationWrapper<T> cw = new TypeCreationWrapper<T>(clazz, bf);
			// The cache stores wrappers typed with Object, so the wrapper is cast before it is
			// stored.
			putCreationWrapper0(clazz, (TypeCreationWrapper<Object>) cw);
			return cw;
		}  catch (IllegalArgumentException e) {
		    throw new IllegalArgumentException(
				"Failed to parse creation properties for bean class " + quoteName(clazz), e);
		}
	}

	public static String quoteName(Class<?> clazz) {
		return quoteName(clazz.getName());
	}

	/**
	 * Wraps the name in single quotes for error messages, for example a.B becomes 'a.B'.
	 */
	public static String quoteName(String name) {
		return '\'' + name + '\'';
	}
	
	private static String quoteName(Method m) {
		return quoteName(m.getName());
	}

	/**
	 * This and the following cache accessors look up the cache through Activator on every call
	 * instead of holding a reference to it.
	 */
	private static ItemMetadata getItemMetadata0(Class<?> clazz) {
		MetadataCache cache = Activator.getMetadataCache();
		return cache.getItemMetadata(clazz);
	}

	private static BeanMetadata getBeanMetadata0(Class<?> clazz) {
		MetadataCache cache = Activator.getMetadataCache();
		return cache.getBeanMetadata(clazz);
	}

	private static TypeCreationWrapper<?> getCreationWrapper0(Class<?> clazz) {
		MetadataCache cache = Activator.getMetadataCache();
		return cache.getCreationWrapper(clazz);
	}

	private static List<EnumConstMetadata> getEnumConstMetadata0(Class<?> clazz) {
		MetadataCache cache = Activator.getMetadataCache();
		return cache.getEnumConstants(clazz);
	}

	private static void putItemMetadata0(Class<?> clazz, ItemMetadata md) {
		MetadataCache cache = Activator.getMetadataCache();
		cache.putItemMetadata(clazz, md);
	}

	private static void putBeanMetadata0(Class<?> clazz, BeanMetadata bean) {
		MetadataCache cache = Activator.getMetadataCache();
		cache.putBeanMetadata(clazz, bean);
	}

	private static void putCreationWrapper0(Class<?> clazz, TypeCreationWrapper<Object> cw) {
		MetadataCache cache = Activator.getMetadataCache();
		cache.putCreationWrapper(clazz, cw);

	}

	private static void putEnumConstMetadata0(Class<?> clazz, List<EnumConstMetadata> constants) {
		MetadataCache cache = Activator.getMetadataCache();
		cache.putEnumConstants(clazz, constants);
	}

	private static void collectFIInterfaces(Class<?> clazz, List<Class<?>> result) {
		if (clazz == FunctionalItem.class) return;
		if (GenericTypeUtil.isIgnored(clazz)) return;
		// Only interfaces already in the result are skipped; non-@Item interfaces reached through
		// several paths are walked again.
		if (result.contains(clazz)) return;
		addFIInterface(clazz, result);
		for (Class<?> tmp = clazz; tmp != null; tmp = tmp.getSuperclass()) {
			Class<?>[] interfaces = tmp.getInterfaces();
			for (int i = 0; i < interfaces.length; i++) {
				collectFIInterfaces(interfaces[i], result);
			}
		}                        
	}

	private static void addFIInterface(Class<?> clazz, List<Class<?>> result) {
		if (!clazz.isInterface()) return;
		int mods = clazz.getModifiers();
		if (!Modifier.isPublic(mods)) return;
		if (clazz.isAnnotationPresent(Ignore.class)) return;
		if (clazz.isAnnotationPresent(Item.class)) {
			if (result.isEmpty()) {
				result.add(clazz);
			} else if (isPackageExported(clazz)) {
				result.add(clazz);
			}
		}
	}
	
	/**
	 * Recursive calls on interfaces pass checkMainInterface false, so only the outermost call
	 * benchmarks and checks the export of the main interface. The result is cached under clazz
	 * even when clazz is a concrete class, so later lookups return it at the cache check below.
	 */
	private static ItemMetadata collectFIMetadata(Class<?> clazz, boolean checkMainInterface) {
		if (clazz == Object.class) return null;
		if (GenericTypeUtil.isIgnored(clazz)) return null;
		if (clazz == FunctionalItem.class) return functionalItemMeta;
		ItemMetadata imd = getItemMetadata0(clazz);
		if (imd != null) return imd;
		
		// Benchmarking starts only for the top-level call and only when Activator provides a
		// benchmark utility; the finally block ends it under the same key.
		BenchmarkUtil bench = null;
		if (checkMainInterface) {
			bench = Activator.getBenchUtil();
			if (bench != null) {
				bench.begin("AnnotationsVisitor.collectFIMetadata", new String[] {clazz.getName()});
			}
		}
		
		try {
			// These three maps collect properties, operations and eventable operations inherited
			// from the interfaces; the class's own members are merged into them later.
			Map<String, PropertyMetadata> pmd = new HashMap<String, PropertyMetadata>(10, 1f);
			Map<String, OperationMetadata> omd = new HashMap<String, OperationMetadata>(5, 1f);
			Map<String, OperationMetadata> eomd = new HashMap<String, OperationMetadata>(3, 1f);
			ItemMetadata mainInterfaceMeta = null;
			// annCont is the type whose annotations describe the item: clazz itself when it is an
			// @Item interface, otherwise the first interface that yields metadata.
			Class<?> annCont = clazz;
			
			for (Class<?> tmp = clazz; tmp != null; tmp = tmp.getSuperclass()) {
				Class<?>[] interfaces = tmp.getInterfaces();
				// For an @Item interface this is false, so annCont stays clazz. An interface's
				// getSuperclass is null, so interfaces run this loop once, while classes run it
				// for every superclass.
				boolean findFIInterface = !tmp.isInterface() || !tmp.isAnnotationPresent(Item.class);
				for (int i = 0; i < interfaces.length; i++) {
					ItemMetadata md = collectFIMetadata(interfaces[i], false);
					if (md != null) {
						// annCont == clazz holds only until the first match, so only the first
						// interface with metadata becomes the main one. For X implements Foo, Bar
						// with both parsed, annCont is Foo, and Bar's members are only merged into
						// the maps.
						if (findFIInterface && annCont == clazz) {
							annCont = interfaces[i];
							mainInterfaceMeta = md;
						}
						mergeProperties(pmd, md.getProperties());
						mergeOperations(omd, md.getOperations());
						mergeOperations(eomd, md.getEventableOperations());
					}
				}
			}
			// When the first interface with metadata is FunctionalItem, the shared FunctionalItem
			// metadata is returned and the merged maps are dropped.
			if (annCont == FunctionalItem.class) return functionalItemMeta;
			
			// A concrete class with no interface metadata still has itself as annCont, so it ends
			// here with null.
			if (!annCont.isInterface()) return null;
			boolean isFi = annCont.isAnnotationPresent(Item.class);
			// A plain interface that extends an @Item interface returns that interface's metadata
			// unchanged instead of building a new object.
			if (!isFi) {
				if (mainInterfaceMeta != null) {
					//use inherited FI interface metadata
					return mainInterfaceMeta;
				}
				if (pmd.isEmpty() && omd.isEmpty() && eomd.isEmpty()) {
					return null;
				}
			}
			
			// Name, description, version and attributes are read from annCont, so an implementing
			// class takes them from its main @Item interface.
			String name = isFi ? GenericTypeUtil.parseItemName(annCont) : null;
			String description = isFi ? GenericTypeUtil.parseDescription(annCont) : null;
			String ver = isFi ? GenericTypeUtil.parseVersion(annCont) : null;
			Map<String,String> attr = isFi ? GenericTypeUtil.parseAttributes(annCont) : Collections.EMPTY_MAP;
			
			// Own constants and methods are parsed only when clazz itself is the annotated @Item
			// interface; implementing classes get everything from the merged maps.
			if (annCont == clazz && isFi) {
				Field fields[] = getDeclaredFields(annCont);
				// Event properties are collected first because operations and eventable operations
				// bind to them below. Properties come before operations because an operation's
				// async status property is looked up among them.
				List<ConstantMetadataInfo> eventProps = collectFIEventProperties(clazz, fields);
				Map<String, ConstantMetadataInfo> properties = collectFIProperties(annCont, fields);
				Method methods[] = getDeclaredMethods(annCont);
				// Accessors must be attached before createProperties, which rejects readable
				// properties without a getter and writable ones without a setter.
				collectFIPropertyAccessors(methods, properties);
				mergeProperties(pmd, createProperties(properties));
				
				Map<String, Method> opMethods = collectFIOperations(annCont, methods);
				Map<String, OperationMetadata> operations =
						createOperations(opMethods, properties, eventProps);
				//NOTE: only on the upper FI factory belongs
				//event properties and tags
				if (FunctionalItemFactory.class.isAssignableFrom(clazz)) {
					// Here omd still holds only inherited operations. Inherited
					// FunctionalItemFactory operations receive this interface's event properties
					// and event tags before the own operations are merged into the map.
					addInheritedEventProps(omd, operations, eventProps);
					addInheritedEventTags(omd, collectFIEventTags(annCont, methods));
				}
				// Merging the own operations after the inherited ones lets mergeOperations reject
				// own methods that redefine inherited annotated operations.
				mergeOperations(omd, operations);
				
				Map<String, ConstantMetadataInfo> events = collectFIEventableOperations(clazz, fields);
				mergeOperations(eomd, createEventableOperations(events, eventProps));
				//ensure that all event properties are bound to an operation
				for (ConstantMetadataInfo eventProp : eventProps) {
					if (eventProp.isBound()) continue;
					throw new IllegalArgumentException("Found unbound operation event property "
						+ quoteName(eventProp.getName()));
				}
			}
			List<String> objClasses = null;
			// Passes checkMainInterface on, so nested calls for super-interfaces skip the export
			// check of their main interface.
			List<Class<?>> interfaces = getItemInterfaces(clazz, checkMainInterface);
			if (interfaces != null) {
				objClasses = new ArrayList<String>(interfaces.size());
				for (Class<?> cl : interfaces) {
					objClasses.add(cl.getName());
				}
			}
			imd = new ItemMetadata( name, description, ver, objClasses, pmd, omd, eomd, attr);
			// Cached under clazz, so the cache check near the start of this method returns the
			// object on later calls for the same class.
			putItemMetadata0(clazz, imd);
			return imd;
		} finally {
			if (checkMainInterface && bench != null) {
				bench.end("AnnotationsVisitor.collectFIMetadata");
			}
		}
	}

	/**
	 * Returns null when there are no operations, which mergeOperations treats as nothing to merge.
	 * The partly filled result map is passed to each createOperation so that operations sharing an
	 * event name reuse one TypeMetadata per event property; which operation is built first follows
	 * the hash map's iteration order.
	 */
	private static Map<String, OperationMetadata> createOperations(
				Map<String, Method> methods, Map<String, ConstantMetadataInfo> properties,
				List<ConstantMetadataInfo> eventProps) {
		if (methods == null || methods.isEmpty()) return null;
		Collection<Method> opts = methods.values();
		Map<String, OperationMetadata> result = new HashMap<String, OperationMetadata>(opts.size(), 1f);
		for (Method m : opts) {
			try {
				result.put(m.getName(), createOperation(m, properties, result, eventProps));
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("Failed to parse metadata for operation "
						+ quoteName(m) + " of " + quoteName(m.getDeclaringClass()), e);
			}
		}
		return result;
	}

	/**
	 * An operation with an async status property, as found by GenericTypeUtil.parseStatus, must
	 * have a matching readable, eventable AsyncStatus-typed property, and it is built without an
	 * event. Any other operation receives an event name and the event properties bound to that
	 * name.
	 */
	private static OperationMetadata createOperation(Method method,
			Map<String, ConstantMetadataInfo> properties,
			Map<String, OperationMetadata> operations,
			List<ConstantMetadataInfo> eventProps) {
		String asyncStProp = GenericTypeUtil.parseStatus(method);
		if (asyncStProp != null) {
			ConstantMetadataInfo prop = (properties != null)
						? properties.get(asyncStProp) : null;
			verifyAsyncStatusProperty(asyncStProp, prop);
		}
		String description = GenericTypeUtil.parseDescription(method);
		Map<String,String> attr = GenericTypeUtil.parseAttributes(method);
		
		List<TypeMetadata> paramMetadata = Collections.EMPTY_LIST;
		Type[] genericParameters = method.getGenericParameterTypes();
		if (genericParameters.length > 0) {
			// Parameters of methods declared on FunctionalItemFactory may use Object; for every
			// other method an Object parameter throws. Return types are checked in every case.
			boolean isFiFactory = isFiFactoryMethod(method);
			Annotation[][] annotations = method.getParameterAnnotations();
			paramMetadata = new ArrayList<TypeMetadata>(genericParameters.length);
			for (int i = 0; i < genericParameters.length; i++) {
				Class<?>[] ta = GenericTypeUtil.parseTypeArray(genericParameters[i]);
				if (!isFiFactory) verifyObjectType(ta);
				paramMetadata.add(createParameterMetadata(ta, annotations[i]));
			}
		}
		Class<?>[] rt = GenericTypeUtil.parseTypeArray(method.getGenericReturnType());
		verifyObjectType(rt);
		if (asyncStProp != null) {
			return new OperationMetadata(method, description, paramMetadata, createTypeMetadata(rt, method),
					asyncStProp, attr);
		}

		// When parseOperationEvent yields null, the method name serves as the filter. If any event
		// property names this operation, the operation becomes eventable under that name. For
		// example, a method start with no event name still gets event name start when a constant
		// lists start.
		String eventName = GenericTypeUtil.parseOperationEvent(method, method.getName());
		String eventNameFilter = (eventName != null) ? eventName : method.getName();
		Map<String, TypeMetadata> eventProperties = createEventProperties(eventNameFilter, operations, eventProps);
		eventName = eventProperties.isEmpty() ? eventName : eventNameFilter;
		return new OperationMetadata(method, description, paramMetadata,
			createTypeMetadata(rt, method), attr, eventName, eventProperties);
	}
	
	/**
	 * Looks for the event property among the operations it is bound to that were built earlier,
	 * and returns the first existing TypeMetadata so the same instance is shared. Returns null
	 * when no operations map is given, when the property names no operations, or when none of them
	 * is built yet.
	 */
	private static TypeMetadata findCached(ConstantMetadataInfo eventProp,
			Map<String, OperationMetadata> operations) {
		if (operations == null) return null;
		if (eventProp.eventableOperationNames.isEmpty()) return null;
		for (String operationName : eventProp.eventableOperationNames) {
			OperationMetadata omd = operations.get(operationName);
			if (omd == null) continue;
			TypeMetadata cached = omd.getEventProperties().get(eventProp.getName());
			if (cached != null) return cached;
		}
		return null;
	}

	/**
	 * Returns an empty map when there are no properties, and adds the property name and declaring
	 * class to any failure.
	 */
	private static Map<String, PropertyMetadata> createProperties(
				Map<String, ConstantMetadataInfo> properties) {
		if (properties == null || properties.isEmpty()) return Collections.EMPTY_MAP;
		Collection<ConstantMetadataInfo> props = properties.values();
		Map<String, PropertyMetadata> result = new HashMap<String, PropertyMetadata>(props.size(), 1f);
		for (ConstantMetadataInfo p : props) {
			try {
				result.put(p.getName(), createProperty(p, properties));
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("Failed to parse metadata for property "
						+ quoteName(p.getName()) + " of " + quoteName(p.getField().getDeclaringClass()), e);
			}
		}
		return result;
	}

	private static PropertyMetadata createProperty(ConstantMetadataInfo p,
			Map<String, ConstantMetadataInfo> props) {
		if (p.isReadable() && p.getGetter() == null) {
			throw new IllegalArgumentException("Property is readable but it has no getter");
		}
		if (p.isWritable() && p.getSetter() == null) {
			throw new IllegalArgumentException("Property is writable but it has no setter");
		}
		String asyncStProp = p.getAsyncStatusProp();
		if (asyncStProp != null) {
			// An AsyncStatus property must be a different property. Its owner needs a setter,
			// because only writes are reported asynchronously.
			if (asyncStProp.equals(p.getName())) {
				throw new IllegalArgumentException("Property "
					+ " cannot be for AsyncStatus property for itself");
			}
			if (p.getSetter() == null) {
				throw new IllegalArgumentException("Only a writable property can be asynchronously set");
			}
			verifyAsyncStatusProperty(asyncStProp, props.get(asyncStProp));
		}
		Class<?>[] typeArray = p.getType();
		Class<?> elementType = GenericTypeUtil.parseElementType(typeArray);
		// A void element type is allowed when the property is readable or writable, but not when
		// it is only eventable.
		if (GenericTypeUtil.isVoid(elementType)) {
			if (p.isEventable() && !p.isReadable() && !p.isWritable()) {
				throw new IllegalArgumentException("Property that is only eventable must have type attribute");
			}
		}
		
		AnnotatedElement element = p.getField();
		String description = GenericTypeUtil.parseDescription(element);
		Map<String,String> attr = GenericTypeUtil.parseAttributes(element);
		
		if (elementType.isEnum()) {
			@SuppressWarnings({"unchecked", "rawtypes"})
			List<EnumConstMetadata> enums = parseJavaEnum((Class) elementType);
			return PropertyMetadata.createEnumPropertyMetadata(p.getName(),
				typeArray, enums, description,
				p.getGetter(), p.getSetter(), p.isEventable(), asyncStProp, attr);
		}
		
		// An @Enum annotation on the constant turns a non-enum type into an enumerated property
		// whose constants come from the annotation.
		com.zalnoren.mbs.services.fim.annotations.Enum enumType =
				element.getAnnotation(com.zalnoren.mbs.services.fim.annotations.Enum.class);
		if (enumType != null) {
			List<EnumConstMetadata> enums = parseFakeEnum(enumType);
			return PropertyMetadata.createEnumPropertyMetadata(p.getName(),
				typeArray, enums, description,
				p.getGetter(), p.getSetter(), p.isEventable(), asyncStProp, attr);
		}

		if (MetadataUtil.isGeneric(elementType)) {
			String regex = GenericTypeUtil.parseRegex(element);
			if (regex == null) {
				return PropertyMetadata.createGenericPropertyMetadata(p.getName(),
						typeArray, description,
						p.getGetter(), p.getSetter(), p.isEventable(), asyncStProp, attr);
			}
			return PropertyMetadata.createGenericPropertyMetadata(p.getName(),
					typeArray, description, regex,
					p.getGetter(), p.getSetter(), p.isEventable(), attr);
		}
		
		if (MetadataUtil.isNumeric(elementType)) {
			Numeric numeric = element.getAnnotation(Numeric.class);
			// When @Numeric is absent, null is passed, and NumericUtil derives the bounds and step
			// from the element type alone.
			Number min = NumericUtil.parseMin(elementType, numeric == null ? null : numeric.min());
			Number max = NumericUtil.parseMax(elementType, numeric == null ? null : numeric.max());
			Number step = NumericUtil.parseStep(elementType, numeric == null ? null : numeric.step());
			return PropertyMetadata.createNumericPropertyMetadata(p.getName(),
					typeArray, min, max, step, description,
					p.getGetter(), p.getSetter(), p.isEventable(), asyncStProp, attr);
		}

		if (GenericTypeUtil.isFunctionalItem(elementType)) {
			return PropertyMetadata.createItemPropertyMetadata(p.getName(),
					typeArray, description,
					p.getGetter(), p.getSetter(), p.isEventable(), asyncStProp, attr);
		}
		
		// Number itself is not introspected as a bean; it keeps the shared empty bean metadata.
		BeanMetadata beanFields = emptyBeanMetadata;
		if (Number.class != elementType) {
			beanFields = createBeanFieldMetadata(elementType, new HashSet<Class<?>>(3, 1f));
		}
		
		return PropertyMetadata.createBeanPropertyMetadata(p.getName(),
				typeArray, beanFields, description,
				p.getGetter(), p.getSetter(), p.isEventable(), asyncStProp, attr);
	}
	
	/**
	 * For each inherited operation declared on FunctionalItemFactory, this finds the event
	 * properties whose operation names include the operation's event name, or its method name when
	 * it has no event name. An existing property of a different type throws. The rest are marked
	 * bound and merged, and the map entry is replaced with a rebuilt OperationMetadata.
	 */
	private static void addInheritedEventProps(Map<String, OperationMetadata> dest,
				Map<String, OperationMetadata> src,
				List<ConstantMetadataInfo> eventProps) {
		if (eventProps.isEmpty()) return;
		for (Map.Entry<String, OperationMetadata> op : dest.entrySet()) {
			OperationMetadata opMeta = op.getValue();
			if (!isFiFactoryMethod(opMeta)) continue;
			String eventName = (opMeta.getEventName() != null)
					? opMeta.getEventName() : opMeta.getName();
			Map<String, TypeMetadata> eventProperties = opMeta.getEventProperties();
			// The map is created lazily, so operations that receive no event properties never
			// allocate one.
			Map<String, TypeMetadata> addedEventProps = Collections.EMPTY_MAP;
			for (ConstantMetadataInfo eventProp : eventProps) {
				for (String opEventName : eventProp.eventableOperationNames) {
					if (!opEventName.equals(eventName)) continue;
					TypeMetadata newPropMeta = createEventProperty(eventProp, src);
					TypeMetadata oldPropMeta = eventProperties.get(eventProp.getName());
					if (oldPropMeta != null && !GenericTypeUtil.areSame(oldPropMeta, newPropMeta)) {
						throw new IllegalArgumentException("Attempting to override operation event "
								+ quoteName(eventName) + " property " + quoteName(eventProp.getName()));
					}
					eventProp.setBound(opEventName);
					if (addedEventProps.isEmpty()) {
						addedEventProps = new HashMap<String, TypeMetadata>(3, 1f);
					}
					addedEventProps.put(eventProp.getName(), newPropMeta);
				}
			}
			if (!addedEventProps.isEmpty()) {
				// mergeEventProps also rejects a new property that redefines an existing one with
				// a different type.
				Map<String, TypeMetadata> merged = mergeEventProps(eventName,
							opMeta.getEventProperties(), addedEventProps);
				//reset the metadata
				op.setValue(new OperationMetadata(MetadataUtil.getOperationMethod(opMeta),
					opMeta.getDescription(),
					opMeta.getParametersMetadata(),
					opMeta.getReturnMetadata(), 
					opMeta.getAttributes(), eventName, merged));
			}
		}
	}
	
	/**
	 * Gives inherited FunctionalItemFactory operations that have no event name an event name equal
	 * to their method name when that name is among the tags. The existing event properties are
	 * kept.
	 */
	private static void addInheritedEventTags(Map<String, OperationMetadata> dest, Set<String> tags) {
		if (tags.isEmpty()) return;
		for (Map.Entry<String, OperationMetadata> op : dest.entrySet()) {
			OperationMetadata opMeta = op.getValue();
			String eventName = opMeta.getEventName();
			if (eventName != null) continue;
			eventName = op.getKey();
			if (tags.contains(eventName) && isFiFactoryMethod(opMeta)) {
				//reset the metadata
				op.setValue(new OperationMetadata(MetadataUtil.getOperationMethod(opMeta),
						opMeta.getDescription(),
						opMeta.getParametersMetadata(),
						opMeta.getReturnMetadata(),
						opMeta.getAttributes(),
						eventName,
						opMeta.getEventProperties()));
			}
		}
	}

	private static Map<String, OperationMetadata> createEventableOperations(
			Map<String, ConstantMetadataInfo> eventableOperations,
			List<ConstantMetadataInfo> eventProps) {
		if (eventableOperations == null || eventableOperations.isEmpty()) {
			return null;
		}
		Collection<ConstantMetadataInfo> props = eventableOperations.values();
		Map<String, OperationMetadata> result = new HashMap<String, OperationMetadata>(props.size(), 1f);
		for (ConstantMetadataInfo p : props) {
			try {
				String eventName = GenericTypeUtil.parseOperationEvent(p.getField(), p.getName());
				result.put(eventName, new OperationMetadata(
						eventName, createEventProperties(eventName, result, eventProps)));
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException("Failed to parse metadata for eventable operation "
						+ quoteName(p.getName()) + " of " + quoteName(p.getField().getDeclaringClass()), e);
			}
		}
		return result;
	}
	
	/**
	 * Every new property must either be missing from oldProps or be the same as its entry there,
	 * otherwise this throws. If nothing is missing, oldProps is returned unchanged. For example,
	 * old {a}, new {a, b} with equal a counts one added property and returns {a, b}, where a is
	 * taken from oldProps because it is put last.
	 */
	private static Map<String, TypeMetadata> mergeEventProps(String eventName,
			Map<String, TypeMetadata> oldProps, Map<String, TypeMetadata> newProps) {
		if (oldProps.isEmpty()) return newProps;
		if (oldProps == newProps) return oldProps;
		int addedPropsCount = 0;
		for (Map.Entry<String, TypeMetadata> np : newProps.entrySet()) {
			String propName = np.getKey();
			TypeMetadata match = oldProps.get(propName);
			if (match == null) {
				addedPropsCount++;
				continue;
			}
			//stills continues with the code
			//to check properties duplication on inheritance
			if (GenericTypeUtil.areSame(np.getValue(), match)) continue;
			throw new IllegalArgumentException("Attempting to override eventable operation "
					+ quoteName(eventName) + " property " + quoteName(propName));
		}
		if (addedPropsCount > 0) {
			int size =  oldProps.size() + addedPropsCount;
			Map<String, TypeMetadata> mergedEventProps
				= new HashMap<String, TypeMetadata>(size, 1f);
			//NOTE: overloaded eventable operations event properties
			//must override inherited event properties of same name
			mergedEventProps.putAll(newProps);
			mergedEventProps.putAll(oldProps);
			return mergedEventProps;
		}
		return oldProps;
	}
	
	/**
	 * A new operation is stored when its name is absent and skipped when it is the same instance.
	 * Otherwise, if the old operation has a method, the new one must come from the same declaring
	 * class and must not name a different event. When either has an event name, the entry is
	 * rebuilt with the old method, description, parameters and return type plus the merged event
	 * properties.
	 */
	private static void mergeOperations(Map<String, OperationMetadata> dest,
			Map<String, OperationMetadata> src) {
		if (src == null || src.isEmpty()) return;
		for (Map.Entry<String, OperationMetadata> op : src.entrySet()) {
			OperationMetadata newOp = op.getValue();
			OperationMetadata oldOp = dest.get(op.getKey());
			if (oldOp == null) {
				dest.put(op.getKey(), newOp);
				continue;
			}
			if (oldOp == newOp) continue;
			String oldEventName = oldOp.getEventName();
			String newEventName = newOp.getEventName();
			Class<?> defClass = getDeclaringClass(oldOp);
			// Method-less eventable operations skip the declaring-class check, so two eventable
			// operations of the same name merge only their event properties.
			if (defClass != null) {
				Class<?> redefClass = getDeclaringClass(newOp);
				if (defClass != redefClass) {
					throw new IllegalArgumentException("Interface " + quoteName(redefClass)
							+ " attempts to override annotated method " + quoteName(oldOp.getName())
							+ " of interface " + quoteName(defClass));
				}
				if (oldEventName != null
						&& newEventName != null
						&& !oldEventName.equals(newEventName)) {
					throw new IllegalArgumentException("Eventable operation name  "
						+ quoteName(oldEventName) + " doesn't match to "
						+ quoteName(newEventName) + " of interface "
						+ quoteName(defClass));
				}
			}
			String eventName = (oldEventName != null) ? oldEventName : newEventName;
			if (eventName != null) {
				Map<String, TypeMetadata> merged = mergeEventProps(eventName,
					oldOp.getEventProperties(), newOp.getEventProperties());
				//reset the metadata - operation Method
				//event properties and return type according
				//to the superseding operation metadata
				dest.put(op.getKey(), new OperationMetadata(
					MetadataUtil.getOperationMethod(oldOp),
					oldOp.getDescription(),
					oldOp.getParametersMetadata(),
					oldOp.getReturnMetadata(),
					oldOp.getAttributes(), eventName, merged));
			}
		}
	}
	
	/**
	 * Always returns a map, possibly empty. Each event property that names eventName is built once
	 * and marked bound, and a second property with the same name for the same event throws.
	 */
	private static Map<String, TypeMetadata> createEventProperties(String eventName,
			Map<String, OperationMetadata> data,
			List<ConstantMetadataInfo> eventProps) {
		Map<String, TypeMetadata> opEventProps = new HashMap<String, TypeMetadata>(3, 1f);
		for (ConstantMetadataInfo eventProp : eventProps) {
			for (String opEventName : eventProp.eventableOperationNames) {
				if (!eventName.equals(opEventName)) continue;
				TypeMetadata eventPropMeta = createEventProperty(eventProp, data);
				TypeMetadata old = opEventProps.put(eventProp.getName(), eventPropMeta);
				if (old == null) {
					eventProp.setBound(opEventName);
				} else {
					throw new IllegalArgumentException(
						"Duplicate operation event property " + quoteName(eventProp.getName()));
				}
			}
		}
		return opEventProps;
	}
	
	/**
	 * Reuses metadata already built for the same property on another operation, else builds it
	 * from the constant's type and annotations.
	 */
	private static TypeMetadata createEventProperty(ConstantMetadataInfo eventProp,
			Map<String, OperationMetadata> data) {
		TypeMetadata eventPropMeta = MetadataBuilder.findCached(eventProp, data);
		return (eventPropMeta != null) ? eventPropMeta
				: createTypeMetadata(eventProp.getType(), eventProp.getField());
	}
	
	/**
	 * A property already present must be redefined consistently. If the old property has a getter,
	 * the new getter must come from the same declaring class; this allows the same interface to be
	 * reached through two paths and rejects redefinitions in sub-interfaces. Without an old
	 * getter, both type class lists must be equal.
	 */
	private static void mergeProperties(Map<String, PropertyMetadata> dest,
			Map<String, PropertyMetadata> src) {
		if (src == null || src.isEmpty()) return;
		for (Map.Entry<String, PropertyMetadata> prop : src.entrySet()) {
			PropertyMetadata newProp = prop.getValue();
			PropertyMetadata oldProp = dest.get(prop.getKey());
			if (oldProp == null) {
				dest.put(prop.getKey(), newProp);
				continue;
			}
			Method oldGetter = MetadataUtil.getGetter(oldProp);
			if (oldGetter != null) {
				Class<?> defClass = oldGetter.getDeclaringClass();
				Method newGetter = MetadataUtil.getGetter(prop.getValue());
				Class<?> redefClass = (newGetter != null)
							? newGetter.getDeclaringClass() : null;
				if (defClass != redefClass) {
					throw new IllegalArgumentException("Interface " + (redefClass == null
									? null : quoteName(redefClass))
									+ " attempts to override annotated property " + quoteName(oldProp.getName())
									+ " of interface " + quoteName(defClass));
				}
			} else {
				List<Class<?>> oldPropType = MetadataUtil.getTypeClasses(oldProp);
				List<Class<?>> newPropType = MetadataUtil.getTypeClasses(prop.getValue());
				if (!oldPropType.equals(newPropType)) {
					throw new IllegalArgumentException("Attempting to override annotated property "
							+ quoteName(oldProp.getName()));
				}
			}
		}
	}
	
	/**
	 * Follows the same type dispatch as createProperty but returns TypeMetadata without a
	 * description. It is used for return types and event properties, and returns null for void.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static TypeMetadata createTypeMetadata(Class<?>[] typeArray, AnnotatedElement element) {
		Class<?> elementType = GenericTypeUtil.parseElementType(typeArray);
		if (GenericTypeUtil.isVoid(elementType)) return null;
		if (elementType.isEnum()) {
			List<EnumConstMetadata> enums = parseJavaEnum((Class) elementType);
			return TypeMetadata.createEnumTypeMetadata(typeArray, enums, null);
		}
		
		com.zalnoren.mbs.services.fim.annotations.Enum enumType =
				element.getAnnotation(com.zalnoren.mbs.services.fim.annotations.Enum.class);
		if (enumType != null) {
			List<EnumConstMetadata> enums = parseFakeEnum(enumType);
			return TypeMetadata.createEnumTypeMetadata(typeArray, enums, null);
		}

		if (MetadataUtil.isGeneric(elementType)) {
			String regex = GenericTypeUtil.parseRegex(element);
			return TypeMetadata.createGenericTypeMetadata(typeArray, null, regex);
		}
		if (MetadataUtil.isNumeric(elementType)) {
			Numeric numeric = element.getAnnotation(Numeric.class);
			Number min = NumericUtil.parseMin(elementType, numeric == null ? null : numeric.min());
			Number max = NumericUtil.parseMax(elementType, numeric == null ? null : numeric.max());
			Number step = NumericUtil.parseStep(elementType, numeric == null ? null : numeric.step());
			return TypeMetadata.createNumericTypeMetadata(typeArray, min, max, step, null);
		}
		if (GenericTypeUtil.isFunctionalItem(elementType)) {
			return TypeMetadata.createItemTypeMetadata(typeArray, null);
		}
		if (Number.class == elementType) {
			return TypeMetadata.createBeanTypeMetadata(typeArray,
				emptyBeanMetadata, null);
		}
		BeanMetadata beanFields = createBeanFieldMetadata(elementType, new HashSet<Class<?>>(3, 1f));
		return TypeMetadata.createBeanTypeMetadata(typeArray, beanFields, null);
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static TypeMetadata createParameterMetadata(Class<?>[] typeArray, Annotation[] annotations) {
		Class<?> elementType = GenericTypeUtil.parseElementType(typeArray);
		if (GenericTypeUtil.isVoid(elementType)) throw new IllegalArgumentException(
								"Operation must not have void parameter");
		String description = GenericTypeUtil.parseDescription(findAnnotation(Description.class, annotations));
		if (elementType.isEnum()) {
			return TypeMetadata.createEnumTypeMetadata(typeArray, parseJavaEnum((Class)elementType), description);
		}
		com.zalnoren.mbs.services.fim.annotations.Enum enumType =
				findAnnotation(com.zalnoren.mbs.services.fim.annotations.Enum.class, annotations);
		if (enumType != null) {
			return TypeMetadata.createEnumTypeMetadata(typeArray, parseFakeEnum(enumType), description);
		}
		if (MetadataUtil.isGeneric(elementType)) {
			String regex = GenericTypeUtil.parseRegex(findAnnotation(Regex.class, annotations));
			return TypeMetadata.createGenericTypeMetadata(typeArray, description, regex);
		}
		if (MetadataUtil.isNumeric(elementType)) {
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
			return TypeMetadata.createBeanTypeMetadata(typeArray,
				emptyBeanMetadata, description);
		}
		BeanMetadata beanFields = createBeanFieldMetadata(elementType, new HashSet<Class<?>>(3, 1f));
		return TypeMetadata.createBeanTypeMetadata(typeArray, beanFields, description);
	}

	/**
	 * TypeMetadata types share one anonymous bean metadata. Other types come from the cache or are
	 * parsed from public methods. Setters are gathered first so each getter can pair with the
	 * setter of the same property name; setters without a getter are dropped. A type already on
	 * the recursion path returns null, which leaves the nested field without bean metadata.
	 */
	private static BeanMetadata createBeanFieldMetadata(Class<?> elementType, Set<Class<?>> data) {
		if (TypeMetadata.class.isAssignableFrom(elementType)) return typeMetadata;
		
		BeanMetadata bmd = getBeanMetadata0(elementType);
		if (bmd != null) return bmd;
		
		if (data.contains(elementType)) return null;
		data.add(elementType);
		verifyBeanType(elementType);
		
		Method methods[] = getMethods(elementType);
		
		Map<String, Method> setters = new HashMap<String, Method>(2, 1f);
		for (Method m : methods) {
			if (!filterMethod(m)) continue;
			String setterName = m.getName();
			Setter setter = m.getAnnotation(Setter.class);
			// An annotated setter is checked strictly and throws when it is malformed; an
			// unannotated setX is checked leniently and is simply ignored when it does not fit.
			if (setter != null && checkSetter(m, null, true) != null) {
				setters.put(setter.value(), m);
			} else if (setterName.length() > 3
					&& setterName.startsWith("set")
					&& checkSetter(m, null, false) != null) {
				// The length check guarantees that a fourth character exists; for example,
				// setMaxSize maps to the property maxSize.
				String propName = Character.toLowerCase(setterName.charAt(3)) + setterName.substring(4);
				setters.put(propName, m);
			}
		}
		
		Map<String, FieldMetadata> md = new HashMap<String, FieldMetadata>(2, 1f);
		for (Method m : methods) {
			if (!filterMethod(m)) continue;
			String propName = null;
			Class<?>[] propType = null;
			String getterName = m.getName();
			Getter getter = m.getAnnotation(Getter.class);
			// An annotated getter is checked strictly and named by the annotation; a plain getX is
			// checked leniently, so a getX with parameters is skipped rather than rejected.
			if (getter != null) {
				propType = checkGetter(m, null, true);
				propName = getter.value();
			} else if (getterName.length() > 3 && getterName.startsWith("get")) {
				propType = checkGetter(m, null, false);
				propName = Character.toLowerCase(getterName.charAt(3)) + getterName.substring(4);
			}
			if (propType != null) {
				String description = GenericTypeUtil.parseDescription(m);
				Class<?> propElementType = GenericTypeUtil.parseElementType(propType);
				if (propElementType.isEnum()) {
					@SuppressWarnings({"unchecked", "rawtypes"})
					List<EnumConstMetadata> enums = parseJavaEnum((Class) propElementType);
					md.put(propName, FieldMetadata.createEnumFieldMetadata(propName,
							propType, enums, description, m, setters.get(propName)));
					continue;
				}
				
				com.zalnoren.mbs.services.fim.annotations.Enum enumType =
						m.getAnnotation(com.zalnoren.mbs.services.fim.annotations.Enum.class);
				if (enumType != null) {
					List<EnumConstMetadata> enums = parseFakeEnum(enumType);
					md.put(propName, FieldMetadata.createEnumFieldMetadata(propName,
							propType, enums, description, m, setters.get(propName)));
					continue;
				}

				if (MetadataUtil.isGeneric(propElementType)) {
					String regex = GenericTypeUtil.parseRegex(m);
					md.put(propName, FieldMetadata.createGenericFieldMetadata(propName,
							propType, description, regex, m, setters.get(propName)));
					continue;
				}
				if (MetadataUtil.isNumeric(propElementType)) {
					Numeric numeric = m.getAnnotation(Numeric.class);
					Number min = NumericUtil.parseMin(propElementType, numeric == null ? null : numeric.min());
					Number max = NumericUtil.parseMax(propElementType, numeric == null ? null : numeric.max());
					Number step = NumericUtil.parseStep(propElementType, numeric == null ? null : numeric.step());
					FieldMetadata bfmd = FieldMetadata.createNumericFieldMetadata(propName,
							propType, min, max, step, description, m, setters.get(propName));
					md.put(propName, bfmd);
					continue;
				}

				if (GenericTypeUtil.isFunctionalItem(propElementType)) {
					md.put(propName, FieldMetadata.createItemFieldMetadata(propName,
							propType, description, m, setters.get(propName)));
					continue;
				}

				// Nested bean fields recurse with the same guard set, so a cycle such as A having
				// a field of type A ends with null for the inner field.
				md.put(propName, FieldMetadata.createBeanFieldMetadata(propName,
					propType, createBeanFieldMetadata(propElementType, data),
					description, m, setters.get(propName)));
			}
		}
		// Removing the type limits the guard to the current path, so sibling fields of the same
		// type are each parsed, or served from the cache once stored.
		data.remove(elementType);
		// Types without any getter get the shared empty metadata, which is not cached, so they are
		// introspected again on every call.
		if (md.isEmpty()) return emptyBeanMetadata;
		String version = GenericTypeUtil.parseVersion(elementType);
		bmd = new BeanMetadata(version, md);
		putBeanMetadata0(elementType, bmd);
		return bmd;
	}

	/**
	 * Display names come from GenericTypeUtil.parseName on each constant's field, falling back to
	 * toString, and the value is always name(). An enum without constants returns null and is not
	 * cached. SecurityException passes through unchanged; other failures are wrapped.
	 */
	private static <E extends Enum<E>> List<EnumConstMetadata> parseJavaEnum(Class<E> elementType) {
		List<EnumConstMetadata> result = getEnumConstMetadata0(elementType);
		if (result != null) {
			return result;
		}
		E[] elements = elementType.getEnumConstants();
		if (elements.length == 0) {
			return null;
		}
		List<EnumConstMetadata> enumConstants = new ArrayList<EnumConstMetadata>(elements.length);
		for (int i = 0; i < elements.length; i++) {
			try {
				Field f = (Field) Dispatcher.doPrivileged(Dispatcher.GET_FIELD, 
					elementType, elements[i].name());
				String elementName = GenericTypeUtil.parseName(f);
				if (elementName != null) {
				    enumConstants.add(new EnumConstMetadata(elementName, elements[i].name()));
				} else {
				    enumConstants.add(new EnumConstMetadata(elements[i].toString(), elements[i].name()));
				}
			} catch (Exception e) {
				if (e instanceof SecurityException) throw (SecurityException) e;
				throw new IllegalArgumentException("Failed to parse metadata for "
								+ quoteName(elementType), e);
			}
		}
		putEnumConstMetadata0(elementType, enumConstants);
		return enumConstants;
	}
	
	private static List<EnumConstMetadata> parseFakeEnum(com.zalnoren.mbs.services.fim.annotations.Enum enumType) {
		EnumConst[] elements = enumType.value();
		if (elements.length == 0) {
			return null;
		}
		List<EnumConstMetadata> enumConstants = new ArrayList<EnumConstMetadata>(elements.length);
		for (int i = 0; i < elements.length; i++) {
			EnumConstMetadata element = new EnumConstMetadata(elements[i].name(), elements[i].value());
			if (enumConstants.contains(element)) {
				throw new IllegalArgumentException(
					"Duplicated @EnumConst value '" + element.getValue() + "'");
			}
			enumConstants.add(element);
		}
		return enumConstants;
	}
	
	private static Map<String, ConstantMetadataInfo> collectFIProperties(Class<?> clazz, Field fields[]) {
		if (fields.length == 0) return Collections.EMPTY_MAP;
		Map<String, ConstantMetadataInfo> properties = Collections.EMPTY_MAP;
		for (Field f : fields) {
			Property p = filterField(f, Property.class);
			if (p != null) {
				// The value is read through Dispatcher. A constant whose value is not a String,
				// including null, is skipped without error.
				Object propValue = getPropConstantValue(f);
				if (propValue instanceof String) {
					String name = (String) propValue;
					if (fiPropertyNames.contains(name)) {
						throw new IllegalArgumentException("Field name " + quoteName(name)
								+ " is reserved and cannot be used for properties");
					}
					if (properties.isEmpty()) properties = new HashMap<String, ConstantMetadataInfo>(4, 1f);
					ConstantMetadataInfo propInfo = new ConstantMetadataInfo(name, f, p);
					ConstantMetadataInfo base = properties.put(name, propInfo);
					if (base != null) {
						throw new IllegalArgumentException("Class "
								+ quoteName(clazz) + " attempts to override annotated property "
								+ quoteName(name) + " of class " + quoteName(base.getField().getDeclaringClass()));
					}
				}
			}
		}
		return properties;
	}
	
	private static Map<String, ConstantMetadataInfo> collectFIEventableOperations(Class<?> clazz, Field fields[]) {
		if (fields.length == 0) return Collections.EMPTY_MAP;
		Map<String, ConstantMetadataInfo> properties = Collections.EMPTY_MAP;
		for (Field f : fields) {
			OperationEvent p = filterField(f, OperationEvent.class);
			if (p != null) {
				Object propValue = getPropConstantValue(f);
				if (propValue instanceof String) {
					String name = (String) propValue;
					if (fiOperationNames.contains(name)) {
						throw new IllegalArgumentException("Name " + quoteName(name)
								+ " is reserved and cannot be used for eventable operations");
					}
					if (properties.isEmpty()) properties = new HashMap<String, ConstantMetadataInfo>(4, 1f);
					ConstantMetadataInfo propInfo = new ConstantMetadataInfo(name, f, p);
					ConstantMetadataInfo base = properties.put(name, propInfo);
					if (base != null) {
						throw new IllegalArgumentException("Class "
								+ quoteName(clazz) + " attempts to override eventable operation "
								+ quoteName(name) + " of class " + quoteName(base.getField().getDeclaringClass()));
					}
				}
			}
		}
		return properties;
	}
	
	/**
	 * Keeps event properties in a list in field order. Duplicates are detected with
	 * ConstantMetadataInfo equality, and reserved event property names throw.
	 */
	private static List<ConstantMetadataInfo> collectFIEventProperties(Class<?> clazz, Field fields[]) {
		if (fields.length == 0) return Collections.EMPTY_LIST;
		List<ConstantMetadataInfo> properties = Collections.EMPTY_LIST;
		for (Field f : fields) {
			OperationEventProperty p = filterField(f, OperationEventProperty.class);
			if (p != null) {
				Object propValue = getPropConstantValue(f);
				if (propValue instanceof String) {
					String name = (String) propValue;
					if (fiEventPropNames.contains(name)) {
						throw new IllegalArgumentException("Field constant name " + quoteName(name)
								+ " is reserved and cannot be used for operation event properties");
					}
					ConstantMetadataInfo base = new ConstantMetadataInfo(name, f, p);
					if (properties.contains(base)) {
						throw new IllegalArgumentException("Class " + quoteName(clazz)
								+ " attempts to override annotated event property "
								+ quoteName(name) + " of class "
								+ quoteName(base.getField().getDeclaringClass()));
					}
					if (properties.isEmpty()) properties = new ArrayList<ConstantMetadataInfo>(4);
					properties.add(base);
				}
			}
		}
		return properties;
	}
	
	private static Set<String> collectFIEventTags(Class<?> clazz, Method methods[]) {
		Set<String> eventTags = Collections.EMPTY_SET;
		for (Method m : methods) {
			if (!filterMethod(m)) continue;
			if (m.isAnnotationPresent(Operation.class)) continue;
			if (!m.isAnnotationPresent(OperationEvent.class)) continue;
			if (eventTags.isEmpty()) eventTags = new HashSet<String>(3, 1f);
			String eventName = GenericTypeUtil.parseOperationEvent(m, m.getName());
			if (eventName != null && !eventName.equals(m.getName())) {
				throw new IllegalArgumentException("Event name "
							+ quoteName(eventName)
							+ " cannot be overridden by inherited operation "
							+ quoteName(m.getName()));
			}
			eventTags.add(m.getName());
		}
		return eventTags;
	}
	
	private static Map<String, Method> collectFIOperations(Class<?> clazz, Method methods[]) {
		Map<String, Method> operations = Collections.EMPTY_MAP;
		for (Method m : methods) {
			if (!filterMethod(m)) continue;
			if (!m.isAnnotationPresent(Operation.class)) continue;
			String methodName = m.getName();
			if (fiOperationNames.contains(methodName)) {
				throw new IllegalArgumentException("Method name "
						+ quoteName(methodName) + " is reserved and cannot be used for operations");
			}
			if (operations.isEmpty()) {
				operations = new HashMap<String, Method>(5, 1f);
			}
			Method op = operations.put(methodName, m);
			if (op != null && m.getAnnotation(Operation.class) != null) {
				throw new IllegalArgumentException("Class " + quoteName(clazz)
					+ " attempts override annotated method " + quoteName(op.getName())
					+ " of class " + quoteName(op.getDeclaringClass()));
			}
		}
		return operations;
	}

	private static void collectFIPropertyAccessors(Method methods[], Map<String, ConstantMetadataInfo> properties) {
		for (Method m : methods) {
			if (!filterMethod(m)) continue;
			if (m.isAnnotationPresent(Operation.class)) continue;
			String methodName = m.getName();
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
			
			if (methodName.length() > 3) {
				if (methodName.startsWith("get")) {
					String propName = Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4);
					addGetter(propName, m, properties, false);
				} else if (methodName.startsWith("set")) {
					String propName = Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4);
					addSetter(propName, m, properties, false);
				}
			}
		}
	}

	/**
	 * In strict mode every mismatch throws: unknown property, non-readable property, reserved name
	 * or incompatible signature. In lenient mode the method is just not used.
	 */
	private static void addGetter(String name, Method m, Map<String, ConstantMetadataInfo> properties, boolean strict) {
		ConstantMetadataInfo pmd = properties.get(name);
		if (pmd == null) {
			if (strict) throw new IllegalArgumentException("Unable to find property for getter method " + quoteName(m));
			return;
		}
		if (!pmd.isReadable()) {
			if (strict) {
				throw new IllegalArgumentException("Property " + quoteName(name)
							+ " is not readable but it defines getter " + quoteName(m));
			}
			return;
		}
		if (fiOperationNames.contains(m.getName())) {
			if (strict) {
				throw new IllegalArgumentException("Method name "
					+ quoteName(m.getName()) + " is reserved and cannot be used for getters");
			}
			return;
		}
		Class<?>[] propType = checkGetter(m, pmd.getType(), strict);
		if (propType != null) {
			// An unannotated getter never replaces an existing one, and an annotated getter
			// replaces only an unannotated one. For example, annotated then plain getX keeps the
			// annotated getter, plain then annotated replaces it, and two annotated getters throw.
			if (pmd.getGetter() != null) {
				if (m.getAnnotation(Getter.class) == null) return;
				//current operation Getter annotation exist all other processing classes
				//will have either Getter or Setter annotations.
				//if existed Getter is annotated - throw exception.
				//no annotation or existed Setter is Getter annotated will override
				if (pmd.getGetter().getAnnotation(Getter.class) != null) {
					throw new IllegalArgumentException("Attempting to replace property "
							+ quoteName(name) + " getter " + quoteName(pmd.getGetter()) + " by "
							+ quoteName(m));
				}
			}
			pmd.setGetter(m, propType);
		}
	}
	
	/**
	 * Mirrors addGetter for setters, with the same strict and lenient behaviour and the same
	 * replacement order.
	 */
	private static void addSetter(String name, Method m, Map<String, ConstantMetadataInfo> properties, boolean strict) {
		ConstantMetadataInfo pmd = properties.get(name);
		if (pmd == null) {
			if (strict) throw new IllegalArgumentException("Unable to find property for setter method " + quoteName(m));
			return;
		}
		if (!pmd.isWritable()) {
			if (strict) {
				throw new IllegalArgumentException("Property " + quoteName(name)
							+ " is not writable but it defines setter " + quoteName(m));
			}
			return;
		}
		if (fiOperationNames.contains(m.getName())) {
			if (strict) {
				throw new IllegalArgumentException("Method name "
					+ quoteName(m.getName()) + " is reserved and cannot be used for setters");
			}
			return;
		}
		Class<?>[] propType = checkSetter(m, pmd.getType(), strict);
		if (propType != null) {
			if (pmd.getSetter() != null) {
				if (m.getAnnotation(Setter.class) == null) return;
				//current operation Setter annotation exist all other processing classes
				//will have either Getter or Setter annotations.
				//if existed Setter is annotated - throw exception.
				//no annotation or existed Getter is Setter annotated will override
				if (pmd.getSetter().getAnnotation(Setter.class) != null) {
					throw new IllegalArgumentException("Attempting to replace property "
							+ quoteName(name) + " setter " + quoteName(pmd.getSetter()) + " by "
							+ quoteName(m));
				}
			}
			pmd.setSetter(m, propType);
		}
	}
	
	/**
	 * Returns the parsed return type when the method takes no parameters, does not return void and
	 * matches expected, if expected is given. An Object element type throws even in lenient mode.
	 */
	private static Class<?>[] checkGetter(Method m, Class<?>[] expected, boolean strict) {
		Type parameterTypes[] = m.getGenericParameterTypes();
		if (parameterTypes.length == 0) {
			Class<?> propType[] = GenericTypeUtil.parseTypeArray(m.getGenericReturnType());
			verifyObjectType(propType);
			if (GenericTypeUtil.isVoid(propType)) {
				if (strict) throw new IllegalArgumentException("Getter method " + quoteName(m) + " must not return void");
				return null;
			}
			if (expected == null || GenericTypeUtil.areSame(expected, propType)) return propType;
			if (strict) {
				throw new IllegalArgumentException("Getter method " + quoteName(m)
					+ " is incompatible with property type " + Arrays.toString(expected));
			}
		} else if (strict) {
			throw new IllegalArgumentException("Getter method cannot accept parameters " + quoteName(m));
		}
		return null;
	}
	
	/**
	 * Returns the parameter type when the method returns void, takes exactly one parameter and
	 * matches expected, if expected is given; every other case returns null or, in strict mode,
	 * throws.
	 */
	private static Class<?>[] checkSetter(Method m, Class<?>[] expected, boolean strict) {
		if (m.getReturnType() == void.class) {
			Type parameterTypes[] = m.getGenericParameterTypes();
			if (parameterTypes.length == 1) {
				Class<?>[] propType = GenericTypeUtil.parseTypeArray(parameterTypes[0]);
				verifyObjectType(propType);
				if (propType != null) {
					if (GenericTypeUtil.isVoid(propType)) {
						if (strict) throw new IllegalArgumentException("Setter method "
								+ quoteName(m) + " must not have void parameter");
						return null;
					}
				}
				if (expected == null || GenericTypeUtil.areSame(propType, expected)) return propType;
				if (strict) {
					throw new IllegalArgumentException("Setter method " + quoteName(m)
								+ " is incompatible with property type " + Arrays.toString(expected));
				}
			} else if (strict) {
				throw new IllegalArgumentException("Setter method " + quoteName(m) + " must accept only one parameter");
			}
		} else if (strict) {
			throw new IllegalArgumentException("Setter method " + quoteName(m) + " must return void");
		}
		return null;
	}
	
	/**
	 * The referenced property must exist, be readable and eventable, and have an element type
	 * assignable to AsyncStatus.
	 */
	private static void verifyAsyncStatusProperty(String propName, ConstantMetadataInfo prop) {
		if (prop == null) {
			throw new IllegalArgumentException("Missing AsyncStatus property " + propName);
		}
		if (!prop.isReadable()) {
			throw new IllegalArgumentException("AsyncStatus property "
					+ propName + " must be readable");
		}
		if (!prop.isEventable()) {
			throw new IllegalArgumentException("AsyncStatus property "
					+ propName + " must be eventable");
		}
		Class<?>[] typeArray = prop.getType();
		Class<?> propType = GenericTypeUtil.parseElementType(typeArray);
		if (!AsyncStatus.class.isAssignableFrom(propType)) {
			throw new IllegalArgumentException("AsyncStatus property " + propName
					+ " type must be subclass of " + AsyncStatus.class.getName());
		}
	}

	/**
	 * Bean types must be public and must not be enums, synthetic classes or annotation types.
	 */
	private static void verifyBeanType(Class<?> elementType) {
		int mods = elementType.getModifiers();
		if (!Modifier.isPublic(mods)) {
			throw new IllegalArgumentException("Bean type " + elementType + " must be public");
		}
		if (elementType.isEnum()) {
			throw new IllegalArgumentException("Bean type " + elementType + " cannot be enum");
		}
		if (elementType.isSynthetic()) {
			throw new IllegalArgumentException("Bean type " + elementType + " cannot be synthetic");
		}
		if (elementType.isAnnotation()) {
			throw new IllegalArgumentException("Bean type " + elementType + " cannot be annotation");
		}
	}
	
	/**
	 * Object as an element type always throws, whether the caller is strict or lenient.
	 */
	private static void verifyObjectType(Class<?> elementTypes[]) {
		if (GenericTypeUtil.parseElementType(elementTypes) == Object.class) {
			throw new IllegalArgumentException(Object.class.getName() + " type is not supported");
		}
	}

	private static boolean filterMethod(Method method) {
		int mod = method.getModifiers();
		if (!Modifier.isPublic(mod) || Modifier.isStatic(mod) || method.isSynthetic()) return false;
		Class<?> declaringClass = method.getDeclaringClass();
		if (declaringClass == Object.class) return false;
		if (GenericTypeUtil.isIgnored(declaringClass)) return false;
		return !method.isAnnotationPresent(Ignore.class);
	}
	
	/**
	 * Only public static final non-synthetic String fields outside Object and ignored classes can
	 * carry metadata; for them it returns the requested annotation, or null when the field lacks
	 * it.
	 */
	private static <T extends Annotation> T filterField(Field field, Class<T> annotation) {
		int mod = field.getModifiers();
		if (!Modifier.isPublic(mod) || !Modifier.isStatic(mod)) return null;
		if (!Modifier.isFinal(mod)
				|| field.getType() != String.class || field.isSynthetic()) {
			return null;
		}
		Class<?> declaringClass = field.getDeclaringClass();
		if (declaringClass == Object.class) return null;
		if (GenericTypeUtil.isIgnored(declaringClass)) return null;
		return field.getAnnotation(annotation);
	}
	
	@SuppressWarnings("unchecked")
	private static <T extends Annotation> T findAnnotation(Class<T> annotationClass, Annotation[] annotations) {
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
	 * Eventable operations built from constants have no method, so this returns null for them.
	 */
	private static Class<?> getDeclaringClass(OperationMetadata op) {
		Method method = MetadataUtil.getOperationMethod(op);
		return method != null ? method.getDeclaringClass() : null;
	}
	
	private static Object getPropConstantValue(Field f) {
		try {
			// SecurityException passes through unchanged; any other failure becomes
			// IllegalArgumentException naming the declaring class. The three reflective helpers
			// below follow the same rule.
			return Dispatcher.doPrivileged(Dispatcher.GET_FIELD_VALUE, f);
		} catch (Exception e) {
			if (e instanceof SecurityException) throw (SecurityException) e;
			throw new IllegalArgumentException("Failed to parse metadata for "
					+ quoteName(f.getDeclaringClass()), e);
		}
	}
	
	private static Field[] getDeclaredFields(Class<?> clazz) {
		try {
			return (Field[])Dispatcher.doPrivileged(Dispatcher.GET_DECLARED_FIELDS, clazz);
		} catch (Exception e) {
			if (e instanceof SecurityException) throw (SecurityException) e;
			throw new IllegalArgumentException("Failed to parse metadata for "
					+ quoteName(clazz), e);
		}
	}
	
	private static Method[] getDeclaredMethods(Class<?> clazz) {
		try {
			return (Method[])Dispatcher.doPrivileged(Dispatcher.GET_DECLARED_METHODS, clazz);
		} catch (Exception e) {
			if (e instanceof SecurityException) throw (SecurityException) e;
			throw new IllegalArgumentException("Failed to parse metadata for "
					+ quoteName(clazz), e);
		}
	}
	
	private static Method[] getMethods(Class<?> clazz) {
		try {
			return (Method[])Dispatcher.doPrivileged(Dispatcher.GET_METHODS, clazz);
		} catch (Exception e) {
			if (e instanceof SecurityException) throw (SecurityException) e;
			throw new IllegalArgumentException("Failed to parse metadata for "
					+ quoteName(clazz), e);
		}
	}
	
	private static boolean isFiFactoryMethod(Method method) {
		// True only for methods declared directly on FunctionalItemFactory, not for methods
		// declared on its subtypes.
		return method != null && method.getDeclaringClass() == FunctionalItemFactory.class;
	}
	
	private static boolean isFiFactoryMethod(OperationMetadata opMeta) {
		return isFiFactoryMethod(MetadataUtil.getOperationMethod(opMeta));
	}
	
	/**
	 * Classes not loaded by a bundle count as exported. Otherwise this looks for a package
	 * capability of the bundle's wiring whose package attribute equals the class's package; any
	 * exception while adapting or comparing makes the result false.
	 */
	private static boolean isPackageExported(Class<?> clazz) {
		clazz = MetadataUtil.getComponentType(clazz);
		Bundle bnd = FrameworkUtil.getBundle(clazz);
		if (bnd == null) return true;
		//check for exported package
		BundleWiring wiring;
		try {
			wiring = (BundleWiring)Dispatcher.doPrivileged(Dispatcher.ADAPT, bnd, BundleWiring.class);
		} catch (Exception e) {
			return false;
		}
		if (wiring == null) {
			//must not be possible. even the System Bundle must be in resolved state.
			throw new IllegalArgumentException(formatInvalidStateMessage(bnd, clazz));
		}
		List<BundleCapability> exported = wiring.getCapabilities("osgi.wiring.package");
		if (exported == null) {
			//must not be possible. even the System Bundle must be in resolved state.
			throw new IllegalArgumentException(formatInvalidStateMessage(bnd, clazz));
		}
		try {
			String packageName = (String) Dispatcher.doPrivileged(Dispatcher.GET_PACKAGE_NAME, clazz);
			for (BundleCapability c : exported) {
				if (c.getAttributes().get("osgi.wiring.package").equals(packageName)) {
					//hit - return true
					return true;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}
	
	/**
	 * Produces text such as Exporting bundle '<symbolic name>_<version> [<id>]' of java type
	 * '<class>' is in invalid state, with unknown in place of a missing symbolic name.
	 */
	private static String formatInvalidStateMessage(Bundle bnd, Class<?> clazz) {
		StringBuilder msg = new StringBuilder(70);
		msg.append("Exporting bundle '");
		String symName = bnd.getSymbolicName();
		if (symName != null) {
			msg.append(symName);
		} else {
			msg.append("unknown");
		}
		msg.append('_');
		msg.append(bnd.getVersion());
		msg.append(" [");
		msg.append(bnd.getBundleId());
		msg.append("]' of java type ");
		msg.append(quoteName(clazz));
		msg.append(" is in invalid state");
		return msg.toString();
	}
}
