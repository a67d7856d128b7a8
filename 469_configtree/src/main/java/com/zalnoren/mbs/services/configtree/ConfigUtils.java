package com.zalnoren.mbs.services.configtree;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
/**
  * The class <code>ConfigUtils</code> is just a collection of static util methods for import/export purposes.
  * 
  */

public final class ConfigUtils {

    private static Logger logger = LoggerFactory.getLogger(ConfigUtils.class);

    private final static byte 	 	STRING_PROPERTY_TYPE = 1,
    							INT_PROPERTY_TYPE = 2,
    							BYTE_PROPERTY_TYPE = 3,
    							BOOLEAN_PROPERTY_TYPE = 4,
    							LONG_PROPERTY_TYPE = 5,
    							DOUBLE_PROPERTY_TYPE = 6,
    							FLOAT_PROPERTY_TYPE = 7,
    							BYTE_ARRAY_PROPERTY_TYPE = 8,
    							STRING_ARRAY_PROPERTY_TYPE = 9,
    							SHORT_PROPERTY_TYPE = 10,
    							CHAR_PROPERTY_TYPE = 11,
    							INT_ARRAY_PROPERTY_TYPE = 12,
    							CHAR_ARRAY_PROPERTY_TYPE = 13,
    							BOOLEAN_ARRAY_PROPERTY_TYPE = 14,
    							LONG_ARRAY_PROPERTY_TYPE = 15,
    							SHORT_ARRAY_PROPERTY_TYPE = 16,
    							FLOAT_ARRAY_PROPERTY_TYPE = 17,
    							DOUBLE_ARRAY_PROPERTY_TYPE = 18,
    							MAP_PROPERTY_TYPE = 19;
    
    private static final String CHARS[] = new String[0x80];
    static {     
        CHARS['&'] = "&amp;";     
        CHARS['<'] = "&lt;";     
        CHARS['>'] = "&gt;";     
        CHARS['"'] = "&quot;";     
        CHARS['\''] = "&apos;";  
    }

	private static final CfgNodesComparator CFG_NODES_COMPARATOR = new CfgNodesComparator();

    private static BundleContext context;
    
    private ConfigUtils(){
    	
                                                                                        }

    /**
     * A null argument is rejected here because the factory lookup works from the object's runtime
     * class.
     */
    private static ObjectFactory getFactory(Object obj){
        if(obj == null){
            throw new IllegalArgumentException("Null parameter is not allowed. "
                                                + "The Factory can't be determined.");
                                                                                                                        }
        return getFactory(obj.getClass(), null);
    }

    /**
     * Resolution order: the factory of the installed ImportExportUtil wins whenever it exists.
     * Only otherwise are the OSGi services searched, and the first one that knows the class or the
     * type name is returned. Returns null when running outside a framework, on a filter error, or
     * when no service matches.
     */
    private static ObjectFactory getFactory(Class clazz, String objectType){
        ObjectFactory objF = ImportExportUtil.getObjectFactory();
        if(objF != null) {
            return objF; 
        }

        // The bundle context is fetched once and cached in a static field. Holding the class lock
        // keeps concurrent first calls from racing on that field.
        synchronized (ConfigUtils.class){
            if(context == null){
                Bundle b =FrameworkUtil.getBundle(ConfigUtils.class);
                // Outside an OSGi framework no bundle owns this class, so there is nothing to
                // search.
                if(b == null){
                    return null;
                }
                context = b.getBundleContext();
            }
        }
        ObjectFactory factory = null;
        boolean found = false;
        ServiceReference [] refs = null;

        try{
            // A null filter cannot be malformed, so the InvalidSyntaxException branch exists only
            // to satisfy the checked signature.
            refs = context.getServiceReferences(ObjectFactory.class.getName(), null);
        } catch (InvalidSyntaxException ise){
            return null;
        }
        // no ObjectFactory services are registered
        if(refs == null){
            return null;
        }

        for (int j = 0; j < refs.length; j++){
            if (refs[j] != null) {
                try{
                    factory = (ObjectFactory)context.getService(refs[j]);
                    // Matching by class is tried before matching by type name. A service that
                    // fails both checks is skipped.
                    if(clazz != null && factory.getConfigTypeName(clazz) != null){
                        found = true;
                        return factory;
                    }
                    if(objectType != null && factory.isSupported(objectType)){
                        found = true;
                        return factory;
                    }
                } finally {
                    // factory keeps its value from earlier iterations. If getService returns null,
                    // a service that was never obtained would still be ungot here.
                    if(factory != null && !found){
                        context.ungetService(refs[j]);
                    }
                }
            }
        }
        return null;
    }

