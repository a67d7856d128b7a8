/*
 * Turns metatype definitions into JSON objects for the console pages. serialize for an attribute
 * copies its fields, option lists and defaults into one object. serialize for an object class
 * adds, in full mode, arrays built by the getArray overloads, which call back into serialize for
 * each attribute and nested definition. Object class results are kept in two static caches, one
 * for full and one for summary output, keyed by the prefixed id; clearCache empties both when the
 * bundle stops.
 */
package com.zalnoren.mbs.impl.web.console.cu;

import com.zalnoren.util.hash.LRUCache;

import java.util.Dictionary;
import java.util.Enumeration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnetra.services.metatype.AttributeDefinitionEx;
import org.welnetra.services.metatype.ObjectClassDefinitionEx;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * Contains methods for serializing various types to JSON 
 */
public class Serializer {


    /**
     * Full and summary results are cached apart because the same id gives different JSON depending
     * on isFull.
     */
    private static final LRUCache ocdCacheAttr = new LRUCache(10); // cache size 10
    private static final LRUCache ocdCache = new LRUCache(50);     // cache size 50

    /***************************************************************************
     * AttributeDefinition
     ***************************************************************************/
    
    public static final JSONObject serialize(AttributeDefinition definition) throws JSONException {
        final JSONObject jo = new JSONObject();

        jo.put("id", definition.getID());
        jo.put("name", definition.getName());
        jo.put("description", definition.getDescription());

        jo.put("type", new Integer(definition.getType()));
        jo.put("cardinality", new Integer(definition.getCardinality()));

        jo.put("option_lbls", getArray(definition.getOptionLabels()));
        jo.put("option_vals", getArray(definition.getOptionValues()));
        // Maps each option value to its label; with three values and two labels only the first two
        // pairs are stored.
        jo.put("options", getHash(definition.getOptionValues(), definition.getOptionLabels()));

        jo.put("default", getArray(definition.getDefaultValue()));

        // Else no additional props
        if (definition instanceof AttributeDefinitionEx) {
            // Extra properties come as a dictionary and are copied key by key, each key cast to
            // String.
            jo.put("props", getHash(((AttributeDefinitionEx) definition).getProperties()));
        }

        return jo;
    }

    /***************************************************************************
     * OCD
     ***************************************************************************/
    public static final JSONObject serialize(String prefix, ObjectClassDefinition ocd, boolean isFull)
            throws JSONException {
        String id = ocd.getID();
        if (prefix != null) {
            // The prefix keeps nested definitions apart in the cache: prefix "a" with id "b" gives
            // the key "a:b".
            id = prefix + ":" + id;
        }
        final LRUCache cache = isFull ? ocdCacheAttr : ocdCache;
        // On a hit the definition is not read again, so its result stays as first built until the
        // cache is cleared or the entry is evicted.
        JSONObject jo = (JSONObject) cache.get(id);
        if (jo != null) {
            return jo;
        }
        jo = new JSONObject();

        // The plain id goes into the JSON even when the cache key carries a prefix.
        jo.put("id", ocd.getID());
        jo.put("name", ocd.getName());
        jo.put("description", ocd.getDescription());

        if (isFull) {
            jo.put("attributes_optional", getArray(ocd.getAttributeDefinitions(ObjectClassDefinition.OPTIONAL)));
            jo.put("attributes_required", getArray(ocd.getAttributeDefinitions(ObjectClassDefinition.REQUIRED)));
        }

        // If is ObjectClassDefinitionEx; 3 and 4 select the in and out attributes
        if (isFull && ocd instanceof ObjectClassDefinitionEx) {
            jo.put("attributes_in", getArray(ocd.getAttributeDefinitions(3)));
            jo.put("attributes_out", getArray(ocd.getAttributeDefinitions(4)));
            // Nested definitions take this definition's key as their prefix, so a child "f" of "a"
            // is cached under "a:f", and they are also built in full mode.
            jo.put("functions", getArray(id, ((ObjectClassDefinitionEx) ocd).getObjectClassDefinitions(), isFull));
        }

        // Store it in the cache
        cache.put(id, jo);

        return jo;
    }

    /***************************************************************************
     * Util
     ***************************************************************************/
    private static final JSONObject getHash(Dictionary dictionary) throws JSONException {
        // A null dictionary yields an empty object instead of an error.
        final JSONObject jo = new JSONObject();
        if (dictionary != null) {
            for (Enumeration e = dictionary.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                Object val = dictionary.get(key);
                jo.put((String) key, val);
            }
        }
        return jo;
    }
    public static final JSONObject getHash(String[] keys, String[] vals)
            throws JSONException {
        final JSONObject jo = new JSONObject();
        if (keys != null && vals != null) {
            // Stops at the shorter array, so trailing keys or values without a partner are
            // dropped.
            for (int min = Math.min(keys.length, vals.length), i = 0; i < min; i++) {
                jo.put(keys[i], vals[i]);
            }
        }
        return jo;
    }
    /**
     * Elements are added unchanged, and a null array gives an empty JSON array.
     */
    public static final JSONArray getArray(Object[] obj) {
        final JSONArray ja = new JSONArray();
        if (obj != null) {
            for (int i = 0; i < obj.length; i++) {
                ja.put(obj[i]);
            }
        }
        return ja;
    }
    public static final JSONArray getArray(AttributeDefinition[] ad) throws JSONException {
        final JSONArray ja = new JSONArray();
        if (ad != null) {
            for (AttributeDefinition element : ad) {
                ja.put(serialize(element));
            }
        }
        return ja;
    }
    public static final JSONArray getArray(String prefix, ObjectClassDefinition[] ad, boolean isFull)
            throws JSONException {
        final JSONArray ja = new JSONArray();
        if (ad != null) {
            for (ObjectClassDefinition element : ad) {
                ja.put(serialize(prefix, element, isFull));
            }
        }
        return ja;
    }
    
    /**
     * Called by the activator when the bundle stops.
     */
    static void clearCache() {
        ocdCacheAttr.clear();
        ocdCache.clear();
    }

}
