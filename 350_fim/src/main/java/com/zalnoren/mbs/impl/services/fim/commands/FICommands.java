/*
 * Implements a text console for inspecting and driving functional items. executeCommand lowercases
 * the command name and sends each known name or alias to one handler: listing, item info,
 * operation execution, property get and set, and metadata printing. listFIs stores the printed
 * listing in the shared common cache, so later commands can name an item by its 1-based list index
 * through getFunctionalItem; any other parameter is looked up as a UID through common. The
 * convertTo* methods flatten metadata objects into insertion-ordered maps with sorted keys before
 * printing. helper is null until setHelper runs, so commands that reach helper or converter depend
 * on that call.
 */
package com.zalnoren.mbs.impl.services.fim.commands;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.FunctionalItemFactory;
import com.zalnoren.mbs.services.fim.metadata.BeanMetadata;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;
import com.zalnoren.mbs.services.fim.metadata.EnumConstMetadata;
import com.zalnoren.mbs.services.fim.metadata.FieldMetadata;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.OperationMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Commands manager for functional items.
 * 
 * 
 */
public class FICommands extends AbstractFICommands {
    
    /** Metadata of the 'value' field, used for beans without fields metadata. */
    private static final Map<String, FieldMetadata> VALUE_OF_METADATA;
    static {
        
        // Object's toString method serves as the getter of the one synthetic "value" field; if the
        // lookup throws, the error is logged and the field gets a null getter.
        Method toString = null;
        try {
            toString = Object.class.getMethod("toString");
        }
        catch (Exception e) {
            Activator.logError(e);
        }
        // Builds a generic field named "value" of type String; convertToMap(BeanMetadata, Map)
        // uses it when a bean reports no fields map, so such beans still print one "value" field.
        FieldMetadata propertyValueMeta = FieldMetadata.createGenericFieldMetadata("value", new Class[] {String.class},
                                                                                   null, null, toString, null);
        // singletonMap gives one immutable map that every conversion call shares.
        VALUE_OF_METADATA = Collections.singletonMap("value", propertyValueMeta);
    }
    
    /** Command helper. */
    private FunctionalItemHelper helper;
    /** Transforms user given String content to the correct object of its metadata. */
    private final CommandsConverter converter = new CommandsConverter();
    