    /**
      * Prints the configuration tree, using the <code>PrintStream</code>
      * specified. The node name will be printed and the full configuration
      * tree below it.
      * 
     * 
      * @param dumpProps
      *            specifies whether the properties will be printed.
      * @param node
      *            the node to print the configuration for.
      * @param out
      *            printStream used for printing
      * 
      */
    public static void printConfigNodeTree(boolean dumpProps, ConfigNode node, PrintStream out){
        if (node == null){
            out.println("NULL");
            return;
        }

        out.println(node.getName());
        if (dumpProps){
            // currentDepth 0 and totalDepth childrenCount+1 never match at the root. The root's
            // properties are therefore always drawn with the "|" connector.
            printProps(" ", node, out, 0, node.getChildrenCount() + 1);
        }
        printNodeTree(" ", dumpProps, node, out);
    }

    /* recursively prints the children of the node, sorted by name */
    private static void printNodeTree(String inset, boolean dumpProps, ConfigNode node, PrintStream out){
        if (node == null){
            out.println(inset + "+--NULL");
            return;
        }
        int c = node.getChildrenCount();
        if (c > 0){
            int i = 0;
            // Children are sorted by name through a TreeSet. Because the comparator compares only
            // names, two children with the same name collapse into one. When that happens, i never
            // reaches c-1, so the last printed child still gets the "|" connector.
            SortedSet sortedKeys = new TreeSet(CFG_NODES_COMPARATOR);
            sortedKeys.addAll(node.children());
            for (Iterator e = sortedKeys.iterator(); e.hasNext();){
                ConfigNode temp = (ConfigNode)e.next();
                out.println(inset + "+--" + temp.getName());

                if (dumpProps){
                    printProps(inset, temp, out, i, c);
                }
                if (i == c - 1){
                    printNodeTree(inset + "   ", dumpProps, temp, out);
                } else{
                    printNodeTree(inset + "|  ", dumpProps, temp, out);
                }
                i++;
            }
        }
    }

    private static void printProps(String inset, ConfigNode node, PrintStream out, int currentDepth, int totalDepth){
        // Property keys are sorted in natural String order, which requires every key to be a
        // String.
        SortedSet sortedKeys = new TreeSet(node.keys());
        Iterator sortedKeysIterator = sortedKeys.iterator();

        String key;
        Object value;
        while (sortedKeysIterator.hasNext()){
            key = (String)sortedKeysIterator.next();
            value = node.getProperty(key);
            // The property connector mirrors the subtree connector. The "|" guide is drawn unless
            // this node is the last child.
            if (currentDepth != totalDepth - 1){
                printProperty(inset + "|  +--", key, value, out);

            } else{
                printProperty(inset + "   +--", key, value, out);
            }
        }
    }

    /**
     * Properties whose type the installed factory does not recognise are printed raw and tagged
     * NOT_SUPPORTED instead of failing.
     */
    private static void printProperty(String inset, String key, Object value, PrintStream out){
        ObjectFactory factory = ImportExportUtil.getObjectFactory();
        if(factory.getConfigTypeName(value) != null){
            String type = factory.getConfigTypeName(value);
            String val = factory.toString(value, type);
            out.println(inset + "(" + key + " = " + val + ") {" + type + "}");
        } else{
            out.println(inset + " (" + key + " = " + value + ") {NOT_SUPPORTED}");
        }
    }

