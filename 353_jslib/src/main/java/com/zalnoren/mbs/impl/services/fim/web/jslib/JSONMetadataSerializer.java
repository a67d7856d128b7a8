/*
 * Writes one JSON object that describes functional items: an array of item metadata with one entry
 * per main interface, then arrays of bean metadata and bean-creation metadata gathered from those
 * items through Utils and the helper. writeMetadata is the entry point. The private writers nest
 * objects and arrays in the shared JSONWriter, and each one closes what it opens. Methods ending
 * in 0 write keys into an object the caller has already opened. setHelper should be called before
 * writeMetadata, since the stored helper is passed to Utils. Non-finite numbers, and integers
 * outside JavaScript's safe range, are written as strings.
 */
package com.zalnoren.mbs.impl.services.fim.web.jslib;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.metadata.BeanMetadata;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;
import com.zalnoren.mbs.services.fim.metadata.Details;
import com.zalnoren.mbs.services.fim.metadata.EnumConstMetadata;
import com.zalnoren.mbs.services.fim.metadata.FieldMetadata;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.OperationMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.util.benchmark.BenchmarkUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JSONMetadataSerializer
{
    
    /**
     * Builds once the fallback field map used for beans that declare no fields; the declared
     * Exception comes from the reflective method lookup.
     */
    public JSONMetadataSerializer() throws Exception
    {
        FieldMetadata propertyValueMeta = FieldMetadata.createGenericFieldMetadata(
        		"value", new Class[] { String.class }, null, null, Object.class.getMethod( "toString" ), null
        		);
        
        VALUE_METADATA = Collections.singletonMap( "value", propertyValueMeta );
    }
    
    public void setHelper(FunctionalItemHelper helper) {
    	this.helper = helper;
    }
    
    /**
     * A null items array yields just {}; an empty array yields all three keys, each with an empty
     * array.
     */
    public void writeMetadata(FunctionalItem[] items, JSONWriter writer) throws JSONException {
    	writer.object();
    	
    	if(items != null) {
    		BenchmarkUtil bench = Activator.getBenchUtil();
    		writer.key(ITEMS_METADATA);
    		writer.array();
    		Set<String> fiInterfaces = new HashSet<>();
    		Map<String, BeanMetadata> beansMetadata = new HashMap<>();
    		Map<String, CreationMetadata> creationMetadata = new HashMap<>();
    		for(FunctionalItem fi : items) {
    			ItemMetadata md = fi.getItemMetadata();
    			if(md == null) {
    				logger.debug("[FIM Web JS Lib] No metadata found for '{}'", fi.getUID());
    				continue;
    			}
    			
                // The first entry of the object class list is the main interface; the list must be
                // non-empty.
                String mainInterface = fi.getObjectClass().get(0);
                
                if(mainInterface == null) {
                    logger.debug("[FIM Web JS Lib] No metadata found for '{}'", fi.getUID());
                    continue;
                }
                
                // Deduplicates by main interface, and the first item wins: if items A and B both
                // report x.Foo, only A is written, and B's bean and creation metadata are never
                // collected because the skip happens before the putAll calls.
                if(!fiInterfaces.add(mainInterface)) {
                	continue;
                }
                
                // Keyed by class name, so when the same name comes from several items, the later
                // item's metadata replaces the earlier one.
                beansMetadata.putAll(Utils.getBeansMetadata(md, helper));
                creationMetadata.putAll(Utils.getCreationMetadata(md, helper));
                
                // Timing covers only the item-metadata write; the finally pairs end with begin
                // even when the writer throws.
                if(bench != null) {
                	bench.begin("JSONMetadataSerializer.serialize");
                }
                try {
                    writeItemMetadata(md, mainInterface, writer);
                } finally {
                    if(bench != null) {
                        bench.end("JSONMetadataSerializer.serialize");
                    }
                }
    		}
    		
    		writer.endArray();
    		writer.key(BEANS_METADATA);
    		writer.array();
    		// HashMap iteration order, so the order of bean entries in the output is not stable
    		// between calls.
    		for(Map.Entry<String, BeanMetadata> e : beansMetadata.entrySet()) {
    			writeBeanMetadata(e.getValue(), e.getKey(), writer);
    		}
    		writer.endArray();
    		writer.key(CREATION_METADATA);
    		writer.array();
    		for(Map.Entry<String, CreationMetadata> e : creationMetadata.entrySet()) {
    			writeCreationMetadata(e.getValue(), e.getKey(), writer);
    		}
    		writer.endArray();
    	}
    	
    	writer.endObject();
    }
    
    // private
    
    private static final String ITEMS_METADATA = "itemMetadata";
    private static final String BEANS_METADATA = "beanMetadata";
    private static final String CREATION_METADATA = "beanCreationMetadata";
    
    /**
     * Written as strings because JSON has no literals for NaN or infinity.
     */
    private static final String NAN = "NaN";
    private static final String N_INFINITY = "-Infinity";
    private static final String P_INFINITY = "Infinity";
    // MAX/MIN SAFE INTEGER
    private static final long MAX_SAFE_INTEGER = 9007199254740991l;
    private static final long MIN_SAFE_INTEGER = -9007199254740991l;
    
    private static final String ATTRIBUTES = "attributes";
    private static final String ASYNC_STATUS = "asyncStatusPropertyName";
    private static final String DESCRIPTION = "description";
    private static final String NAME = "name";
    private static final String ENUMERATION = "enumeration";
    private static final String FIELDS = "fields";
    private static final String STEP = "step";
    private static final String MAX = "max";
    private static final String MIN = "min";
    private static final String REGEX = "regex";
    private static final String TYPE = "type";
    private static final String CLASSES = "classes";
    private static final String CLASS_NAME = "className";
    private static final String OBJECT_CLASS = "objectClass";
    private static final String RETURN_TYPE = "returnType";
    private static final String PARAMETERS_TYPES = "parametersTypes";
    private static final String EVENT_NAME = "eventName";
    private static final String EVENT_PROPERTIES = "eventProperties";
    private static final String OPERATIONS = "operations";
    private static final String PROPERTIES = "properties";
    private static final String EVENTABLE_OPERATIONS = "eventableOperations";
    private static final String VERSION = "version";
    private static final String FACTORY_UID = "factoryUID";
    private static final String WRITABLE = "writable";
    private static final String READABLE = "readable";
    private static final String EVETABLE = "eventable";

    private final Logger logger = LoggerFactory.getLogger(JSONMetadataSerializer.class);
    /**
     * Instance field despite the constant-style name; the singleton map is immutable and shared by
     * every bean written without fields.
     */
    private final Map<String, FieldMetadata> VALUE_METADATA;
    private FunctionalItemHelper helper;
    
    @SuppressWarnings({"unchecked", "rawtypes"})
	private void writeItemMetadata(ItemMetadata md, String mainInterface, JSONWriter writer) {
        writer.object();
        writer.key(OBJECT_CLASS);
        writer.value(mainInterface);
        
        // Writes name and description into the item object opened above.
        writeDetails(writer, md, true);
        
        writer.key(VERSION);
        writer.value(md.getVersion());
        
        // properties
        Map<String, PropertyMetadata> props = md.getProperties();
        // Null or empty maps omit the key entirely rather than writing an empty array.
        if(props != null && !props.isEmpty()) {
            writer.key(PROPERTIES);
            writer.array();
            for(Map.Entry<String, PropertyMetadata> prop : props.entrySet()) {
                writePropertyMetadata(writer, prop.getValue());
            }
            writer.endArray();
        }
        
        // operations
        Map<String, OperationMetadata> ops = md.getOperations();
        if(ops != null && !ops.isEmpty()) {
            writer.key(OPERATIONS);
            writer.array();
            for(Map.Entry<String, OperationMetadata> op : ops.entrySet()) {
                writeOperationMetadata(writer, op.getValue());
            }
            writer.endArray();
        }
        
        // eventable operations
        Map<String, OperationMetadata> evops = md.getEventableOperations();
        // Eventable operations use the same object layout as ordinary operations.
        if(evops != null && !evops.isEmpty()) {
            writer.key(EVENTABLE_OPERATIONS);
            writer.array();
            for(Map.Entry<String, OperationMetadata> ev : evops.entrySet()) {
                writeOperationMetadata(writer, ev.getValue());
            }
            writer.endArray();
        }
        
        writeAttributes(writer, md.getAttributes());
        
        writer.endObject();
    }
    
    private void writeCreationMetadata( CreationMetadata md, String className, JSONWriter writer ) 
    {
    	writer.object();
    	// factoryUID is written before the common bean keys, inside the same object.
    	writeNonNullValue(FACTORY_UID, md.getFactoryUID(), writer);
    	writeBeanMetadata0(md, className, writer);
    	writer.endObject();
    }
    
    private void writeBeanMetadata( BeanMetadata bmd, String className, JSONWriter writer ) 
    {
    	writer.object();
        
        writeBeanMetadata0(bmd, className, writer);
        
        writer.endObject();
    }
    
	private void writeBeanMetadata0( BeanMetadata bmd, String className, JSONWriter writer )
	{
        writer.key(CLASS_NAME);
    	writer.value(className);
        writeNonNullValue(VERSION, bmd.getVersion(), writer);
        Map<String, FieldMetadata> fmd = bmd.getFields();
        // A plain bean with no fields gets the single "value" field, while creation metadata with
        // no fields writes no "fields" key at all.
        if(fmd == null && !(bmd instanceof CreationMetadata)) { // beans without fields are described by a single "value" field
        	fmd = VALUE_METADATA;
        }
        if(fmd != null) {
        	writer.key(FIELDS);
        	writer.object();
        	for(Map.Entry<String, FieldMetadata> f : fmd.entrySet()) {
        		writer.key(f.getKey());
        		writeFieldMetadata(writer, f.getValue());
        	}
        	writer.endObject();
        }
	}
    
    private void writeOperationMetadata(JSONWriter writer, OperationMetadata md) {
        writer.object();
        
        writeDetails(writer, md, true);
        
        // A null list omits the key, while an empty list writes an empty array.
        List<TypeMetadata> parameters = md.getParametersMetadata();
        if(parameters != null) {
            writer.key(PARAMETERS_TYPES);
            writer.array();
            for(TypeMetadata p : parameters) {
                writeTypeMetadata(writer, p);
            }
            writer.endArray();
        }
        
        TypeMetadata returnType = md.getReturnMetadata();
        if(returnType != null) {
            writer.key(RETURN_TYPE);
            writeTypeMetadata(writer, md.getReturnMetadata());
        }
        
        writeNonNullValue(ASYNC_STATUS, md.getAsyncStatusProperty(), writer);
        
        writeAttributes(writer, md.getAttributes());
        
        if(md.getEventName() != null) {
            writer.key(EVENT_NAME);
            writer.value(md.getEventName());
            Map<String, TypeMetadata> eventProperties = md.getEventProperties();
            // Requires a non-null event properties map whenever an event name is set.
            if(!eventProperties.isEmpty()) {
                writer.key(EVENT_PROPERTIES);
                writer.object();
                for(Map.Entry<String, TypeMetadata> e : eventProperties.entrySet()) {
                    writer.key(e.getKey());
                    // Each event property becomes its own object under its name, holding the type
                    // keys.
                    writer.object();
                    writeTypeMetadata0(writer, e.getValue());
                    writer.endObject();
                }
                writer.endObject();
            }
        }
        
        writer.endObject();
    }
    
    private void writePropertyMetadata(JSONWriter writer, PropertyMetadata md) {
        writer.object();
        
        writer.key(NAME);
        writer.value(md.getName());
        
        writeAccess(writer, md);
        
        // The property is passed as its type metadata, so classes, type and range keys sit in the
        // same object as name and access flags.
        writeTypeMetadata0(writer, md);
        writeNonNullValue(ASYNC_STATUS, md.getAsyncStatusProperty(), writer);
        
        writeAttributes(writer, md.getAttributes());
        
        writer.endObject();
    }
    
    private void writeFieldMetadata(JSONWriter writer, FieldMetadata md) {
        writer.object();
        
        writeAccess(writer, md);
        writeTypeMetadata0(writer, md);
        
        writer.endObject();
    }
    
    /**
     * Wraps the type keys in their own object, for array elements and the return type.
     */
    private void writeTypeMetadata(JSONWriter writer, TypeMetadata md) {
        writer.object();
        writeTypeMetadata0(writer, md);
        writer.endObject();
    }
    
    private void writeTypeMetadata0(JSONWriter writer, TypeMetadata md) {
        // Types never write a name, only a description when one is present.
        writeDetails(writer, md, false);
        
        writer.key(CLASSES);
        writer.array();
        // The classes list must be non-null; an empty list writes an empty array.
        for(String clazz : md.getClasses()) {
            writer.value(clazz);
        }
        writer.endArray();
        
        writer.key(TYPE);
        // The enum constant name of the type kind, e.g. "NUMERIC", which also selects the extra
        // keys below.
        writer.value(md.getType().name());
        
        // Kinds other than these three write only the description, classes and type keys.
        switch (md.getType()) {
        case GENERIC: {
            String regex = md.getRegex();
            if(regex != null) {
                writer.key(REGEX);
                writer.value(regex);
            }
            break;
        }
        case NUMERIC:
            writeNumber(writer, MIN, md.getMin());
            writeNumber(writer, MAX, md.getMax());
            writeNumber(writer, STEP, md.getStep());
            break;
        case ENUM: {
            List<EnumConstMetadata> enumConsts = md.getEnumConsts();
            if(enumConsts != null) {
                writer.key(ENUMERATION);
                writer.array();
                for(EnumConstMetadata con : enumConsts) {
                    writer.object();
                    // Each constant is a one-key object that maps its value to its name; value "1"
                    // with name "ON" gives {"1":"ON"}.
                    writer.key(con.getValue());
                    writer.value(con.getName());
                    writer.endObject();
                }
                writer.endArray();
            }
            break;
        }
        default:
            break;
        }
    }
    
    /**
     * A null number writes nothing. Otherwise: NaN and infinities become strings; values whose
     * long part lies outside the safe range become their toString text; anything else is written
     * as a number. For example, Long 9007199254740993 becomes "9007199254740993", Double 1e20
     * becomes "1.0E20", and Double 2.5 (long part 2) stays the number 2.5.
     */
    private void writeNumber(JSONWriter writer, String key, Number number) {
        if(number != null) {
            writer.key(key);
            if(number instanceof Double) {
                Double d = (Double) number;
                if(d.isNaN()) {
                    writer.value(NAN);
                    return;
                } else if(d.isInfinite()) {
                    // Chooses the sign of the infinity, so negative infinity becomes "-Infinity".
                    writer.value(d.doubleValue() == Double.NEGATIVE_INFINITY ? N_INFINITY : P_INFINITY);
                    return;
                }
            } 
            if(number instanceof Float){
                Float f = (Float) number;
                if(f.isNaN()) {
                    writer.value(NAN);
                    return;
                } else if(f.isInfinite()) {
                    writer.value(f.floatValue() == Float.NEGATIVE_INFINITY ? N_INFINITY : P_INFINITY);
                    return;
                }
            }
            // longValue drops the fraction, so only the integer part is range-checked; doubles
            // beyond the long range clamp to Long.MAX_VALUE or MIN_VALUE and still fail the check.
            long l = number.longValue();
            if(l < MIN_SAFE_INTEGER || l > MAX_SAFE_INTEGER) {
            	// secure precision
            	writer.value(number.toString());
            } else {
            	writer.value(number);
            }
        }
    }
    
    /**
     * writeName is false for type metadata and true for items and operations.
     */
    private void writeDetails(JSONWriter writer, Details details, boolean writeName) {
        if(writeName) {
            writeNonNullValue(NAME, details.getName(), writer);
        }
        String description = details.getDescription();
        if(description != null) {
            writer.key(DESCRIPTION);
            writer.value(description);
        }
    }
    
    private void writeAttributes(JSONWriter writer, Map<String, String> attr) {
        if(attr != null && !attr.isEmpty()) {
            writer.key(ATTRIBUTES);
            writer.object();
            for(Map.Entry<String, String> att : attr.entrySet()) {
                writer.key(att.getKey());
                writer.value(att.getValue());
            }
            writer.endObject();
        }
    }
    
    private void writeAccess(JSONWriter writer, FieldMetadata fmd) {
        // Flags are written only when true; a missing getter, setter or eventable setting omits
        // the key.
        if(fmd.getGetter() != null) {
            writer.key(READABLE);
            writer.value(true);
        }
        if(fmd.getSetter() != null) {
            writer.key(WRITABLE);
            writer.value(true);
        }
        // Only properties carry the eventable flag; plain bean fields never write it.
        if(fmd instanceof PropertyMetadata) {
        	PropertyMetadata pmd = (PropertyMetadata) fmd;
            if(pmd.getEventable()) {
                writer.key(EVETABLE);
                writer.value(true);
            }
        }
    }
    
    private void writeNonNullValue(String key, Object value, JSONWriter writer) {
    	// Null values are omitted rather than written as JSON null.
    	if(value != null) {
    		writer.key(key);
    		writer.value(value);
    	}
    }
    
}