    /**
     * The shared FICommandsCommon goes to the superclass; this class reads it back as common for
     * UID lookups and for the list-index cache.
     */
    public FICommands(FICommandsCommon common) {
        super(common);
    }
    
    
    /**
     * The converter gets the same helper, so value conversion and invocation use one helper
     * instance.
     */
    public void setHelper(FunctionalItemHelper helper) {
        this.helper = helper;
        converter.setHelper(helper);
    }
    
    
    /**
     * Tries param first as a 1-based index into the cache left by the last list command, so "3"
     * selects cacheFIs.get(2). A non-numeric param, an index outside 1..size, or no cache at all
     * falls through to a UID lookup via common. A cached entry whose item is now null prints a
     * message and returns null, with no UID fallback. Every null return is preceded by a printed
     * message.
     */
    FIInfo getFunctionalItem(String param, PrintStream out) {
        
        List<FIInfo> cacheFIs;
        int index;
        FIInfo fiInfo = null;
        if (null != (cacheFIs = common.getCachedFIs())) {
            try {
                index = Integer.parseInt(param);
                // An out-of-range number is not an error; for example "0" or "99" with five cached
                // items is retried below as a UID string.
                if (index >= 1 && index <= cacheFIs.size()) {
                    fiInfo = cacheFIs.get(index - 1);
                    
                    // A cached FIInfo can outlive its item's registration, so the item is checked
                    // before the entry is returned.
                    if (null == fiInfo.getFunctionalItem()) {
                        out.println("The functional item with list index '" + index + "' is unregistered. List items "
                                                                                      + "to get the currently registered instances.");
                        return null;
                    }
                    
                    return fiInfo;
                }
            }
            catch (NumberFormatException e) {
            }
        }
        
        // Reached when there is no cache, when param is not a number, or when the number is
        // outside the cached range.
        fiInfo = common.getFunctionalItem(param, false, out);
        if (null == fiInfo) {
            
            // trim keeps surrounding whitespace of the raw parameter out of the message.
            out.println("No such functional item found: " + param.trim());
        }
        return fiInfo;
    }
    
    
    /**
     * Delegates to the static filler, so the help data does not depend on the instance state.
     */
    @Override
    public void fillCommandsInfo(List<CommandInfo> list) {
        fillFICommandsInfo(list);
    }
    
    
    /**
     * Fills a given list with descriptors of the commands provided by the class FICommands.
     * 
     * @param list list for storing the descriptors
     */
    private static void fillFICommandsInfo(List<CommandInfo> list) {
        
        // Each descriptor takes the command names, a summary, and an array of alternating
        // parameter-syntax and parameter-description strings.
        list.add(new CommandInfo(new String[] {"list", "ls"}, "Lists all registered functional items.",
                                 new String[] {"[-f LDAP_FILTER], [-F LDAP_FILTER]",
                                               "Returns only the functional items matching the given LDAP filter. "
                                               + "Supported case sensitive keys: uid, version, name, tags, objectClass.",
                                               "[-i INTERFACE], [-o OBJECT_CLASS]", "Returns only the functional items "
                                                                                                 + "which functional item interfaces contain the given string in their names. It is case sensitive.",
                                               "[missing]", "Lists all functional items."}));
        
        list.add(new CommandInfo(new String[] {"info", "i"}, "Prints info for specific functional item.",
                                 new String[] {"[FI_UID]", "UID of the requested functional item, or the index of "
                                                           + "the FI from the list command.",
                                               "[PROPERTY/OPERATION_NAME]", "Property or operation name of the "
                                                                            + "functional item, optional. Use * for all metadata information."}));
        
        list.add(new CommandInfo(new String[] {"executeOperation", "ex", "exec"}, "Executes functional item operation.",
                                 new String[] {"[FI_UID]", "UID of the requested functional item, or the functional "
                                                           + "item index from the list command output.",
                                               "[OPERATION_NAME]", "Name of the operation to execute.",
                                               "[PARAMS {PARAMS}]", "Parameters if the operation requires any. "
                                                                    + "For NULL param(s) use \\null."}));
        
        list.add(new CommandInfo(new String[] {"getProperty", "gp", "gv"}, "Gets the value of a functional item property.",
                                 new String[] {"[FI_UID]", "UID of the requested functional item, or the index of the "
                                                           + "FI from the list command.", "[PROPERTY_NAME]",
                                               "Name, tags or other property name."}));
        
        list.add(new CommandInfo(new String[] {"setProperty", "sp", "sv"}, "Sets a new value of a property of a functional item.",
                                 new String[] {"[FI_UID]", "UID of the requested functional item, or the index of the "
                                                           + "FI from the list command.", "[PROPERTY_NAME]",
                                               "Name, tags or other property name.", "[NEW_VALUE]",
                                               "New property value. For NULL use \\null."}));
        
        list.add(new CommandInfo(new String[] {"metadata", "m"},
                                 "Prints the metadata for specific functional item interface or bean class.",
                                 new String[] {"[-i CLASS_NAME]", "Prints a functional item interface metadata.",
                                               "[-b BEAN_CLASS_NAME]", "Prints a bean class metadata.",
                                               "[-c BEAN_CLASS_NAME]", "Prints a bean creation metadata."}));
    }
    
    
    @Override
    public boolean executeCommand(String command, String[] params, PrintStream out) {
        
        // Lowercasing makes the match case-insensitive, so every comparison below uses lowercase
        // literals; for example "executeOperation" becomes "executeoperation".
        command = command.toLowerCase();
        
        if ("ls".equals(command) || "list".equals(command)) {
            listFIs(params, out);
        }
        
        else if ("i".equals(command) || "info".equals(command) || "infofunctionalitem".equals(command)) {
            infoFI(params, out);
        }
        
        else if ("ex".equals(command) || "exec".equals(command) || "executeoperation".equals(command)) {
            execOperation(params, out);
        }
        
        else if ("gp".equals(command) || "getproperty".equals(command) || "gv".equals(command)) {
            getProperty(params, out);
        }
        
        else if ("sp".equals(command) || "setproperty".equals(command) || "sv".equals(command)) {
            setProperty(params, out);
        }
        
        // metadata
        else if ("m".equals(command) || "metadata".equals(command)) {
            infoMetadata(params, out);
        }
        
        else {
            
            // false reports that this class does not recognise the command; true is returned for
            // every recognised command, even when its handler only printed an error.
            return false;
        }
        
        return true;
    }
    
    
    /**
     * Reads the options left to right, and a later option overwrites the filter of an earlier one.
     * -f takes its argument as the filter, and -i wraps its argument as an objectClass substring
     * match, so "-i Light" becomes "(objectClass=*Light*)". After fetching, the items are sorted
     * by key, given 1-based ids and printed; the cache filled during printing then replaces the
     * shared cache.
     */
    private void listFIs(String[] params, PrintStream out) {
        
        String filter = null;
        Map<String, FIInfo> items;
        
        for (int i = 0; i < params.length; ++i) {
            
            if ("-f".equalsIgnoreCase(params[i])) {
                
                // The option is the last token, so its value is absent and the listing is
                // abandoned.
                if (i == params.length - 1) {
                    
                    out.println("LDAP_FILTER is missing");
                    return;
                }
                else {
                    
                    filter = params[i + 1];
                    // Skips the value token just consumed, so it is not read as another option.
                    ++i;
                }
            }
            else if ("-i".equalsIgnoreCase(params[i])) {
                
                if (i == params.length - 1) {
                    
                    out.println("INTERFACE is missing");
                    return;
                }
                else {
                    
                    // The '*' wildcards on both sides make this a substring match of the given
                    // text against objectClass values.
                    filter = "(objectClass=*" + params[i + 1] + "*)";
                    ++i;
                }
            }
            else {
                
                // Unknown tokens are reported but do not stop the listing.
                out.println("Ignoring unknown option: " + params[i]);
            }
        }
        
        // On a null result the cache is cleared, so indexes from an older listing no longer
        // resolve to items.
        if (null == (items = common.getFunctionalItems(filter, false, out))) {
            
            common.setCachedFIs(null);
            return;
        }
        
        // print all functional items
        out.println("#   UID                                     Name                      Object Classes");
        out.println("-----------------------------------------------------------------------------------------------------------------------");
        
        // The keys are Strings, so the natural sort orders the listing lexicographically by key.
        ArrayList fuList = new ArrayList(items.keySet());
        Collections.sort(fuList);
        
        ArrayList cacheFIs = new ArrayList();
        
        final int size = fuList.size();
        FIInfo fi;
        for (int i = 0; i < size; ++i) {
            
            fi = items.get(fuList.get(i));
            // Ids start at 1 to match the index users type; getFunctionalItem maps index n to
            // position n-1 of the cache that print fills here.
            fi.setId(i + 1);
            fi.print(out, cacheFIs);
        }
        
        // The new list replaces the shared cache only after every item has been printed.
        common.setCachedFIs(cacheFIs);
    }
    
    
    /**
     * With only a UID, prints a summary: UID, name, version, sorted tags, object classes, every
     * property with its current value, sorted operation names and any attributes. With a second
     * parameter, prints metadata for "*" (the whole item), a property (with its current value), an
     * operation or an eventable operation. These are tested in that order, so a name found in
     * several maps matches the first.
     */
    private void infoFI(String[] params, PrintStream out) {
        
        if (null == params || params.length < 1) {
            
            out.println("FI_UID is missing");
            return;
        }
        
        FIInfo fiInfo = getFunctionalItem(params[0], out);
        if (null == fiInfo) {
            return;
        }
        FunctionalItem fi = fiInfo.getFunctionalItem();
        ItemMetadata itemMetadata = fi.getItemMetadata();
        
        // Defaults to empty maps, so an item without metadata prints "N/A" properties and matches
        // no name, with no null checks below.
        Map<String, PropertyMetadata> properties = Collections.EMPTY_MAP;
        Map<String, OperationMetadata> operations = Collections.EMPTY_MAP;
        Map<String, OperationMetadata> eventableOperations = Collections.EMPTY_MAP; 
        
        if (null != itemMetadata) {
            
            properties = itemMetadata.getProperties();
            operations = itemMetadata.getOperations();
            eventableOperations = itemMetadata.getEventableOperations();
        }
        
        if (params.length == 1) {
            
            out.println("Information for Functional Item");
            out.println("-----------------------------------------------------------------------------------------------------------------------");
            
            FICommandsCommon.printKeyValuePair(out, "UID", fi.getUID());
            FICommandsCommon.printKeyValuePair(out, "Name", fi.getName());
            // Version comes from item metadata and is printed as null when the item has none.
            FICommandsCommon.printKeyValuePair(out, "Version", null != itemMetadata ? itemMetadata.getVersion() : null);
            
            // print tags
            Set<String> fiTags = fi.getTags();
            // An empty tag set prints an empty value rather than an empty list.
            if (fiTags.isEmpty()) {
                
                FICommandsCommon.printKeyValuePair(out, "Tags", "");
            }
            else {
                
                // Copies the tags into a list so they can be sorted without touching the item's
                // set.
                ArrayList tags = new ArrayList(fiTags);
                Collections.sort(tags);
                FICommandsCommon.printKeyValuePair(out, "Tags", tags);
            }
            
            FICommandsCommon.printKeyValuePair(out, "ObjectClass", fiInfo.getObjectClasses());
            
            // print properties
            if (properties.isEmpty()) {
                
                FICommandsCommon.printKeyValuePair(out, "Properties", "N/A");
            }
            else {
                
                out.println("Properties");
                PropertyMetadata propertyMetadata;
                List<String> classes;
                // Iterating the sorted names gives a stable alphabetical property listing.
                String[] propertiesArr = getKeysSorted(properties);
                
                for (String prop : propertiesArr) {
                    
                    // Names are indented four spaces and then padded to column 30, where the value
                    // starts.
                    String tmp = "    " + prop;
                    out.print(tmp);
                    // prettify
                    PCommandsUtils.printSpaces(out, 30, tmp.length());
                    
                    try {
                        
                        Object value = getValue(fi, prop);
                        propertyMetadata = properties.get(prop);
                        
                        // if the property is bean print its type
                        if (propertyMetadata.getType() == TypeMetadata.Type.BEAN) {
                            
                            // For a bean property, the last entry of its class list is printed as
                            // the type first; the spaces that follow realign the value under
                            // column 30.
                            FICommandsCommon.printValue(out, (classes = propertyMetadata.getClasses())
                                                                         .get(classes.size() - 1), true, 30);
                            // prettify
                            PCommandsUtils.printSpaces(out, 30, 0);
                        }
                        FICommandsCommon.printValue(out, value, true, 30);
                    }
                    catch (InvocationTargetException e) {
                        // A failing getter prints N/A for that property only, so the rest of the
                        // summary still prints.
                        FICommandsCommon.printValue(out, "N/A", true, 30);
                    }
                }
            }
            
            // print operations.
            FICommandsCommon.printKeyValuePair(out, "Operations", getKeysSorted(operations));
            
            //print attributes
            Map<String, ?> regProps = fi.getAttributes();
            // The Attributes heading is printed only when the item has at least one attribute.
            int size = regProps.size();
            if (size > 0) {
                String[] attributes = getKeysSorted(regProps);
                out.println("Attributes");
                for (String key : attributes) {
                    FICommandsCommon.printKeyValuePair(out, key,regProps.get(key), 30, true);
                }
            }
            out.println();
            
        }
        else {
            
            Map metainfo;
            // The detail view uses a narrower 15-character key column than the 30 used in the
            // summary.
            int columnSize = 15;
            String name = params[1];
            
            // print all metadata
            if ("*".equals(name)) {
                
                // With "*", an item without metadata gets a message instead of a metadata dump.
                if (null == itemMetadata) {
                    
                    out.println("No item metadata found for '" + fi.getUID() + '\'');
                    return;
                }
                // The whole item metadata is flattened via convertToMap(ItemMetadata), the same
                // path as "metadata -i".
                metainfo = convertToMap(itemMetadata);
                FICommandsCommon.printKeyValuePair(out, "UID", fi.getUID(), columnSize);
            }
            // print property metadata
            else if (properties.containsKey(name)) {
                
                metainfo = convertToPropertyMap(properties.get(name));
                FICommandsCommon.printKeyValuePair(out, "Property", name, columnSize);
                
                // print the current property value
                out.print("Value");
                // prettify
                PCommandsUtils.printSpaces(out, columnSize, 5);
                
                // The 5 passed to printSpaces above is the length of "Value", so padding brings
                // the value to column 15.
                try {
                    
                    Object value = getValue(fi, name);
                    FICommandsCommon.printValue(out, value, true, 30);
                }
                catch (InvocationTargetException e) {
                    
                    FICommandsCommon.formatError(name, e);
                }
            }
            // print operation metadata
            else if (operations.containsKey(name)) {
                
                // Regular operations are checked before eventable ones, so a name in both shows
                // its full operation map.
                metainfo = convertToOperationMap(operations.get(name));
                FICommandsCommon.printKeyValuePair(out, "Operation", name, columnSize);
            }
            // print eventable operation metadata
            else if (eventableOperations.containsKey(name)) {
                
                // Only event name and event properties are shown here, without parameters or
                // return.
                metainfo = convertToEventableOperationMap(eventableOperations.get(name));
                FICommandsCommon.printKeyValuePair(out, "Eventable Operation", name, columnSize);
            }
            // the name doesn't exist in the FI
            else {
                
                out.println("No such property or operation: " + name);
                return;
            }
            
            // The metadata map chosen above prints under one key whichever branch produced it.
            FICommandsCommon.printKeyValuePair(out, "Metadata", metainfo, columnSize);
        }
    }
    
    
    /**
     * Copies the keys into an array sized to the map and sorts them only when there are two or
     * more; an empty map gives an empty array.
     */
    private static String[] getKeysSorted(Map<String, ?> map) {
        
        String[] keysArr = map.keySet().toArray(new String[map.size()]);
        if (keysArr.length > 1) {
            Arrays.sort(keysArr);
        }
        return keysArr;
    }
    
    
    /**
     * The first parameter selects the mode: -i prints item metadata for an interface, -b bean
     * metadata and -c creation metadata; the second is a class name resolved by helper.findClass.
     * Creation mode prints its own header with factoryUID and returns early; the other two share
     * the final "Metadata" output. Each missing argument or failed lookup prints a message and
     * returns.
     */
    private void infoMetadata(String[] params, PrintStream out) {
        
        String className = null;
        boolean isInterface = false;
        boolean isCreation = false;
        
        if (params.length < 1) {
            
            out.println("-i/-b/-c option is missing");
            return;
        }
        
        if ("-i".equalsIgnoreCase(params[0])) {
            
            if (params.length == 1) {
                
                out.println("INTERFACE name is missing");
                return;
            }
            className = params[1];
            isInterface = true;
        }
        else if ("-b".equalsIgnoreCase(params[0])) {
            
            if (params.length == 1) {
                
                out.println("BEAN class name is missing");
                return;
            }
            className = params[1];
        }
        else if ("-c".equalsIgnoreCase(params[0])) {
            
            if (params.length == 1) {
                
                out.println("BEAN class name is missing");
                return;
            }
            className = params[1];
            isCreation = true;
        }
        else {
            
            out.println("-i/-b/-c option is expected");
            return;
        }
        
        // className can be null here only if the parameter array itself holds a null element.
        if (null == className) {
            
            out.println("INTERFACE/BEAN class name is missing");
            return;
        }
        
        Class<?> clazz = null;
        
        try {
            clazz = helper.findClass(className);
        }
        catch (ClassNotFoundException e) {
            
            // The exception message is appended only when it is non-empty.
            String msg = e.getMessage();
            if (null == msg || msg.length() == 0) {
                out.println("Error finding the class '" + className + '\'');
            } else {
                out.println("Error finding the class '" + className + "' " + msg);
            }
            
            return;
        }
        
        // A null class from findClass is handled separately from the ClassNotFoundException path.
        if (null == clazz) {
            
            out.println("Unable to find class '" + className + '\'');
            return;
        }
        
        Map info = null;
        
        if (isInterface) {
            
            ItemMetadata metadata = helper.getItemMetadata(clazz);
            if (null == metadata) {
                
                out.println("No '" + className + "' item metadata found");
                return;
            }
            info = convertToMap(metadata);
        }
        else {
            
            if (isCreation) {
                
                CreationMetadata metadata = helper.getCreationMetadata(clazz);
                
                if (null == metadata) {
                    
                    out.println("No '" + className + "' creation metadata found");
                    return;
                }
                
                // CreationMetadata goes through the BeanMetadata converter, so its fields and
                // version print like a bean's.
                info = convertToMap(metadata, new LinkedHashMap());
                
                FICommandsCommon.printKeyValuePair(out, "Creation metadata", className, 15);
                FICommandsCommon.printKeyValuePair(out, "factoryUID", metadata.getFactoryUID(), 15);
                FICommandsCommon.printlnValue(out, info);
                return;
            }
            
            BeanMetadata metadata = helper.getBeanMetadata(clazz);
            
            if (null == metadata) {
                
                out.println("No '" + className + "' bean metadata found");
                return;
            }
            info = convertToMap(metadata, new LinkedHashMap());
        }
        
        FICommandsCommon.printKeyValuePair(out, "Metadata", className, 15);
        FICommandsCommon.printlnValue(out, info);
    }
    
    
    /**
     * Skips null values so optional metadata parts are omitted; keys that callers put directly,
     * such as parameters, return and version, appear even when null.
     */
    private static void addKeyValue(String name, Object value, Map map) {
        if (value != null) {
            map.put(name, value);
        }
    }
    
    
    /**
     * Fills the map in a fixed order that the LinkedHashMap keeps for printing. The order is
     * sorted attributes (only if present), name, description, version and interfaces (each only if
     * non-null), then properties and operations (always present, possibly empty).
     * eventableOperations comes last and only when non-empty.
     */
    private static Map<String, Object> convertToMap(ItemMetadata itemMetadata) {
        
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        
        Map<String, String> attr = itemMetadata.getAttributes();
        if (null != attr && !attr.isEmpty()) {
            
            // Copies attributes into an insertion-ordered map in sorted key order, so they print
            // alphabetically.
            Map<String, String> sortedMap = new LinkedHashMap<String, String>(attr.size());
            
            String[] keys = getKeysSorted(attr);
            for (String key : keys) {
                
                sortedMap.put(key, attr.get(key));
            }
            
            map.put("attributes", sortedMap);
        }
        
        addKeyValue("name", itemMetadata.getName(), map);
        addKeyValue("description", itemMetadata.getDescription(), map);
        addKeyValue("version", itemMetadata.getVersion(), map);
        addKeyValue("interfaces", itemMetadata.getInterfaces(), map);
        
        map.put("properties", toSortedMap(itemMetadata.getProperties()));
        map.put("operations", toSortedMap(itemMetadata.getOperations()));

        Map<String, OperationMetadata> eventableOperations = itemMetadata.getEventableOperations();
        // The eventable operations map is assumed non-null; only its emptiness decides whether the
        // key is written.
        if (!eventableOperations.isEmpty()) { 
            Map<String, Object> eventsMetadataMap = new LinkedHashMap<String, Object>(eventableOperations.size());
            for (String key : getKeysSorted(eventableOperations)) {
                eventsMetadataMap.put(key, convertToEventableOperationMap(eventableOperations.get(key)));
            }
            
            map.put("eventableOperations", eventsMetadataMap);
        }
        
        return map;
    }
    
    
    /**
     * Builds a map in sorted key order. PropertyMetadata values become property maps, and every
     * other value is cast to OperationMetadata, so the input must hold only these two kinds or a
     * ClassCastException follows. An empty input gives an empty map.
     */
    private static Map<String, Object> toSortedMap(Map<String, ?> map) {
        
        Map<String, Object> metadataMap = new LinkedHashMap<String, Object>(map.size());
        
        if (!map.isEmpty()) {
            
            for (String key : getKeysSorted(map)) {
                
                Object x = map.get(key);
                
                if (x instanceof PropertyMetadata) {
                    
                    metadataMap.put(key, convertToPropertyMap((PropertyMetadata)x));
                }
                else {
                    
                    metadataMap.put(key, convertToOperationMap((OperationMetadata)x));
                }
            }
        }
        
        return metadataMap;
    }
    
    
    /**
     * Writes the non-null type attributes in fixed order. When the type carries bean metadata, the
     * bean's fields and version are merged into the same map, so nested beans recurse through
     * convertToFieldMap.
     */
    private static Map<String, Object> convertToMap(TypeMetadata typeMetadata) {
        
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        
        addKeyValue("description", typeMetadata.getDescription(), map);
        addKeyValue("type", typeMetadata.getType(), map);
        addKeyValue("regex", typeMetadata.getRegex(), map);
        addKeyValue("min", typeMetadata.getMin(), map);
        addKeyValue("max", typeMetadata.getMax(), map);
        addKeyValue("step", typeMetadata.getStep(), map);
        addKeyValue("consts", typeMetadata.getEnumConsts(), map);
        addKeyValue("classes", typeMetadata.getClasses(), map);
        
        BeanMetadata bmd = typeMetadata.getBean();
        
        if (null != bmd) {
            
            convertToMap(bmd, map);
        }
        
        return map;
    }
    
    
    /**
     * A bean with a null fields map is shown through the shared single "value" field; an empty map
     * gives an empty beanFields entry. The given map is filled and returned, so callers can merge
     * bean data into an existing map.
     */
    private static Map<String, Object> convertToMap(BeanMetadata bmd, Map<String, Object> map) {
        
        Map<String, FieldMetadata> fields = bmd.getFields();
        if (null == fields) {
            
            fields = VALUE_OF_METADATA;
        }
        
        Map<String, Map<String, Object>> fieldsMap = new LinkedHashMap<String, Map<String, Object>>(fields.size());
        
        if (!fields.isEmpty()) {
            
            String[] fieldNames = getKeysSorted(fields);
            
            for (String field : fieldNames) {
                
                fieldsMap.put(field, convertToFieldMap(fields.get(field)));
            }
        }
        
        map.put("beanFields", fieldsMap);
        // version is put directly, so it appears even when null and overrides any version key
        // already in the map.
        map.put("version", bmd.getVersion());
        
        return map;
    }
    
    
    /**
     * Starts from the type attributes of the field and then adds name, getter and setter, so those
     * keys print after the type data.
     */
    private static Map<String, Object> convertToFieldMap(FieldMetadata fieldMetadata) {
        
        Map<String, Object> map = convertToMap(fieldMetadata);
        
        addKeyValue("name", fieldMetadata.getName(), map);
        addKeyValue("getter", fieldMetadata.getGetter(), map);
        addKeyValue("setter", fieldMetadata.getSetter(), map);
        
        return map;
    }
    
    
    /**
     * Extends the field map with property-only data; isEventable is always written as a Boolean,
     * unlike the optional keys before it.
     */
    private static Map<String, Object> convertToPropertyMap(PropertyMetadata propertyMetadata) {
        
        Map<String, Object> map = convertToFieldMap(propertyMetadata);
        
        addKeyValue("asyncStatusProperty", propertyMetadata.getAsyncStatusProperty(), map);
        addKeyValue("attributes", propertyMetadata.getAttributes(), map);
        map.put("isEventable", (propertyMetadata.getEventable() ? Boolean.TRUE : Boolean.FALSE));
        
        return map;
    }
    
    
    /**
     * Produces name, description, async status property and attributes when present. parameters is
     * always present and is null when the operation takes none, for example a no-arg operation
     * shows parameters=null. return is always present and null without return metadata. Event data
     * is added only when the operation has an event name.
     */
    private static Map<String, Object> convertToOperationMap(OperationMetadata operationMetadata) {
        
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        
        addKeyValue("name", operationMetadata.getName(), map);
        addKeyValue("description", operationMetadata.getDescription(), map);
        addKeyValue("asyncStatusProperty", operationMetadata.getAsyncStatusProperty(), map);
        addKeyValue("attributes", operationMetadata.getAttributes(), map);
        
        List<TypeMetadata> params = operationMetadata.getParametersMetadata();
        List<Map<String, Object>> paramsList = null;
        if (!params.isEmpty()) {
            
            paramsList = new ArrayList<Map<String, Object>>(params.size());
            
            for (TypeMetadata i : params) {
                
                paramsList.add(convertToMap(i));
            }
        }
        map.put("parameters", paramsList);
        
        TypeMetadata returnMetadata = operationMetadata.getReturnMetadata();
        if (null != returnMetadata) {
            
            map.put("return", convertToMap(returnMetadata));
        }
        else {
            
            map.put("return", null);
        }
        
        if (operationMetadata.getEventName() != null) {
            addKeyValue("eventName", operationMetadata.getEventName(), map);
            Map<String, TypeMetadata> eventProperties = operationMetadata.getEventProperties();
            if (!eventProperties.isEmpty()) {
                // With load factor 1 and capacity equal to the entry count, the map takes all
                // entries without resizing; entries keep the source map's order rather than being
                // sorted.
                Map<String, Object> eventPropsMeta = new LinkedHashMap<String, Object>(eventProperties.size(), 1);
                for (Map.Entry<String, TypeMetadata> e : eventProperties.entrySet()) {
                    eventPropsMeta.put(e.getKey(), convertToMap(e.getValue()));
                }
                addKeyValue("eventProperties", eventPropsMeta, map);
            }
        }
        
        return map;
    }
    