    public static void printKeyValue(String key, Object value, boolean isProperty, PrintStream out){
        ObjectFactory factory = ImportExportUtil.getObjectFactory();
        if(factory.getConfigTypeName(value) != null){
            // When isProperty is false only the key is printed, so the type name is not looked up
            // and null is passed as the type.
            String type = isProperty ? factory.getConfigTypeName(value) : null;
            String val = factory.toString(value, type);
            out.println(key + (isProperty? (" = " + val + " {" + type + "}") : ""));
        } else{
            out.println(key + (isProperty ? (" = " + value + " {NOT_SUPPORTED}") : ""));
        }
    }

    /**
     * Fails with IOException for any type name the installed factory does not support, before
     * parsing is attempted.
     */
    public static Object createObject(String type, String valueStr) throws IOException{
        ObjectFactory factory = ImportExportUtil.getObjectFactory();
        if(!factory.isSupported(type)){
            throw new IOException("Unsupported type: " + type);
        }
        return factory.parse(valueStr, type);
    }

    public static ObjectFactory getObjectFactory(Object obj){
        return getFactory(obj);
    }

    /**
     * objectTypes keys are already unique, so the HashSet step only changes the order. The order
     * of the result is unspecified.
     */
    public static String[] getSupportedTypes(){
        Set set = new HashSet();
        String[] types = new String[objectTypes.size()];
        int ind = 0;

        for(String s : objectTypes.keySet()){
            types[ind] = s;
            ind++;
        }
        set.addAll(Arrays.asList(types));
        String[] result = new String[set.size()];
        result = (String[])set.toArray(result);
        return result;
    }
    
    /**
     * Maps each type name to its binary type code. This map is public and mutable, so changes are
     * visible to every caller, including through getSupportedTypes and getCommonTypes.
     */
    public static Map<String, Byte> objectTypes = new HashMap<String, Byte>();
    static {
    									objectTypes.put("string", new Byte ( STRING_PROPERTY_TYPE));
    									objectTypes.put("int", new Byte ( INT_PROPERTY_TYPE));
    									objectTypes.put("char", new Byte ( CHAR_PROPERTY_TYPE));
    									objectTypes.put("byte", new Byte ( BYTE_PROPERTY_TYPE));
    									objectTypes.put("boolean", new Byte ( BOOLEAN_PROPERTY_TYPE));
    									objectTypes.put("long", new Byte ( LONG_PROPERTY_TYPE));
    									objectTypes.put("short", new Byte ( SHORT_PROPERTY_TYPE));
    									objectTypes.put("double", new Byte ( DOUBLE_PROPERTY_TYPE));
    									objectTypes.put("float", new Byte ( FLOAT_PROPERTY_TYPE));
    									objectTypes.put("byte[]", new Byte ( BYTE_ARRAY_PROPERTY_TYPE));
    									objectTypes.put("string[]", new Byte ( STRING_ARRAY_PROPERTY_TYPE));
    									objectTypes.put("int[]", new Byte ( INT_ARRAY_PROPERTY_TYPE));
    									objectTypes.put("char[]", new Byte ( CHAR_ARRAY_PROPERTY_TYPE));
    									objectTypes.put("boolean[]", new Byte ( BOOLEAN_ARRAY_PROPERTY_TYPE));
    									objectTypes.put("long[]", new Byte ( LONG_ARRAY_PROPERTY_TYPE));
    									objectTypes.put("short[]", new Byte ( SHORT_ARRAY_PROPERTY_TYPE));
    									objectTypes.put("float[]", new Byte ( FLOAT_ARRAY_PROPERTY_TYPE));
    									objectTypes.put("double[]", new Byte ( DOUBLE_ARRAY_PROPERTY_TYPE));
    								  objectTypes.put("map", new Byte ( MAP_PROPERTY_TYPE));
                                }

