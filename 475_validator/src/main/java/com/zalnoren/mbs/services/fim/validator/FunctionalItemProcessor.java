/*
 * Checks annotated functional item types at compile time and reports problems through the helper's
 * error, warning and info calls. For each root class or interface that carries @Item or that the
 * helper recognises as a functional item, createFIMetadata walks the superclass chain and recurses
 * into implemented interfaces to build an ItemContainer; verifyItemMetadata then checks its
 * properties, operations and interface list. Properties come from @Property String constants,
 * whose getters and setters are matched by annotation or by get/set naming, and operations come
 * from @Operation methods. Types used in signatures are checked recursively through
 * verifyTypeMetadata and verifyBeanMetadata. A MetadataCache made once per round is shared by all
 * of these calls so that shared interfaces and beans are handled once, and init must run before
 * process because every step uses the helper it creates.
 */
package com.zalnoren.mbs.services.fim.validator;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Constructor;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Ignore;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedOptions;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;

/**
 * Claims every annotation in the item annotations package and declares a "verbose" option.
 */
@SupportedAnnotationTypes("com.zalnoren.mbs.services.fim.annotations.*")
@SupportedOptions("verbose")
@SupportedSourceVersion(SourceVersion.RELEASE_6)
public final class FunctionalItemProcessor extends AbstractProcessor {
    private final Set<String> fiOperationNames;
    private final Set<String> fiPropertyNames;
    
    /**
     * Created in init; every parsing, type query and message goes through it, so process cannot
     * run before init.
     */
    private GenericTypeUtil util;
    
    { // Initialize the reserved operation and property names
        // A capacity of 4 with load factor 1 holds the four names without a rehash.
        Set<String> opNames = new HashSet<String>(4, 1.f);
        opNames.add("setName");
        opNames.add("setTags");
        opNames.add("getAttributes");
        opNames.add("getItemMetadata");
        fiOperationNames = Collections.unmodifiableSet(opNames);
        
        // Same sizing idea: capacity 5 with load factor 1 fits the five names exactly.
        Set<String> propNames = new HashSet<String>(5, 1.f);
        propNames.add("uID");
        propNames.add("name");
        propNames.add("tags");
        propNames.add("attributes");
        propNames.add("class");
        fiPropertyNames = Collections.unmodifiableSet(propNames);
    }
    
    public FunctionalItemProcessor() {
    }
    
    /**
     * Builds the helper around the processing environment; nothing else is set up here.
     */
    public void init(ProcessingEnvironment env) {
        util = new GenericTypeUtil(env);
    }
    
