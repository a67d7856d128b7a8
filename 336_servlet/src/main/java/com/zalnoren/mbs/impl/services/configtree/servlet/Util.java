/*
 * Converts configuration trees to and from org.json objects and turns Status results into JSON.
 * toJSON(ConfigNode) writes property values as they are. nodeToJSON and mapToJSON instead write
 * each property as a pair of its string form and a type name, with nested maps tagged "map";
 * jsonToNode and jsonToMap read that pair encoding back. Both directions format and parse values
 * through the ObjectFactory from ImportExportUtil, and child nodes become nested JSON objects.
 * Throwables in status errors are rendered as stack-trace text through one shared static buffer
 * guarded by a lock.
 */
package com.zalnoren.mbs.impl.services.configtree.servlet;

import com.zalnoren.mbs.services.configtree.CftError;
import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.ImportExportUtil;
import com.zalnoren.mbs.services.configtree.ObjectFactory;
import com.zalnoren.mbs.services.configtree.Status;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Util {
    private Util() {
        // Does nothing.
    }

    /**
     * Translates the configuration tree to json.
     */
    public static JSONObject toJSON(final ConfigNode node) throws JSONException {
        JSONObject json = new JSONObject();

        // Properties are put first and children second, so a child whose name equals a property
        // key replaces that property in the result.
        @SuppressWarnings("unchecked")
        Iterator<Map.Entry<String, Object>> it = node.entries().iterator();

        while (it.hasNext()) {
            Map.Entry<String, Object> e = it.next();

            String key = e.getKey();
            Object val = e.getValue();
            json.put(key, val);
        }

        @SuppressWarnings("unchecked")
        Iterator<Map.Entry<String, ConfigNode>> it1 =
                node.childrenEntries().iterator();
        while (it1.hasNext()) {
            Map.Entry<String, ConfigNode> e = it1.next();

            String key = e.getKey();
            ConfigNode child = e.getValue();
            // Recursion goes as deep as the tree, and each child becomes a nested JSON object
            // under its own key.
            json.put(key, toJSON(child));
        }

        return json;
    }

    /**
     * Translates the map to json. Each value is stored as a pair of
     * its string form and its type name.
     */
    public static JSONObject mapToJSON(final Map map) throws JSONException {
        JSONObject json = new JSONObject();

        // Keys are cast to String, so a map with any other key type fails with a
        // ClassCastException.
        Iterator it = map.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();

            String key = (String) e.getKey();
            Object val = e.getValue();
            if (val instanceof Map) {
                // A nested map recurses and is tagged "map", so jsonToMap can rebuild it as a map
                // rather than parsing a string.
                json.put(key, new Object[] {mapToJSON((Map) val), "map"});
            } else {
                if (val == null) {
                    //In some cases a ConfigNode property can have null value.
                    //The json library does not support null values,
                    //so we have to replace them with a special value.
                    val = "null";
                }
                ObjectFactory of = ImportExportUtil.getObjectFactory();
                // A null type name means the factory cannot format this value, and the whole
                // conversion stops with a JSONException. A replaced null is encoded like the
                // string "null", not as a JSON null.
                String jsonType = of.getConfigTypeName(val);
                if (jsonType == null) {
                    throw new JSONException(
                            "Unsupported config type: " + val);
                }
                json.put(key, new Object[] {of.toString(val, jsonType),
                        jsonType});
            }

        }

        return json;
    }
    /**
     * Translates the configuration tree to json. Each property value is
     * stored as a pair of its string form and its type name.
     */
    public static JSONObject nodeToJSON(final ConfigNode node) throws JSONException {
        // A null node yields an empty JSON object instead of failing.
        JSONObject json = new JSONObject();
        if (node != null) {
            @SuppressWarnings("unchecked")
            Iterator<Map.Entry<String, Object>> it = node.entries()
                    .iterator();

            while (it.hasNext()) {
                Map.Entry<String, Object> e = it.next();

                String key = e.getKey();
                Object val = e.getValue();
                // Each property uses the same pair encoding as mapToJSON, and children recurse
                // through nodeToJSON rather than toJSON so the whole tree keeps that encoding.
                if (val instanceof Map) {
                    json.put(key, new Object[] {mapToJSON((Map) val), "map"});
                } else {
                    if (val == null) {
                        //In some cases a ConfigNode property can have null value.
                        //The json library does not support null values,
                        //so we have to replace them with a special value.
                        val = "null";
                    }
                    ObjectFactory of = ImportExportUtil.getObjectFactory();
                    String jsonType = of.getConfigTypeName(val);
                    if (jsonType == null) {
                        throw new JSONException(
                                "Unsupported config type: " + val);
                    }
                    json.put(key, new Object[] {of.toString(val, jsonType),
                        jsonType});
                }

            }

            @SuppressWarnings("unchecked")
            Iterator<Map.Entry<String, ConfigNode>> it1 = node.childrenEntries()
                    .iterator();

            while (it1.hasNext()) {
                Map.Entry<String, ConfigNode> e = it1.next();

                String key = e.getKey();
                ConfigNode child = e.getValue();
                json.put(key, nodeToJSON(child));
            }
        }

        return json;
    }

        /**
     * Translates the json data into configuration tree.
     *
     * @param data json data
     *
     * @return created configuration tree
     */
    public static ConfigNode jsonToNode(JSONObject data) throws Exception {
        // Passing null makes the two-argument overload create a fresh root node. That root gets no
        // name, because only children take a name from their key.
        return jsonToNode(null, data);
    }

    /**
     * Translates the json data into configuration tree.
     *
     * @param node the node to fill, or null to create a new one
     * @param data json data
     *
     * @return created configuration tree
     */
    public static ConfigNode jsonToNode(ConfigNode node, JSONObject data)
            throws Exception {

        if (node == null) {
            node = new ConfigNode();
        }

        // A JSON array is read as a property and a JSON object as a child node. JSONObject.NULL
        // and any other bare value, such as a plain string or number, are passed over without an
        // error.
        Iterator i = data.keys();
        while (i.hasNext()) {
            String key = (String) i.next();
            final Object jsonVal = data.get(key);

            if (jsonVal instanceof JSONArray) {
                JSONArray arr = (JSONArray) jsonVal;
                // The array must hold exactly the value and its type name, so a one- or
                // three-element array is rejected.
                if (arr.length() != 2) {
                    throw new IllegalArgumentException(
                            "Invalid JSON data. The value has to be JSONAarray " +
                                    "containing new value and its type.");
                }

                Object val = arr.get(0);
                // The second element is cast to String, so a non-string type element throws a
                // ClassCastException, not the IllegalArgumentException.
                String type = (String) arr.get(1);
                if ("map".equals(type)) {
                    if (val instanceof JSONObject) {
                        node.setProperty(key, jsonToMap((JSONObject) val));
                    } else {
                        throw new IllegalArgumentException(
                            "Invalid json data of type map: " + val);
                    }
                } else {
                    // The first element is always reduced to its string form before parsing; for
                    // example, a JSON number 5 becomes "5" and the factory then parses it as the
                    // named type.
                    String sValue = arr.get(0).toString();

                    ObjectFactory of = ImportExportUtil.getObjectFactory();

                    // A missing factory or a type name the factory does not support rejects the
                    // input before any parse is attempted.
                    if (of == null || !of.isSupported(type)) {
                        throw new IllegalArgumentException(
                            "Unsupported config node property type: " + type);
                    }

                    Object value = of.parse(sValue.toString(), type);

                    node.setProperty(key, value);
                }
            } else if (jsonVal instanceof JSONObject) {
                // The child is named from its JSON key and filled by recursion before it is
                // attached, so addChild receives a complete subtree.
                ConfigNode child = new ConfigNode();
                child.setName(key);

                node.addChild(jsonToNode(child, (JSONObject) jsonVal));
            } else if (JSONObject.NULL.equals(jsonVal)) {
                // null values are ignored
            }
        }

        return node;
    }

    /**
     * Only pair arrays produce entries here. Nested plain JSON objects and null values are
     * dropped, because a map has no child nodes.
     */
    static Map jsonToMap(JSONObject data) throws Exception {
        Map map = new HashMap(30);

        Iterator i = data.keys();

        while (i.hasNext()) {
            String key = (String) i.next();
            final Object jsonVal = data.get(key);

            if (jsonVal instanceof JSONArray) {
                JSONArray arr = (JSONArray) jsonVal;

                // The same two-element rule as in jsonToNode applies to each map entry.
                if (arr.length() != 2) {
                    throw new IllegalArgumentException(
                            "Invalid JSON data. The value has to be JSONAarray " +
                                    "containing new value and its type.");
                }

                Object val = arr.get(0);
                String type = (String) arr.get(1);
                if ("map".equals(type)) {
                    if (val instanceof JSONObject) {
                        map.put(key, jsonToMap((JSONObject) val));
                    } else {
                        throw new IllegalArgumentException(
                            "Invalid json data of type map: " + val);
                    }
                } else {
                    ObjectFactory of = ImportExportUtil.getObjectFactory();

                    if (of == null || !of.isSupported(type)) {
                        throw new IllegalArgumentException(
                            "Unsupported config type: " + type);
                    }

                    // The value is parsed from the first element's string form using the named
                    // type, as for node properties.
                    Object value = of.parse(val.toString(), type);
                    map.put(key, value);
                }
            }
        }

        return map;
    }

    /**
     * Translates the array of statusses to json.
     */
    public static JSONArray toJSON(final Status[] data) throws JSONException  {

        // A null array yields null, not an empty array. Each element must be non-null, because
        // toJSON(Status) dereferences it at once.
        if (data == null) {
            return null;
        }

        JSONArray array = new JSONArray();

        for (int i = 0; i < data.length; i++) {
            JSONObject json = Util.toJSON(data[i]);

            if (json != null) {
                array.put(json);

            }
        }

        return array;
    }

    /**
     * Translates the status to json.
     */
    public static JSONObject toJSON(final Status data) throws JSONException {
        // "State" and each error's "ErrorCode" are always written. "ConfigType" and the other
        // error fields are written only when they are non-null.
        JSONObject json = new JSONObject();

        String configurableType = data.getConfigurableType();
        if (configurableType != null) {
            json.put("ConfigType", configurableType);
        }

        json.put("State", data.getStatusCode());

        CftError[] errors = data.getErrors();
        if (errors != null) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < errors.length; i++) {
                String message = errors[i].getMessage();

                String[] path = errors[i].getPath();

                String property = errors[i].getProperty();

                String value = errors[i].getStringValue();

                int errorCode = errors[i].getErrorCode();

                JSONObject jsonError = new JSONObject();

                if (message != null) {
                    jsonError.put("Message", message);
                }

                jsonError.put("ErrorCode", errorCode);

                if (path != null) {
                    // The path is stored as a String array, which the JSON library writes out as a
                    // JSON array.
                    jsonError.put("Path", path);
                }

                if (property != null) {
                    jsonError.put("Property", property);
                }

                if (value != null) {
                    jsonError.put("Value", value);
                }

                if (errors[i].getThrowable() != null) {
                    // The throwable is sent as its full stack trace text rather than only its
                    // message.
                    jsonError.put("Error", toString(errors[i].getThrowable()));
                }

                array.put(jsonError);

            }

            json.put("Errors", array);
        }

        return json;
    }

    /**
     * One writer pair is shared by all callers to capture stack traces, so every use must hold the
     * lock on OUTS.
     */
    private final static StringWriter OUTS = new StringWriter();
    private final static PrintWriter OUTP = new PrintWriter(OUTS);
    /**
     * Returns the stack trace of t as a String.
     *
     * @param t for which the stack trace should be returned
     * @return t's stack trace as a String
     */
    private static String toString(Throwable t) {
        String ret;
        // Synchronizing keeps concurrent requests from mixing their traces in the shared buffer.
        synchronized(OUTS) {
            // Clearing the buffer first means the result holds only this throwable's trace, even
            // if the buffer was left non-empty.
            OUTS.getBuffer().setLength(0);
            t.printStackTrace(OUTP);
            // Flushing pushes everything the PrintWriter has written into OUTS before the text is
            // read.
            OUTP.flush();
            ret = OUTS.toString();
            // Clearing the buffer afterwards keeps the static buffer from holding the last trace
            // text between calls.
            OUTS.getBuffer().setLength(0);
        }
        return ret;
    }
}