    /**
      * Returns a hashtable of the predefined common types. The keys
      * of the map are the type names and the values are the type codes.
      * 
      * @return <code>Hashtable<String, Byte></code>
      */
    @Deprecated
    public static Hashtable<String, Byte> getCommonTypes(){

        // Returns a copy, so changes to the returned table do not reach objectTypes.
        return new Hashtable<String, Byte>(objectTypes);

                                                                         }

    /**
     * Orders nodes by name only. Nodes with equal names compare as equal, and getName must not be
     * null.
     */
    private static class CfgNodesComparator implements Comparator{
        public int compare(Object o1, Object o2){
            ConfigNode cfgNode1 = (ConfigNode)o1;
            ConfigNode cfgNode2 = (ConfigNode)o2;
            return cfgNode1.getName().compareTo(cfgNode2.getName());

                                                    }
                                                                    }

    @Deprecated
	/**
	  * Exports the whole configuration tree of the specified
	  * <code>configurable</code> to the given <code>ZipOutputStream</code>
	  * in the requested format. The configurables configurations are
	 * stored in directory <i>configuration</i> and file <i>ConfigurableType.extension</i>,
	 * where the extension depends on specified <code>format</code>
	  * parameter.
	  * 
	 * 
	  * @param zos
	  *            the <code>ZipOutputStream</code> to be used for export
	  * @param configurableRoot
	  *            the root node of the configurable's configuration.
	  * @param format
	  *            the required export format. It can be
	 * <code>"bin"</code> for binary or <code>"xml"</code>
	  *            for XML.
	  * @return Status the operation status.
	  * @throws CftException
	  *             if the format is not supported.
	  */
    public static Status exportZipConfig(ZipOutputStream zos, ConfigNode configurableRoot, String format) throws CftException{
        Status status = null;
        String configType = configurableRoot.getName();
        // The entry name is "configuration/<root name>.bin" for "bin" in any letter case, and
        // ".xml" otherwise. An unsupported format is rejected only after this name is built.
        String exportFile = "configuration" + '/' + configType;
        if("bin".equalsIgnoreCase(format)){
            exportFile += '.' + "bin";
        } else{
            exportFile += '.' + "xml";
                                   }

        try{
            if("bin".equalsIgnoreCase(format)){
                zos.putNextEntry(new ZipEntry(exportFile));
                // The DataOutputStream wraps zos directly, so closing it would close the whole
                // zip. Only the entry is closed, in the finally block.
                ImportExportUtil.exportBinary(configType, configurableRoot, new DataOutputStream(zos));
                zos.flush();
            } else if("xml".equalsIgnoreCase(format)){
                zos.putNextEntry(new ZipEntry(exportFile));
                ImportExportUtil.exportXML(configType, configurableRoot, zos);
                zos.flush();
            } else{
                // This CftException escapes the IOException handler. The finally block still runs
                // closeEntry before it propagates.
                throw new CftException(configType, null, "Unsupported format data: " + format + ". It can be: "
                                        + "bin" + " or " + "xml", null, null);
                                                                                                                     }
        } catch(java.io.IOException e){
            String msg = "Failed to export configurable [" + configType + "]. Reason: " + e.getMessage();
            logger.error(msg, e);
            // Both I/O failures report code 109. A failed closeEntry replaces any status built by
            // the export handler.
            CftError err = new CftError(msg, 109);
            status = Status.createStatus(0, configType);
            status.addError(err);
        } finally{
            try{
                zos.closeEntry();
            } catch(java.io.IOException e){
                String msg = "The zip entry can not be closed";
                logger.error(msg, e);
                CftError err = new CftError(msg, 109);
                status = Status.createStatus(0, configType);
                status.addError(err);
            }
        }
        // Status 1 means success and 0 means failure.
        if(status == null){
            status = Status.createStatus(1, configType);
        }
        return status;
    }