    /**
     * The final round is skipped; otherwise each round starts with an empty cache, so metadata is
     * never reused across rounds, and the result claims the supported annotations.
     */
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment env) {
        if (env.processingOver()) {
            return false;
        }
        
        MetadataCache cache = new MetadataCache();
        
        // Only root types are visited directly; nested and supertype elements are reached only
        // through the superclass and interface walk in createFIMetadata.
        for (Element element : env.getRootElements()) {
            if ((element.getKind() != ElementKind.INTERFACE) && (element.getKind() != ElementKind.CLASS)) {
                continue;
            }
            
            TypeElement clazz = (TypeElement)element;
            // createFIMetadata can return null for types that yield no item metadata, and
            // verifyItemMetadata returns early on null.
            if ((clazz.getAnnotation(Item.class) != null) || util.isFunctionalItem(clazz.asType())) {
                verifyItemMetadata(createFIMetadata(clazz, cache));
            }
        }
        
        return true;
    }
    
    /**
     * Returns the cached or newly built container for clazz, or null when the type is filtered
     * out, is the base functional item itself, or has no interface that supplies item metadata.
     */
    private ItemContainer createFIMetadata(TypeElement clazz, MetadataCache cache) {
        if (!filterType(clazz)) {
            return null;
        }
        
        // The base functional item contributes no metadata of its own; its reserved names are kept
        // in fiOperationNames and fiPropertyNames instead.
        if (util.isExactlyFunctionalItem(clazz.asType())) {
            return null;
        }
        
        // A cache hit returns the same container, so an interface reached from several classes or
        // several paths is parsed only once per round.
        ItemContainer imd = cache.getItemMetadata(clazz);
        if (imd != null) {
            return imd;
        }
        
        util.info("Parsing metadata for type " + GenericTypeUtil.quoteName(clazz), clazz);
        
        // Starts as clazz and is switched to the first interface that yields metadata, unless
        // clazz is itself an @Item interface.
        TypeElement annCont = clazz; // Source of information (either the class or an interface from which it extends from)
        List<TypeMirror> objClasses = new ArrayList<TypeMirror>(4);
        Map<String, PropertyContainer> pmd = new HashMap<String, PropertyContainer>(10, 1.f);
        Map<String, OperationContainer> omd = new HashMap<String, OperationContainer>(5, 1.f);
        
        // Visits clazz and then each superclass until the helper returns null or filterType
        // rejects the type, recursing into the interfaces each level declares directly.
        for (TypeElement tmp = clazz; (tmp != null) && filterType(tmp); tmp = util.getElement(tmp.getSuperclass())) {
            util.info("Parsing interfaces for type " + GenericTypeUtil.quoteName(tmp), tmp);
            
            List<? extends TypeMirror> interfaces = tmp.getInterfaces();
            util.info("Interfaces for type " + GenericTypeUtil.quoteName(tmp) + " are " + interfaces.toString(), tmp);
            
            // Only an @Item interface keeps itself as the metadata source; for classes and plain
            // interfaces the first interface with metadata becomes the source. For class A
            // implements B, C where both yield metadata, annCont becomes B, while the properties,
            // operations and interfaces of both are merged.
            boolean findFIInterface = (tmp.getKind() != ElementKind.INTERFACE) || (tmp.getAnnotation(Item.class) == null);
            for (TypeMirror iface : interfaces) {
                ItemContainer md = createFIMetadata(util.getElement(iface), cache);
                if (md == null) {
                    continue;
                }
                
                // The annCont == clazz test makes the first match win, including a match found on
                // a superclass's interfaces when clazz itself had none.
                if (findFIInterface && (annCont == clazz)) {
                    annCont = util.getElement(iface);
                }
                
                mergeProperties(pmd, md.getProperties());
                mergeOperations(omd, md.getOperations());
                mergeInterfaces(objClasses, md.getInterfaces());
            }
        }
        
        // A class for which no interface supplied metadata still has annCont == clazz, which is
        // not an interface, so it produces no item metadata.
        if (annCont.getKind() != ElementKind.INTERFACE) {
            return null;
        }
        
        boolean isFi = (annCont.getAnnotation(Item.class) != null);
        // A plain interface that neither carries @Item nor inherits any properties or operations
        // yields null, so ordinary interfaces do not become items.
        if (!isFi && omd.isEmpty() && pmd.isEmpty()) {
            return null;
        }
        
        util.info("Using FI metadata interface " + GenericTypeUtil.quoteName(annCont), annCont);
        // Name, version and attributes are read only from an @Item source; otherwise the container
        // gets nulls for them.
        String name = isFi ? util.parseItemName(annCont) : null;
        String ver = isFi ? util.parseVersion(annCont) : null;
        Map<String, String> attr = isFi ? util.parseAttributes(annCont) : null;
        
        // Own fields and methods are parsed only when the type being processed is the @Item
        // interface itself; a class gets its properties and operations solely from the merged
        // interface metadata.
        if ((annCont == clazz) && isFi) {
            // Non-public or @Ignore interfaces are left out of the exported list and do not
            // trigger the recommendation warning.
            boolean ignoreIt = !annCont.getModifiers().contains(Modifier.PUBLIC) || (annCont.getAnnotation(Ignore.class) != null);
            List<TypeMirror> interfaces = new ArrayList<TypeMirror>(2);
            TypeMirror fiInterface = annCont.asType();
            
            if (!ignoreIt) {
                // Do not export internal interfaces in the metadata
                String fiInterfaceName = fiInterface.toString();
                // A plain substring test on the qualified name, so an interface named
                // a.b.internal.Foo or a.b.impl.Bar is not listed and a warning is issued instead.
                if ((fiInterfaceName.indexOf("internal") == -1) && (fiInterfaceName.indexOf("impl") == -1)) {
                    interfaces.add(fiInterface);
                } else {
                    util.warning("Functional item interface " + GenericTypeUtil.quoteName(fiInterfaceName) + " is not exported", clazz);
                }
            }
            
            // The base functional item type is appended after the interface itself;
            // mergeInterfaces then keeps it at the end of the merged list.
            if (util.isFunctionalItem(fiInterface)) {
                interfaces.add(util.functionalItemType);
            } else if (!ignoreIt) {
                util.warning("It is highly recommended to extend " + GenericTypeUtil.quoteName(FunctionalItem.class.getName()), annCont);
            }
            
            // Own declarations are merged after the inherited ones, so they replace inherited
            // entries with the same key and mergeProperties and mergeOperations report any
            // conflict.
            mergeProperties(pmd, createProperties(annCont, cache));
            mergeOperations(omd, createOperations(annCont, cache));
            mergeInterfaces(objClasses, interfaces);
        }
        
        // Empty collections are stored as null; verifyItemMetadata and the merge methods check for
        // null before use.
        pmd = pmd.isEmpty() ? null : Collections.unmodifiableMap(pmd);
        omd = omd.isEmpty() ? null : Collections.unmodifiableMap(omd);
        objClasses = objClasses.isEmpty() ? null : Collections.unmodifiableList(objClasses);
        imd = new ItemContainer(name, ver, clazz, objClasses, pmd, omd, attr);
        // The container is cached only once it is complete, after all recursion into supertypes
        // has finished.
        cache.putItemMetadata(clazz, imd);
        util.info(imd.toString(), clazz);
        util.info("Finished parsing metadata for type " + GenericTypeUtil.quoteName(clazz), clazz);
        return imd;
    }
    
    private Map<String, OperationContainer> createOperations(TypeElement clazz, MetadataCache cache) {
        Map<String, OperationContainer> operations = new HashMap<String, OperationContainer>(5, 1.f);
        
        for (ExecutableElement m : ElementFilter.methodsIn(clazz.getEnclosedElements())) {
            if (!filterMethod(m)) {
                continue;
            }
            
            if (m.getAnnotation(Operation.class) == null) {
                continue;
            }
            
            String methodName = m.getSimpleName().toString();
            if (fiOperationNames.contains(methodName)) {
                util.error("Method name " + GenericTypeUtil.quoteName(methodName) + " is reserved and cannot be used for operations", m, Operation.class);
                continue;
            }
            
            // Return and parameter types are checked before the operation is recorded, so a type
            // error is reported even if the name later collides.
            verifyTypeMetadata(m, m.getReturnType(), cache);
            for (VariableElement parameter : m.getParameters()) {
                verifyTypeMetadata(parameter, parameter.asType(), cache);
            }
            
            OperationContainer newOp = new OperationContainer(methodName, clazz, m, util.parseAttributes(m));
            OperationContainer op = operations.put(methodName, newOp);
            if (op != null) {
                // The operation override another one. Anyway, it will be validated
                util.error("Attempting to override annotated method " + GenericTypeUtil.quoteName(op.getName()) + " of class " +
                        GenericTypeUtil.quoteName(op.getDeclaringType()), m, Operation.class);
            }
        }
        
        return operations;
    }
    
    private Map<String, PropertyContainer> createProperties(TypeElement clazz, MetadataCache cache) {
        Map<String, PropertyContainer> properties = new HashMap<String, PropertyContainer>(4, 1.f);
        
        // First, create the new properties without applying getters and setters
        for (VariableElement field : ElementFilter.fieldsIn(clazz.getEnclosedElements())) {
            if (!filterField(field)) {
                continue;
            }
            
            // getConstantValue is non-null only for compile-time constants, and non-String
            // constants are skipped; the property name is the constant's value, so @Property
            // String TEMP = "temperature" defines the property "temperature".
            Object value = field.getConstantValue();
            if (!(value instanceof String)) {
                continue;
            }
            
            // The field is declared public final static and its value is evaluated during compile time
            String name = (String)value;
            
            Property p = field.getAnnotation(Property.class);
            if (p != null) {
                if (fiPropertyNames.contains(name)) {
                    util.error("Field name " + GenericTypeUtil.quoteName(name) + " is reserved and cannot be used for properties", field, Property.class);
                    continue;
                }
                
                // The declared type of the property is parsed from the field's annotation data by
                // the helper, not from the field's Java type.
                TypeArray typeArray = util.parsePropertyType(field);
                PropertyContainer newProp = new PropertyContainer(name, p.access(), clazz, field, typeArray, util.parseAttributes(field));
                
                // Two constants with the same String value in one type map to one key; the later
                // one wins and an error is reported.
                PropertyContainer base = properties.put(name, newProp);
                if (base != null) {
                    util.error("Class " + GenericTypeUtil.quoteName(clazz) + " attempts to override annotated property " + GenericTypeUtil.quoteName(name) + " of class " +
                            GenericTypeUtil.quoteName(base.getDeclaringType()), field, Property.class);
                }
            }
        }
        
        // Now apply the annotated or normal getters and setters
        for (ExecutableElement m : ElementFilter.methodsIn(clazz.getEnclosedElements())) {
            // Annotated accessors are matched in strict mode and report every mismatch, while
            // name-derived accessors are lenient and skipped without a message.
            String methodName = m.getSimpleName().toString();
            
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
            
            // A name of three characters or fewer, such as "get" or "set", has no property part,
            // and this check also keeps charAt(3) in range.
            if (methodName.length() <= 3) {
                continue;
            }
            
            if (methodName.startsWith("get")) {
                // Lower-cases only the fourth character: getTemperature gives "temperature" and
                // getURL gives "uRL".
                String propName = Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4);
                addGetter(propName, m, properties, false);
            } else if (methodName.startsWith("set")) {
                String propName = Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4);
                addSetter(propName, m, properties, false);
            }
        }
        
        // Finally, verify the types of the created properties
        for (PropertyContainer prop : properties.values()) {
            // Checks the element type held by each property's TypeArray, using the field as the
            // element for messages and for the @Enum lookup.
            verifyTypeMetadata(prop.getField(), prop.getType().getElementType(), cache);
        }
        
        return properties;
    }
    
    /**
     * Merges src into dest so that the base functional item type, if present in either, ends up
     * once at the tail and new entries go to the front in src order. Example: dest [X, FI] and src
     * [Y, Z, FI] give [Y, Z, X, FI]; because the item's own interface list is merged last in
     * createFIMetadata, that interface becomes index 0.
     */
    private void mergeInterfaces(List<TypeMirror> dest, List<TypeMirror> src) {
        TypeMirror functionalItem = null;
        
        // Only the first base item entry in dest is removed here; it is appended again at the end.
        Iterator<TypeMirror> objectClassIter = dest.iterator();
        while (objectClassIter.hasNext()) {
            TypeMirror objectClass = objectClassIter.next();
            if (util.isExactlyFunctionalItem(objectClass)) {
                functionalItem = objectClass;
                objectClassIter.remove();
                break;
            }
        }
        
        if (src != null) {
            // j counts the entries inserted so far, so src entries keep their relative order at
            // the head of dest.
            for (int i = 0, j = 0; i < src.size(); ++i) {
                TypeMirror objectClass = src.get(i);
                if (util.isExactlyFunctionalItem(objectClass)) {
                    functionalItem = objectClass;
                    continue;
                }
                
                boolean duplicate = false;
                // Compares against dest as it grows, so a type repeated within src is also added
                // only once.
                for (TypeMirror type : dest) {
                    if (util.isSame(objectClass, type)) {
                        duplicate = true;
                        break;
                    }
                }
                
                if (!duplicate) {
                    dest.add(j, objectClass);
                    ++j;
                }
            }
        }
        
        if (functionalItem != null) {
            dest.add(functionalItem);
        }
    }
    
    /**
     * Each src entry replaces the dest entry with the same name. When the replaced entry has a
     * getter, an error is reported only if the two declaring types differ, so one interface
     * reached by two paths is accepted; otherwise the two parsed types are compared.
     */
    private void mergeProperties(Map<String, PropertyContainer> dest, Map<String, PropertyContainer> src) {
        if ((src == null) || src.isEmpty()) {
            return;
        }
        
        for (Map.Entry<String, PropertyContainer> prop : src.entrySet()) {
            PropertyContainer srcProp = prop.getValue();
            PropertyContainer destProp = dest.put(prop.getKey(), srcProp);
            if (destProp != null) {
                ExecutableElement oldGetter = destProp.getGetter();
                if (oldGetter != null) {
                    if (!util.isSame(destProp.getDeclaringType().asType(), srcProp.getDeclaringType().asType())) {
                        util.error("Attempting to override annotated property " + GenericTypeUtil.quoteName(prop.getKey()), srcProp.getField());
                    }
                } else {
                    TypeArray oldPropType = destProp.getType();
                    TypeArray newPropType = srcProp.getType();
                    if ((oldPropType != null) && !oldPropType.equals(newPropType)) {
                        // TODO: Init container type
                        util.error("Attempting to override annotated property " + GenericTypeUtil.quoteName(prop.getKey()), srcProp.getField());
                    }
                }
            }
        }
    }
    
    /**
     * Same replace-and-check rule as for properties: an operation reached twice from the same
     * declaring type is accepted, but one name from two different types is an error.
     */
    private void mergeOperations(Map<String, OperationContainer> dest, Map<String, OperationContainer> src) {
        if ((src == null) || src.isEmpty()) {
            return;
        }
        
        for (Map.Entry<String, OperationContainer> op : src.entrySet()) {
            OperationContainer srcOp = op.getValue();
            OperationContainer destOp = dest.put(op.getKey(), srcOp);
            if (destOp != null) {
                if (!util.isSame(destOp.getDeclaringType().asType(), srcOp.getDeclaringType().asType())) {
                    util.error("Attempting to override annotated operation " + GenericTypeUtil.quoteName(op.getKey()), srcOp.getMethod());
                }
            }
        }
    }
    
    /**
     * Attaches m as the getter of property name and returns its container, or returns null when m
     * is rejected. Checks run in order: the property exists, it is readable, the method name is
     * not reserved, there are no parameters, the return type is not void, and the types agree;
     * strict only decides whether these rejections are reported.
     */
    private <T extends FieldContainer> T addGetter(String name, ExecutableElement m, Map<String, T> p, boolean strict) {
        T pmd = p.get(name);
        
        if (pmd == null) {
            if (strict) {
                util.error("Unable to find property for getter method", m, Getter.class);
            }
            
            return null;
        }
        
        if (!pmd.isReadable()) {
            if (strict) {
                util.error("Property " + GenericTypeUtil.quoteName(name) + " is not readable but it defines getter", m, Getter.class);
            }
            
            return null;
        }
        
        String methodName = m.getSimpleName().toString();
        if (fiOperationNames.contains(methodName)) {
            if (strict) {
                util.error("Method name " + GenericTypeUtil.quoteName(methodName) + " is reserved and cannot be used for getters", m, Getter.class);
            }
            
            return null;
        }
        
        List<? extends VariableElement> parameterTypes = m.getParameters();
        if (parameterTypes.isEmpty()) {
            // A void expected type marks a property whose type is not fixed yet (the placeholders
            // built in verifyBeanMetadata), so any non-void return type is accepted and passed on
            // with the method.
            TypeArray expected = pmd.getType();
            TypeArray propType = util.parseTypeArray(m, m.getReturnType(), true);
            // A method returning void is not treated as a getter; it is rejected silently even in
            // strict mode.
            if (propType.isVoid()) {
                return null;
            }
            
            if (!expected.isVoid() && !expected.equals(propType)) {
                if (strict) {
                    util.error("Getter method is incompatible with property type" + GenericTypeUtil.quoteName(expected), m, Getter.class);
                    return null;
                }
            } else {
                // A second matching getter is reported whatever the strict flag, so one property
                // cannot get two getters.
                if (pmd.getGetter() != null) {
                    util.error("Attempting to replace property " + GenericTypeUtil.quoteName(name) + " getter", m);
                    return null;
                }
                
                pmd.setGetter(m, propType);
            }
        } else {
            if (strict) {
                util.error("Getter method cannot accept parameters", m, Getter.class);
                return null;
            }
        }
        
        return pmd;
    }
    
    /**
     * Mirror of addGetter for setters: m must return void and take exactly one parameter, whose
     * parsed type is compared with the property's type; it returns the container when the setter
     * is recorded and null when it is rejected.
     */
    private <T extends FieldContainer> T addSetter(String name, ExecutableElement m, Map<String, T> p, boolean strict) {
        T pmd = p.get(name);
        
        if (pmd == null) {
            if (strict) {
                util.error("Unable to find property for setter method", m, Setter.class);
            }
            
            return null;
        }
        
        if (!pmd.isWritable()) {
            if (strict) {
                util.error("Property " + GenericTypeUtil.quoteName(name) + " is not writable but it defines setter", m, Setter.class);
            }
            
            return null;
        }
        
        String methodName = m.getSimpleName().toString();
        if (fiOperationNames.contains(methodName)) {
            if (strict) {
                util.error("Method name " + GenericTypeUtil.quoteName(methodName) + " is reserved and cannot be used for setters", m, Setter.class);
            }
            
            return null;
        }
        
        if (GenericTypeUtil.isVoid(m.getReturnType())) {
            List<? extends VariableElement> parameterTypes = m.getParameters();
            if (parameterTypes.size() == 1) {
                VariableElement variableElement = parameterTypes.get(0);
                TypeArray expected = pmd.getType();
                TypeArray propType = util.parseTypeArray(variableElement, variableElement.asType(), true);
                // A parameter that parses to void is rejected silently, as in addGetter.
                if (propType.isVoid()) {
                    return null;
                }
                
                if (!expected.isVoid() && !expected.equals(propType)) {
                    if (strict) {
                        util.error("Setter method is incompatible with property type " + GenericTypeUtil.quoteName(expected), m, Setter.class);
                        return null;
                    }
                } else {
                    // A second matching setter is reported whatever the strict flag.
                    if (pmd.getSetter() != null) {
                        util.error("Attempting to replace property " + GenericTypeUtil.quoteName(name) + " setter", m);
                        return null;
                    }
                    
                    pmd.setSetter(m, propType);
                }
            } else {
                if (strict) {
                    util.error("Setter method must accept only one parameter", m, Setter.class);
                    return null;
                }
            }
        } else {
            if (strict) {
                util.error("Setter method return type must return void", m, Setter.class);
                return null;
            }
        }
        
        return pmd;
    }
    
    private void verifyTypeMetadata(Element element, TypeMirror type, MetadataCache cache) {
        TypeMirror elementType = util.parseElementType(util.parseTypeArray(element, type, true));
        
        TypeKind kind = elementType.getKind();
        if ((kind == TypeKind.NULL) || (kind == TypeKind.ERROR) || GenericTypeUtil.isVoid(elementType) || GenericTypeUtil.isJavaEnum(elementType)) {
            return;
        }
        
        // The @Enum annotation is tested before the numeric case, so an annotated numeric element
        // gets the enum check, not the numeric one.
        com.zalnoren.mbs.services.fim.annotations.Enum enumType = element.getAnnotation(com.zalnoren.mbs.services.fim.annotations.Enum.class);
        if (enumType != null) {
            util.verifyFakeEnumType(element, elementType);
        } else if (util.isNumeric(elementType)) {
            util.verifyNumeric(element, elementType);
        } else if (util.isBean(elementType)) {
            verifyBeanMetadata(elementType, new HashSet<String>(3, 1.f), cache);
        }
    }
    
    /**
     * Checks a bean type and every bean reachable through its accessors. visited holds the class
     * names on the current recursion path and is cleared on the way back, so a cycle such as A to
     * B to A stops at the second A, and the cache keeps beans that are already verified from being
     * walked again.
     */
    private void verifyBeanMetadata(TypeMirror beanType, Set<String> visited, MetadataCache cache) {
        TypeElement beanElement = util.getElement(beanType);
        if (!filterType(beanElement)) {
            return;
        }
        
        String className = beanType.toString();
        if (visited.contains(className)) {
            // There is a circular dependency between beans and this will cause a stackoverflow.
            // TODO: How to fix this?
            return;
        }
        
        visited.add(className);
        if (cache.isVerified(beanElement)) {
            return;
        }
        
        util.verifyBeanType(beanElement, beanType);
        
        Map<String, FieldContainer> properties = new HashMap<String, FieldContainer>(4, 1.f);
        // Unlike createProperties, this scans all members including inherited ones, and properties
        // are defined only by accessors because a bean has no @Property constants.
        for (ExecutableElement m : ElementFilter.methodsIn(util.getAllMembers(beanElement))) {
            if (!filterMethod(m)) {
                continue;
            }
            
            FieldContainer prop = null;
            String methodName = m.getSimpleName().toString();
            Getter getter = m.getAnnotation(Getter.class);
            if (getter != null) {
                String propName = getter.value();
                
                // Apply pre-defined type to the property. Later, other methods will try
                // to apply another type and this violation will be properly reported
                FieldContainer base = properties.get(propName);
                if (base == null) {
                    // The placeholder uses the void type, so addGetter or addSetter takes the type
                    // from the first accessor, and a later accessor with another type is reported
                    // in strict mode.
                    properties.put(propName, new FieldContainer(propName, beanElement, util.voidType));
                }
                
                // Annotated accessors are strict, so a missing, unreadable or mistyped property is
                // reported.
                prop = addGetter(getter.value(), m, properties, true);
            } else {
                Setter setter = m.getAnnotation(Setter.class);
                
                if (setter != null) {
                    String propName = setter.value();
                    
                    // Apply pre-defined type to the property. Later, other methods will try
                    // to apply another type and this violation will be properly reported
                    FieldContainer base = properties.get(propName);
                    if (base == null) {
                        properties.put(propName, new FieldContainer(propName, beanElement, util.voidType));
                    }
                    
                    prop = addSetter(setter.value(), m, properties, true);
                } else if (methodName.length() > 3) {
                    if (methodName.startsWith("get")) {
                        String propName = Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4);
                        
                        // Apply pre-defined type to the property. Later, other methods will try
                        // to apply another type and this violation will be properly reported
                        FieldContainer base = properties.get(propName);
                        if (base == null) {
                            properties.put(propName, new FieldContainer(propName, beanElement, util.voidType));
                        }
                        
                        // Name-derived accessors are lenient; a method that fails to match leaves
                        // the placeholder in the map without any message.
                        prop = addGetter(propName, m, properties, false);
                    } else if (methodName.startsWith("set")) {
                        String propName = Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4);
                        
                        // Apply pre-defined type to the property. Later, other methods will try
                        // to apply another type and this violation will be properly reported
                        FieldContainer base = properties.get(propName);
                        if (base == null) {
                            properties.put(propName, new FieldContainer(propName, beanElement, util.voidType));
                        }
                        
                        prop = addSetter(propName, m, properties, false);
                    }
                }
            }
            
            // Populated real property, verify recursively
            if (prop == null) {
                // Only a property that actually received an accessor has its type followed into
                // nested beans.
                continue;
            }
            
            TypeMirror elementType = util.parseElementType(prop.getType());
            if (util.isBean(elementType)) {
                // Shares visited with this call so that cycles through nested beans are caught.
                verifyBeanMetadata(elementType, visited, cache);
            }
        }
        
        // The constructor check needs the full property map, so it runs after every accessor is
        // processed, and the bean is marked verified only after that.
        verifyBeanConstructor(beanElement, properties);
        cache.setVerified(beanElement);
        visited.remove(className);
    }
    
    private void verifyBeanConstructor(TypeElement beanElement, Map<String, FieldContainer> properties) {
        if (beanElement.getKind() != ElementKind.CLASS) {
            // Interfaces have no constructors
            return;
        }
        
        ExecutableElement constructor = null;
        for (ExecutableElement m : ElementFilter.constructorsIn(beanElement.getEnclosedElements())) {
            if (!filterConstructor(m)) {
                continue;
            }
            
            List<? extends VariableElement> params = m.getParameters();
            // A constructor with more parameters than there are properties cannot map one
            // parameter to each property, so it is skipped.
            if (properties.size() < params.size()) {
                // This cannot be the candidate for a bean constructor
                continue;
            }
            
            boolean hasErrors = false;
            Constructor constr = m.getAnnotation(Constructor.class);
            
            if (constr == null) {
                // Each parameter removes one matching type from this set; a parameter with no
                // match, or types left over, rejects the constructor.
                Set<TypeArray> typesSet = new HashSet<TypeArray>(properties.size(), 1.f);
                for (FieldContainer f : properties.values()) {
                    typesSet.add(f.getType());
                }
                
                for (VariableElement variable : params) {
                    TypeArray parameterType = util.parseTypeArray(variable, variable.asType(), false);
                    if (!typesSet.remove(parameterType)) {
                        hasErrors = true;
                        break;
                    }
                }
                
                hasErrors = hasErrors || !typesSet.isEmpty();
            } else {
                // With @Constructor, names are matched to parameters by position and each
                // parameter type must equal that property's type; mismatches are reported as
                // errors.
                String[] propNames = constr.value();
                // A name count that differs from the parameter count skips this constructor
                // without a message.
                if (params.size() != propNames.length) {
                    hasErrors = true;
                    continue;
                }
                
                for (int i = 0; i < propNames.length; ++i) {
                    VariableElement variable = params.get(i);
                    FieldContainer fmd = properties.get(propNames[i]);
                    if (fmd == null) {
                        util.error("Cannot find property " + GenericTypeUtil.quoteName(propNames[i]), variable, Constructor.class);
                        hasErrors = true;
                    } else {
                        TypeArray parameterType = util.parseTypeArray(variable, variable.asType(), true);
                        if (!parameterType.equals(fmd.getType())) {
                            util.error("Property type doesn't match for " + GenericTypeUtil.quoteName(propNames[i]), m, Constructor.class);
                            hasErrors = true;
                        }
                    }
                }
            }
            
            // The first constructor without errors is taken and the search stops.
            if (!hasErrors) {
                constructor = m;
                break;
            }
        }
        
        if (constructor == null) {
            util.warning("Cannot find matching bean constructor", beanElement);
        }
    }
    
    /**
     * Runs the per-property and per-operation checks on the merged metadata, then, for classes
     * only, checks that the collected item interfaces fit together.
     */
    private void verifyItemMetadata(ItemContainer imd) {
        if (imd == null) {
            return;
        }
        
        Map<String, PropertyContainer> properties = imd.getProperties();
        if (properties != null) {
            for (PropertyContainer p : properties.values()) {
                verifyPropertyMetadata(p, properties);
            }
        }
        
        Map<String, OperationContainer> operations = imd.getOperations();
        if (operations != null) {
            for (OperationContainer op : operations.values()) {
                // properties may be null here when the item has operations but no properties;
                // verifyOperationMetadata handles that.
                verifyOperationMetadata(op, properties);
            }
        }
        
        TypeElement type = imd.getDeclaringType();
        if (type.getKind() != ElementKind.CLASS) {
            return;
        }
        
        List<TypeMirror> interfaces = imd.getInterfaces();
        // With fewer than two entries there is nothing to compare. Each later entry, including the
        // trailing base item type, is tested with isAssignable against the first entry, which
        // mergeInterfaces leaves at index 0.
        if ((interfaces != null) && (interfaces.size() >= 2)) {
            // Must check here for some validation that is cyclic dependent on types and other FI
            TypeMirror mainInterface = interfaces.get(0);
            for (int i = 1; i < interfaces.size(); ++i) {
                TypeMirror element = interfaces.get(i);
                if (!util.isAssignable(mainInterface, element)) {
                    util.error("Class extends mutiple unrelated @Item interfaces " + GenericTypeUtil.quoteName(element) + " and " + GenericTypeUtil.quoteName(mainInterface), type);
                }
            }
        }
    }
    
    /**
     * Reports at most one problem per property, because each failed check returns: a missing
     * getter, then a missing setter, then an eventable-only property without a type, then the
     * async status reference.
     */
    private void verifyPropertyMetadata(PropertyContainer p, Map<String, PropertyContainer> properties) {
        if (p.isReadable() && (p.getGetter() == null)) {
            util.error("Missing getter for readable property", p.getField(), Property.class);
            return;
        }
        
        if (p.isWritable() && (p.getSetter() == null)) {
            util.error("Missing setter for writable property", p.getField(), Property.class);
            return;
        }
        
        if (p.getType().isVoid() && p.isEventable() && !p.isReadable() && !p.isWritable()) {
            util.error("Property that is only eventable must have type attribute", p.getField(), Property.class);
            return;
        }
        
        // A status property must name another property of the same item, and that property is then
        // checked by the helper.
        String asyncStProp = p.getStatusProp();
        if (asyncStProp != null) {
            PropertyContainer prop = properties.get(asyncStProp);
            if (prop != null) {
                util.verifyAsyncStatusProperty(asyncStProp, prop);
            } else {
                util.error("AsyncStatus property " + GenericTypeUtil.quoteName(asyncStProp) + " cannot be found", p.getField());
            }
        }
    }
    
    /**
     * properties is null when the item has no properties, and in that case any status reference is
     * reported as not found.
     */
    private void verifyOperationMetadata(OperationContainer op, Map<String, PropertyContainer> properties) {
        String asyncStProp = op.getStatusProp();
        if (asyncStProp != null) {
            PropertyContainer prop = (properties != null) ? properties.get(asyncStProp) : null;
            if (prop != null) {
                util.verifyAsyncStatusProperty(asyncStProp, prop);
            } else {
                util.error("AsyncStatus property " + GenericTypeUtil.quoteName(asyncStProp) + " cannot be found", op.getMethod());
            }
        }
    }
    
    /**
     * Accepts only public static final fields of kind FIELD whose enclosing type passes
     * filterType; createProperties further requires a compile-time String value.
     */
    private boolean filterField(VariableElement f) {
        Set<Modifier> mods = f.getModifiers();
        if (!mods.contains(Modifier.PUBLIC) || !mods.contains(Modifier.STATIC) || !mods.contains(Modifier.FINAL)) {
            return false;
        }
        
        if (f.getKind() != ElementKind.FIELD) {
            return false;
        }
        
        Element type = f.getEnclosingElement();
        if (type instanceof TypeElement) {
            if (!filterType((TypeElement)type)) {
                return false;
            }
        }
        
        return true;
    }
    
    private boolean filterMethod(ExecutableElement m) {
        Set<Modifier> mods = m.getModifiers();
        if (!mods.contains(Modifier.PUBLIC) || mods.contains(Modifier.STATIC)) {
            return false;
        }
        
        if (m.getKind() != ElementKind.METHOD) {
            return false;
        }
        
        Element type = m.getEnclosingElement();
        if (type instanceof TypeElement) {
            if (!filterType((TypeElement)type)) {
                return false;
            }
        }
        
        if (m.getAnnotation(Ignore.class) != null) {
            return false;
        }
        
        return true;
    }
    
    private boolean filterConstructor(ExecutableElement m) {
        Set<Modifier> mods = m.getModifiers();
        if (!mods.contains(Modifier.PUBLIC) || mods.contains(Modifier.STATIC)) {
            return false;
        }
        
        if (m.getKind() != ElementKind.CONSTRUCTOR) {
            return false;
        }
        
        Element type = m.getEnclosingElement();
        if (type instanceof TypeElement) {
            if (!filterType((TypeElement)type)) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Rejects unresolved (error), null, void, Java enum and system types; these end the superclass
     * walk in createFIMetadata and stop bean recursion in verifyBeanMetadata.
     */
    private boolean filterType(TypeElement type) {
        TypeMirror elementType = type.asType();
        
        TypeKind kind = elementType.getKind();
        if ((kind == TypeKind.NULL) || (kind == TypeKind.ERROR) || GenericTypeUtil.isVoid(elementType) || GenericTypeUtil.isJavaEnum(elementType) || GenericTypeUtil.isSystemType(elementType)) {
            return false;
        }
        
        return true;
    }
}