    /**
     * Produces only the event part of an operation: its event name (if non-null) and the converted
     * event properties (if any).
     */
    private static Map<String, Object> convertToEventableOperationMap(OperationMetadata operationMetadata) {
        
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        
        addKeyValue("eventName", operationMetadata.getEventName(), map);
        Map<String, TypeMetadata> eventProperties = operationMetadata.getEventProperties();
        if (!eventProperties.isEmpty()) {
            Map<String, Object> eventPropsMeta = new LinkedHashMap<String, Object>(eventProperties.size(), 1);
            for (Map.Entry<String, TypeMetadata> e : eventProperties.entrySet()) {
                eventPropsMeta.put(e.getKey(), convertToMap(e.getValue()));
            }
            addKeyValue("eventProperties", eventPropsMeta, map);
        }
        
        return map;
    }
    
    
    /**
     * Expects a UID, a property name and a raw string value; tokens after the third are ignored.
     * "name" and "tags" are handled first as system properties, so a metadata property with either
     * name cannot be set here. Otherwise the string is converted against the property's metadata
     * and written by the invoker. Invocation failures are rethrown unwrapped to their cause; other
     * failures are wrapped with their message.
     */
    private void setProperty(String[] params, PrintStream out) {
        
        if (params.length < 3) {
            
            out.println("Not enough parameters, at least item UID, property name and new value required");
            return;
        }
        
        int index = 0;
        String uid = params[index++];
        FIInfo fuInfo = getFunctionalItem(uid, out);
        if (null == fuInfo) {
            return;
        }
        
        String property = params[index++];
        String value = params[index];
        
        try {
            FunctionalItem fi = fuInfo.getFunctionalItem();
            if (setSystemProperty(fi, property, value, out)) {
                return;
            }
            
            ItemMetadata itemMetadata = fi.getItemMetadata();
            // The property must be declared in item metadata; the properties map is assumed
            // non-null once metadata exists.
            if (null != itemMetadata && itemMetadata.getProperties().containsKey(property)) {
                
                helper.getInvoker().setProperty(fi, property, converter.convertToFunctionalItemProperty(fi, property, value));
                out.println("Setter method executed successfully");
            }
            else {
                
                out.println("Property not supported by the functional item: " + property);
            }
        }
        catch (InvocationTargetException e) {
            
            // The target's own exception becomes the cause, so the reflection wrapper is hidden
            // from the console.
            throw new RuntimeException("Error setting property value", e.getCause());
        }
        catch (Exception e) {
            
            StringBuilder msg = new StringBuilder("Error setting property value");
            
            String exMsg = e.getMessage();
            if (null != exMsg && exMsg.length() > 0) {
                
                msg.append(": ").append(exMsg);
            }
            
            throw new RuntimeException(msg.toString(), e);
        }
    }
    
    
    /**
     * The literal value \null clears the name; any other value is stored as the name unchanged.
     * Tags are parsed from JSON, and a null or empty result stores an empty set. A non-empty
     * result is wrapped unmodifiable before it is handed to the item.
     */
    private boolean setSystemProperty(FunctionalItem fi, String propertyName, String value, PrintStream out) {
        
        if ("name".equals(propertyName)) {
            
            if ("\\null".equals(value)) {
                
                fi.setName(null);
            }
            else {
                
                fi.setName(value);
            }
            
            out.println("Name set successfully");
        }
        else if ("tags".equals(propertyName)) {
            
            // The class list asks the converter for a Set of String, so a JSON array of strings
            // becomes the tag set.
            Set<String> tags = (Set)helper.getConverter().fromJSONString(
                                                                         value,
                                                                         TypeMetadata.Type.GENERIC,
                                                                         Arrays.asList(new Class[] {Set.class, String.class}));
            
            if (null != tags && !tags.isEmpty()) {
                
                fi.setTags(Collections.unmodifiableSet(tags));
            }
            else {
                
                fi.setTags(Collections.EMPTY_SET);
            }
            
            out.println("Tags set successfully");
        }
        else {
            
            return false;
        }
        
        return true;
    }
    
    
    /**
     * Expects a UID and a property name; "name" and "tags" are printed directly. Any other name
     * must be a metadata property, read through getValue. A bean property prints its type name on
     * one line before the value.
     */
    private void getProperty(String[] params, PrintStream out) {
        
        if (params.length < 2) {
            
            out.println("Not enough parameters, at least fi UID and property name required");
            return;
        }
        
        int index = 0;
        String uid = params[index++];
        FIInfo fuInfo = getFunctionalItem(uid, out);
        if (null == fuInfo) {
            return;
        }
        
        String property = params[index++];
        ItemMetadata itemMetadata;
        Map<String, PropertyMetadata> properties;
        
        try {
            FunctionalItem fi = fuInfo.getFunctionalItem();
            if (printSystemProperty(fi, property, out)) {
                return;
            }
            
            // The chained assignments short-circuit, so missing metadata, a null properties map or
            // an unknown name all lead to the "not supported" message.
            if (null != (itemMetadata = fi.getItemMetadata())
                    && null != (properties = itemMetadata.getProperties())
                    && properties.containsKey(property)) {
                
                Object value = getValue(fi, property);
                
                PropertyMetadata propertyMetadata = properties.get(property);
                
                // if the property is bean print its type
                if (propertyMetadata.getType() == TypeMetadata.Type.BEAN) {
                    
                    List<String> classes;
                    // The last entry of the class list is used as the bean's type name.
                    FICommandsCommon.printlnValue(out, (classes = propertyMetadata.getClasses()).get(classes.size() - 1));
                }
                
                FICommandsCommon.printlnValue(out, value);
            }
            else {
                
                out.println("Property not supported by the functional item: " + property);
            }
        }
        catch (InvocationTargetException e) {
            
            // Unwrapped as in setProperty, so the getter's own exception surfaces.
            throw new RuntimeException("Error getting property value", e.getCause());
        }
        catch (Exception e) {
            
            StringBuilder msg = new StringBuilder("Error getting property value");
            
            String exMsg = e.getMessage();
            if (null != exMsg && exMsg.length() > 0) {
                
                msg.append(": ").append(exMsg);
            }
            
            throw new RuntimeException(msg.toString(), e);
        }
    }
    
    
    /**
     * Returns {@code true} if the property is among the system ones, and prints the property value.
     * 
     * @param fi functional item
     * @param propertyName name of the property
     * @param out printing stream
     * @return {@code true} if the property is system one
     */
    private static boolean printSystemProperty(FunctionalItem fi, String propertyName, PrintStream out) {
        
        // Returns false for any name other than "name" or "tags", leaving the caller to try item
        // metadata.
        if ("name".equals(propertyName)) {
            
            FICommandsCommon.printlnValue(out, fi.getName());
        }
        else if ("tags".equals(propertyName)) {
            
            // Tags are copied into a list and sorted, so the output order is stable whatever the
            // set's order.
            List<String> tags = new ArrayList<String>(fi.getTags());
            Collections.sort(tags);
            FICommandsCommon.printlnValue(out, tags);
        }
        else {
            
            return false;
        }
        
        return true;
    }
    
    
    /**
     * Checks that a UID and an operation name are present, resolves the item, and confirms the
     * operation is declared in its metadata. It then converts the raw string arguments and invokes
     * the operation. A non-null result is printed by return type: bean and item results with their
     * class name, enum results as constant names, and other results formatted directly.
     */
    private void execOperation(String[] params, PrintStream out) {
        
        if (null == params || params.length < 1) {
            
            out.println("FI_UID is missing");
            return;
        }
        
        if (params.length < 2) {
            
            out.println("OPERATION_NAME is missing");
            return;
        }
        
        FIInfo fuInfo = getFunctionalItem(params[0], out);
        if (null == fuInfo) {
            return;
        }
        
        FunctionalItem fi = fuInfo.getFunctionalItem();
        String operation = params[1];
        
        ItemMetadata iMetadata = fi.getItemMetadata();
        
        if (null == iMetadata) {
            
            out.println("No operations defined for '" + fi.getUID() + '\'');
            return;
        }
        
        Map<String, OperationMetadata> operations = iMetadata.getOperations();
        
        if (!operations.containsKey(operation)) {
            
            out.println("Operation not supported by the functional item: " + operation);
            return;
        }
        
        // Tokens after the operation name are the raw arguments; with none, operationParams stays
        // null and the converter receives null.
        Object[] operationParams = null;
        if (params.length > 2) {
            
            operationParams = new Object[params.length - 2];
            System.arraycopy(params, 2, operationParams, 0, operationParams.length);
        }
        
        try {
            
            operationParams = converter.convertToFunctionalItemOperation(fi, operation, operationParams);
            
            // creation bean(s) is handled differently
            if (fi instanceof FunctionalItemFactory && "create".equals(operation)) {
                
                // For create on a factory, the converted arguments are read as [object class
                // String, Map of bean values]; a null array means no object class was given.
                if (null == operationParams) {
                    
                    out.println("Object class expected as first parameter on functional item creation");
                    return;
                }
                
                // The value map at index 1 is rebuilt against the creation metadata of the class
                // named at index 0.
                operationParams[1] = converter.convertToBeanParams(((FunctionalItemFactory)fi)
                                                                                              .getCreationMetadata((String)operationParams[0]),
                                                                   (Map)operationParams[1]);
            }
            
            Object result = helper.getInvoker().invokeOperation(fi, operation, operationParams);
            out.println("Operation executed successfully");
            
            if (result != null) {
                
                // print the returned value
                TypeMetadata resultMetadata = operations.get(operation).getReturnMetadata();
                // A non-null result is assumed to come with return metadata, whose type selects
                // the printing path.
                if (resultMetadata.getType() == TypeMetadata.Type.BEAN
                        || resultMetadata.getType() == TypeMetadata.Type.ITEM) {
                    
                    String className = resultMetadata.getClasses().get(resultMetadata.getClasses().size() - 1);
                    
                    // A CreationMetadata result is printed with the formatter directly, not
                    // converted by containerToMap.
                    if (result instanceof CreationMetadata) {
                        
                        out.println("Result: " + className + '\n'
                                            + PCommandsUtils.formatObjectToString(result, false, true, 0));
                        return;
                    }
                    // Bean and item results are turned into maps via their return metadata before
                    // printing.
                    result = helper.getInvoker().containerToMap(result, resultMetadata);
                    
                    out.println("Result: " + className);
                    FICommandsCommon.printlnValue(out, result);
                    return;
                }
                else if (resultMetadata.getType() == TypeMetadata.Type.ENUM) {
                    
                    // Enum results are mapped to constant names, then printed by the common path
                    // below.
                    result = getEnumValue(result, resultMetadata);
                }
                
                out.println("Result: " + PCommandsUtils.formatObjectToString(result, false, false, 0));
            }
            else {
                
                out.println("No result returned");
            }
        }
        catch (InvocationTargetException e) {
            
            // Invocation failures surface as their cause, as in the property commands.
            throw new RuntimeException("Error executing operation", e.getCause());
        }
        catch (Exception e) {
            
            StringBuilder msg = new StringBuilder("Error executing operation");
            
            String exMsg = e.getMessage();
            if (null != exMsg && exMsg.length() > 0) {
                
                msg.append(": ").append(exMsg);
            }
            
            throw new RuntimeException(msg.toString(), e);
        }
    }
    
    
    /**
     * Gets the property value.
     * 
     * @param fi functional item
     * @param property property name
     * @return property value or 'N/A' if missing
     * 
     * @throws InvocationTargetException if reading the property value fails
     */
    private Object getValue(FunctionalItem fi, String property) throws InvocationTargetException {
        
        // Returns "N/A" when the item has no metadata, the property is not declared, or it has no
        // getter, so a write-only property shows N/A. Otherwise the invoker reads the value; bean
        // and item values become maps and enum values become constant names. Getter failures
        // propagate as InvocationTargetException.
        ItemMetadata itemMetadata = fi.getItemMetadata();
        if (null == itemMetadata) {
            
            return "N/A";
        }
        PropertyMetadata metadata = itemMetadata.getProperties().get(property);
        if (null == metadata) {
            
            return "N/A";
        }
        String getter = metadata.getGetter();
        if (null == getter) {
            
            return "N/A";
        }
        
        Object value = helper.getInvoker().getProperty(fi, property);
        TypeMetadata.Type type = metadata.getType();
        
        if (type == TypeMetadata.Type.BEAN || type == TypeMetadata.Type.ITEM) {
            
            value = helper.getInvoker().containerToMap(value, metadata);
        }
        else if (type == TypeMetadata.Type.ENUM) {
            
            value = getEnumValue(value, metadata);
        }
        
        return value;
    }
    
    
    /**
     * Transforms the value of enum type, {@code value.toString()}, to a corresponding name of the enum object.
     * 
     * @param value an actual {@code enum} object or a string value of it
     * @param metadata type metadata
     */
    protected static Object getEnumValue(Object value, TypeMetadata metadata) {
        
        // A null value is returned as null, and Enum instances are returned unchanged. Arrays
        // become Object[], collections an ArrayList and maps an insertion-ordered map, each with
        // its elements converted recursively. For example, if a constant has value "1" and name
        // "ON", an Integer 1 becomes "1" and then "ON".
        if (null == value) {
            
            return null;
        }
        
        // if already an Enum object leave it as it is
        if (Enum.class.isAssignableFrom(value.getClass())) {
            
            return value;
        }
        
        // if an array, replace element by element
        if (value.getClass().isArray()) {
            
            // Array.get boxes primitive elements, so primitive arrays are converted too and come
            // back as Object[].
            Object[] res = new Object[Array.getLength(value)];
            
            for (int i = 0, len = res.length; i < len; ++i) {
                
                res[i] = getEnumValue(Array.get(value, i), metadata);
            }
            return res;
        }
        
        if (value instanceof Collection) {
            
            Collection valueCollection = (Collection)value;
            
            ArrayList res = new ArrayList(((Collection)value).size());
            
            for (Object elem : valueCollection) {
                
                res.add(getEnumValue(elem, metadata));
            }
            return res;
        }
        
        if (value instanceof Map) {
            
            Map<String, Object> valueMap = (Map)value;
            
            // Keys are kept as they are; only the values are converted.
            Map<String, Object> res = new LinkedHashMap<String, Object>(valueMap.size(), 1);
            
            for (Map.Entry<String, Object> e : valueMap.entrySet()) {
                
                res.put(e.getKey(), getEnumValue(e.getValue(), metadata));
            }
            
            return res;
        }
        
        // now value is supposed to be only the string representation of the enum object
        List<EnumConstMetadata> consts = metadata.getEnumConsts();
        // Any other object is compared by its toString text with each constant's value.
        String strValue = value.toString();
        
        // The first matching constant wins; the constants list is assumed non-null.
        for (EnumConstMetadata enumConstMetadata : consts) {
            
            if (enumConstMetadata.getValue().equals(strValue)) {
                
                return enumConstMetadata.getName();
            }
        }
        
        // With no matching constant, the original object is returned unchanged rather than its
        // string form.
        return value;
    }
}