    /**
      * Imports configurations from given
      * <code>ZipInputStream</code> in the requested format. The zip has
      * specific structure: The configurables configurations are stored in
      * directory <b>configuration</b> and file
      * <b>ConfigurableType.format</b>, where <b>format</b> is specified
      * format parameter.
      * 
     * 
      * @param zin
      *            the <code>ZipInputStream</code> used for import
      * @param configurableType
      *            the type of the imported configurable.
      * @param format
      *            the format of the required import. It can be
     * <code>"bin"</code> for binary or <code>"xml"</code>
      *            for xml.
      * @return ConfigNode representing the root node of the configurable.
      * @throws CftException
      *             if errors occur.
      * @throws IOException
      */
    public static ConfigNode importZipConfig(ZipInputStream zin, String configurableType, String format) throws CftException, IOException{
        ConfigNode configNode = null;
        //get the format
        if("bin".equalsIgnoreCase(format)){
            //import binary
            InputStream in = new BufferedInputStream(zin);
            configNode = ImportExportUtil.importBinary(new DataInputStream(new BufferedInputStream(in)));
        } else{
            InputStream in = new BufferedInputStream(zin);
            configNode = ImportExportUtil.importXML(new BufferedInputStream(in), configurableType);
        }

        return configNode;

                       }

    /**
      * Assumes path is to a configuration file in zip, where configuration is
      * the root directory, and the next level hierarchy represents the
      * con-figurable ID. For example, a path like /temp/configuration/mbs_log
      * will return an array of {"mbs_log", "mbs_log"}, where the first element
      * represents the configuration ID, and the second - the file name. The
      * parsing will be OK also for a path like /temp/configuration/mbs_log,
      * where the next level is a directory. The method returns null if there
      * is no configuration directory in the path.
      * 
     * 
      * @param path
      *            a <code>String</code> to be parsed.
      * @return String[] or null if the path doesn't correspond to a
      *         configuration file.
      */
    public static String[] parseConfigPath(String path){
        int i;
        StringTokenizer st = new StringTokenizer(path, "/");
        while (st.hasMoreTokens()){
            String token = st.nextToken().trim();
            if(token.equals("configuration")){
                String filename = st.hasMoreTokens() ? st.nextToken() : null;
                if(filename != null){
                    i = filename.lastIndexOf('.');
                    String type = i != -1 ? filename.substring(0, i) : filename;
                    return new String[]{type, filename};
                }
                return null;
            }
        }
        return null;
    }

    /**
      * Parses the path to configurable. The configurableID equals to the first
      * element in path. For example, a path like /mbs_log/temp will return an
      * array of {"mbs_log", "temp"}, where the first element represents the
      * configuration ID. It is
      * assumed that there is no case when two or more configurables of the
      * same type may be imported. Root path parsing is not supported. For the
      * root key / empty array "{}" will be returned.
      * 
     * 
      * @param path
      *            The <code>String</code> to be parsed.
      * @return String[] or null if the path isn't properly formatted.
      */
    public static String[] parsePath(String path){
        if(path == null){
            return null;
        }
        // "" and "/" give an empty array. Other paths made only of slashes, such as "//", give
        // null.
        if("".equals(path) || "/".equals(path)){
            return new String[0];
        }
        StringTokenizer st = new StringTokenizer(path, "/");
        if(!st.hasMoreTokens()){
            return null;
        }
        String nextToken;
        // Empty segments are skipped by the tokenizer, so "/a//b" gives {"a","b"}. Segments are
        // trimmed, so " a " becomes "a".
        String[] result = new String[st.countTokens()];
        for (int i = 0; st.hasMoreTokens();i++){
            nextToken = st.nextToken().trim();
            result[i] = nextToken;
        }
        return result;

                      }

    /**
      * Parses the path to a List. The configurableID equals to the first
      * element in path. For example, a path like /mbs_log/temp will return a
      * List of String objects {"mbs_log", "temp"}, where the first
      * element represents the configuration ID. It is assumed that there is no
      * case when two or more configurables of the same type may be imported.
      * Root path parsing is not supported. For the root key / <code>null</code>
      * will be returned.
      * 
     * 
      * @param path
      *            The <code>String</code> to be parsed.
      * @return <code>List</code> or null
      */
    public static List parseToList(String path){
        if(path == null){
            return null;
        }
        String nextToken;
        StringTokenizer st = new StringTokenizer(path, "/");
        if(!st.hasMoreTokens()){
            return null;
        }
        List result = new ArrayList();
        for (; st.hasMoreTokens();){
            nextToken = st.nextToken().trim();
            result.add(nextToken);

                                   }
        return result;

                      }

    /**
      * Builds <code>String</code> path from <code>String[]</code>.
      * 
     * 
      * @param path
      *            <code>String[]</code> representing a path in the tree.
      * @return String representing the path.
      */
    public static String pathToString(String[] path){
        if(path == null){
            return "";
        }
        StringBuffer sb = new StringBuffer();
        sb.append('/');
        for (int i = 0;i < path.length;i++){
            if(i > 0){
                sb.append('/');
            }
            sb.append(path[i]);

                                           }
        return sb.toString();

                       }

    /**
      * Extracts <code>Status[]</code> from <code>List</code>.
      * 
     * 
      * @param list
      * @return Status[] or null.
      */
    public static Status[] convertToStatusArray(List list){
        Status[] arr = null;
        if(list != null){
            arr = new Status[list.size()];
            // The list must hold only Status objects, otherwise toArray throws
            // ArrayStoreException.
            list.toArray(arr);
                         }
        return arr;
                                                            }

    /**
      * 
      * Retrieves the index of the object in the array
      */
    public static int getIndex(Object o, Object[] arr){
        if(o == null || arr == null){
            return -1;
                                    }
        for (int i = 0;i < arr.length;i++){
            if(o.equals(arr[i])){
                return i;
                                }
                                           }
        return -1;

    }

    /**
      * Returns <code>true</code> if the two specified String arrays are equal,
      * and <code>false</code> otherwise. The two arrays are considered equal if
      * both arrays contain the same number of elements, and all corresponding
      * pairs of elements in the two arrays are equal. In other words, two
      * arrays are equal if they contain the same elements in the same order.
      * Note that two <code>null</code> references are considered <i>equal</i>.
      * 
     * 
      * @param val
      *            one of the <code>String</code> arrays to be compared.
      * @param val2
     *            the second <code>String</code> array to be compared.
      * @return <code>true</code> if the arrays are equal.
      */

    public static boolean equalArr(String[] val, String[] val2){

        return equalValues(val, val2);

                                                               }

    /**
      * Returns <code>true</code> if the two specified byte arrays are equal,
      * and <code>false</code> otherwise. The two arrays are considered equal if
      * both arrays contain the same number of elements, and all corresponding
      * pairs of elements in the two arrays are equal. In other words, two
      * arrays are equal if they contain the same elements in the same order.
      * Note that two <code>null</code> references are considered <i>equal</i>.
      * 
     * 
      * @param val
      *            one of the <code>byte</code> arrays to be compared.
      * @param val2
     *            the second <code>byte</code> array to be compared.
      * @return <code>true</code> if the arrays are equal.
      */
    public static boolean equalArr(byte[] val, byte[] val2){

        return equalValues(val, val2);

                                                           }

    /**
      * Returns <code>true</code> if the two specified int arrays are equal,
      * and <code>false</code> otherwise. The two arrays are considered equal if
      * both arrays contain the same number of elements, and all corresponding
      * pairs of elements in the two arrays are equal. In other words, two
      * arrays are equal if they contain the same elements in the same order.
      * Note that two <code>null</code> references are considered <i>equal</i>.
      * 
     * 
      * @param val
      *            one of the <code>int</code> arrays to be compared.
      * @param val2
      *            the second <code>int</code> array to be compared.
      * @return <code>true</code> if the arrays are equal.
      */
    public static boolean equalArr(int[] val, int[] val2){

        return equalValues(val, val2);

                                                          }

    /**
      * Returns <code>true</code> if the two specified char arrays are equal,
      * and <code>false</code> otherwise. The two arrays are considered equal if
      * both arrays contain the same number of elements, and all corresponding
      * pairs of elements in the two arrays are equal. In other words, two
      * arrays are equal if they contain the same elements in the same order.
      * Note that two <code>null</code> references are considered <i>equal</i>.
      * 
     * 
      * @param val
      *            one of the <code>char</code> arrays to be compared.
      * @param val2
      *            the second <code>char</code> array to be compared.
      * @return <code>true</code> if the arrays are equal.
      */
    public static boolean equalArr(char[] val, char[] val2){

        return equalValues(val, val2);

                                                           }

    /**
      * Returns <code>true</code> if the two specified long arrays are equal,
      * and <code>false</code> otherwise. The two arrays are considered equal if
      * both arrays contain the same number of elements, and all corresponding
      * pairs of elements in the two arrays are equal. In other words, two
      * arrays are equal if they contain the same elements in the same order.
      * Note that two <code>null</code> references are considered <i>equal</i>.
      * 
     * 
      * @param val
      *            one of the <code>long</code> arrays to be compared.
      * @param val2
      *            the second <code>long</code> array to be compared.
      * @return <code>true</code> if the arrays are equal.
      */
    public static boolean equalArr(long[] val, long[] val2){

        return equalValues(val, val2);

                                                           }

    /**
      * Returns <code>true</code> if the two specified boolean arrays are equal,
      * and <code>false</code> otherwise. The two arrays are considered equal if
      * both arrays contain the same number of elements, and all corresponding
      * pairs of elements in the two arrays are equal. In other words, two
      * arrays are equal if they contain the same elements in the same order.
      * Note that two <code>null</code> references are considered <i>equal</i>.
      * 
     * 
      * @param val
      *            one of the <code>boolean</code> arrays to be compared.
      * @param val2
      *            the second <code>boolean</code> array to be compared.
      * @return <code>true</code> if the arrays are equal.
      */

    public static boolean equalArr(boolean[] val, boolean[] val2){

        return equalValues(val, val2);

                                                                  }

    /**
      * Returns <code>true</code> if the two specified short arrays are equal,
      * and <code>false</code> otherwise. The two arrays are considered equal if
      * both arrays contain the same number of elements, and all corresponding
      * pairs of elements in the two arrays are equal. In other words, two
      * arrays are equal if they contain the same elements in the same order.
      * Note that two <code>null</code> references are considered <i>equal</i>.
      * 
     * 
      * @param val
      *            one of the <code>short</code> arrays to be compared.
      * @param val2
     *            the second <code>short</code> array to be compared.
      * @return <code>true</code> if the arrays are equal.
      */

    public static boolean equalArr(short[] val, short[] val2){

        return equalValues(val, val2);

                                                            }

    /**
      * Returns <code>true</code> if the two specified float arrays are equal,
      * and <code>false</code> otherwise. The two arrays are considered equal if
      * both arrays contain the same number of elements, and all corresponding
      * pairs of elements in the two arrays are equal. In other words, two
      * arrays are equal if they contain the same elements in the same order.
      * Note that two <code>null</code> references are considered <i>equal</i>.
      * 
     * 
      * @param val
      *            one of the <code>float</code> arrays to be compared.
      * @param val2
      *            the second <code>float</code> array to be compared.
      * @return <code>true</code> if the arrays are equal.
      */

    public static boolean equalArr(float[] val, float[] val2){

        return equalValues(val, val2);

                                                             }

    /**
      * Returns <code>true</code> if the two specified double arrays are equal,
      * and <code>false</code> otherwise. The two arrays are considered equal if
      * both arrays contain the same number of elements, and all corresponding
      * pairs of elements in the two arrays are equal. In other words, two
      * arrays are equal if they contain the same elements in the same order.
      * Note that two <code>null</code> references are considered <i>equal</i>.
      * 
     * 
      * @param val
      *            one of the <code>double</code> arrays to be compared.
      * @param val2
      *            the second <code>double</code> array to be compared.
      * @return <code>true</code> if the arrays are equal.
      */

    public static boolean equalArr(double[] val, double[] val2){

        return equalValues(val, val2);

                                                               }

    // ********************* Auxiliary methods ******************* */

    /**
      * compares to object values are equal, or not
      * 
     * 
      * @param val
      *            a first value
      * @param val2
      *            a second value
      * @return true -if values are equaled.
      */
    public static boolean equalValues(Object val, Object val2){
        if(val == null){
            return val2 == null;

                       }
        boolean result;

        if(val instanceof Object[] && val2 instanceof Object[]){
            result = Arrays.equals((Object[])val, (Object[])val2);
        } else if(val instanceof byte[] && val2 instanceof byte[]){
            result = Arrays.equals((byte[])val, (byte[])val2);
        } else if(val instanceof int[] && val2 instanceof int[]){
            result = Arrays.equals((int[])val, (int[])val2);
        } else if(val instanceof char[] && val2 instanceof char[]){
            result = Arrays.equals((char[])val, (char[])val2);
        } else if(val instanceof long[] && val2 instanceof long[]){
            result = Arrays.equals((long[])val, (long[])val2);
        } else if(val instanceof boolean[] && val2 instanceof boolean[]){
            result = Arrays.equals((boolean[])val, (boolean[])val2);
        } else if(val instanceof short[] && val2 instanceof short[]){
            result = Arrays.equals((short[])val, (short[])val2);
        } else if(val instanceof float[] && val2 instanceof float[]){
            result = Arrays.equals((float[])val, (float[])val2);
        } else if(val instanceof double[] && val2 instanceof double[]){
            result = Arrays.equals((double[])val, (double[])val2);
        } else{
            result = val.equals(val2);

                                                        }
        return result;
    }

    /**
     * Joins segments without a leading '/'. Example: {"a","b"} gives "a/b", while pathToString
     * gives "/a/b".
     */
    public static String treeToPath(String tree[]){
        // There may be Strings containing '/'. So this method doesn't work!
        if(tree == null){
            return "";
        }

        StringBuffer sb = new StringBuffer();

        for (int i = 0;i < tree.length;i++){
            sb.append(tree[i]);
            if(i < tree.length - 1){
                sb.append('/');

            }
        }
        return sb.toString();
    }

    /**
     * A null path throws NullPointerException, and empty segments are dropped. Unlike parsePath,
     * tokens are not trimmed.
     */
    public static String[] pathToTree(String path){
        StringTokenizer st = new StringTokenizer(path, "/");
        String[] tree = new String[st.countTokens()];
        int i = 0;

        while (st.hasMoreTokens()){

            tree[i] = st.nextToken();

            i++;
        }
        return tree;
    }

    /**
     * The result shares no array with its inputs when both are non-null. When one is null, the
     * other array itself is returned.
     */
    public static String[] combineTree(String[] tree, String[] subTree){
        if(tree == null){
            return subTree;
        }
        if(subTree == null){
            return tree;
        }
        String[] newarray = new String[tree.length + subTree.length];
        System.arraycopy(tree, 0, newarray, 0, tree.length);
        System.arraycopy(subTree, 0, newarray, tree.length, subTree.length);
        return newarray;
    }

    /**
     * Only the five XML-special ASCII characters are replaced, and all other characters pass
     * through unchanged. A null argument throws NullPointerException.
     */
    public static String escapeText(String s){
        StringBuffer sb = new StringBuffer();
        for (int i = 0;i < s.length();i++){
            char c = s.charAt(i);
            if(c < 0x80 && CHARS[c] != null){
                sb.append(CHARS[c]);    
            } else{
                sb.append(c);

            }
        }
        return sb.toString();
    }

}
