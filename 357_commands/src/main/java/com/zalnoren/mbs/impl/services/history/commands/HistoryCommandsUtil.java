package com.zalnoren.mbs.impl.services.history.commands;

import com.zalnoren.mbs.services.fim.data.FunctionalItemObject;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata.Type;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.history.HistoryQuery;
import com.zalnoren.mbs.services.history.HistoryQuery.Order;
import com.zalnoren.util.json.MappingUtil;
import com.zalnoren.util.json.SerializationException;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Utility class for the commands.
 *
 */
final class HistoryCommandsUtil
{
  private HistoryCommandsUtil()
  {
    // prevent instantiation
  }

  /**
   * Splits the pattern string to its tokens.
   *
   * @param pattern the string to be splited
   * @return the result tokens
   */
  public static String[] split(String pattern)
  {
    // Splits on spaces only; runs of spaces yield no empty tokens, so "a  b" gives ["a", "b"] and
    // an empty or blank pattern gives an empty array.
    StringTokenizer tokenizer = new StringTokenizer(pattern, " ");
    List<String> tokens = new ArrayList<String>();
    while (tokenizer.hasMoreTokens())
    {
      tokens.add(tokenizer.nextToken().trim());
    }
    return tokens.toArray(new String[tokens.size()]);
  }

  /**
   * Checks if the specification of some namespace, tokens, etc. refers a NULL value.
   *
   * @param spec the specification array.
   * @return true if the spec represents NULL, false otherwise
   */
  public static boolean isNull(String[] spec)
  {
    // A spec is treated as NULL when it is missing or is the single token "<nil>"; "<nil>"
    // alongside other tokens is kept as a literal.
    return null == spec || 1 == spec.length && "<nil>".equals(spec[0]);
  }

  private static boolean isNull(Order[] orderBy) {
    // An order array holding a single null counts as no order, since a varargs call given one null
    // element produces exactly that array.
    return null == orderBy || 1 == orderBy.length && null == orderBy[0];
  }

  /**
   * Creates HistoryQuery object using the given values.
   *
   * @param startId the start id of the query range
   * @param endId the end id of the query range
   * @param namespaceFilter the namespace filter
   * @param tokensFilter the tokens filter
   * @return the HistoryQuery object if some parameters are specified, otherwise null
   */
  public static HistoryQuery createQuery(long startId, long endId, long startTime, long endTime,
      String namespaceFilter, String tokensFilter)
  {
    // Passes Integer.MAX_VALUE and no order, so only the id, time and filter arguments can make
    // the result non-null.
    return createQuery(startId, endId, startTime, endTime, Integer.MAX_VALUE, namespaceFilter, tokensFilter, (Order[])null);
  }

  /**
   * Creates HistoryQuery object using the given values.
   *
   * @param startId the start id of the query range.
   * @param endId the end id of the query range.
   * @param limit the limit of the query.
   * @param namespaceFilter the namespace filter.
   * @param tokensFilter the tokens filter.
   * @param orderBy the order to sort the history entries by.
   * @return the HistoryQuery object if some parameters are specified, otherwise null.
   */
  public static HistoryQuery createQuery(long startId, long endId, long startTime, long endTime,
      int limit, String namespaceFilter, String tokensFilter, Order... orderBy)
  {
    return createQuery(startId, endId, startTime, endTime, limit, namespaceFilter,
        tokensFilter, false, orderBy);
  }

  /**
   * Creates HistoryQuery object using the given values.
   *
   * @param startId the start id of the query range.
   * @param endId the end id of the query range.
   * @param limit the limit of the query.
   * @param namespaceFilter the namespace filter.
   * @param tokensFilter the tokens filter.
   * @param hideMetadata if true, the metadata (namespace and tokens) will be hidden from the iterated history entries.
   * @param orderBy the order to sort the history entries by.
   * @return the HistoryQuery object if some parameters are specified, otherwise null.
   */
  public static HistoryQuery createQuery(long startId, long endId, long startTime, long endTime,
      int limit, String namespaceFilter, String tokensFilter, boolean hideMetadata, Order... orderBy)
  {
    HistoryQuery result = null;
    // A query is built only when some value differs from its default; with every default (full id
    // and time range, limit Integer.MAX_VALUE, no filters, no order, metadata shown) null is
    // returned, meaning "all entries".
    if (Long.MIN_VALUE != startId
        || Long.MAX_VALUE != endId
        || Integer.MAX_VALUE != limit
        || null != namespaceFilter
        || null != tokensFilter
        || hideMetadata
        || !isNull(orderBy)
        || Long.MIN_VALUE != startTime
        || Long.MAX_VALUE != endTime)
    {
      result = new HistoryQuery()
          .startId(startId)
          .endId(endId)
          .startTime(startTime)
          .endTime(endTime)
          .limit(limit)
          .namespaceFilter(namespaceFilter)
          .tokensFilter(tokensFilter)
          .hideMetadata(hideMetadata)
          .orderBy(orderBy);
    }
    return result;
  }
  
  /**
   * Creates FunctionalItemObject. If the clazz parameter is null, an attempt
   * will be made to match the provided json string to a corresponding class.
   * Otherwise, if a list of comma separated class names is provided, the first class 
   * will be a return value, the rest will be actual parameter type classes, if any. 
   * Supported types are Array,List,Map.
   *
   * @param clazz the string representation of some class, list or map
   * @param json the json string representation of an object,
   * or a list or map with objects as values.
   * @param fiHelper the {@link FunctionalItemHelper} instance
   * @return the FunctionalItemObject
   * @throws SerializationException if the value can not be converted
   */
  public static FunctionalItemObject<?> createFunctionalItemObject(String json, String clazz, FunctionalItemHelper fiHelper) throws SerializationException
  {
    if(null == clazz) {
      Object deserialized = deserializeJson(json);
      return fiHelper.getConverter().toFunctionalItemObject(deserialized, true);
    }
    else {
      // A comma list such as "Map,List,float" is read outermost first; the last class decides
      // between NUMERIC and GENERIC, so this example is NUMERIC.
      Class<?>[] classes = allOutputTypes(clazz);
      int length = classes.length;
      Type type = MetadataUtil.isNumeric(classes[length-1]) ? Type.NUMERIC : Type.GENERIC;
      List<Class<?>> classesList = Arrays.asList(classes);
      // A JSON "null" literal becomes a real null unless the target is String, where it stays the
      // text "null"; the match ignores case.
      if ((JSONObject.NULL.toString()).equalsIgnoreCase(json) && 
          (!(clazz.equals(String.class.getName())) && !(clazz.equals(String.class.getSimpleName())))) {
        json = null;
      }
      // The "\null" marker always means null, whatever the class list.
      if(HistoryCommandsConstants.NULL_VALUE.equalsIgnoreCase(json)) {
        json = null;
      }
      List<String> classesString = new ArrayList<String>();
      for(Class<?> singleClass : classesList) {
        classesString.add(singleClass.getName());
      }
      Object value=null;
      try{
        value =  fiHelper.getConverter().fromJSONString(json, type, classesList);
      } catch(Exception ex) {
        // The cause's message is appended only when the caught exception has a cause.
        throw new SerializationException(null == ex.getCause() ? ex.getMessage() : ex.getMessage() + ". "+ ex.getCause().getMessage(), ex);
      }
      String jsonValue = null;
      // A null value gives a null JSON string, so the stored item keeps value and text both null.
      if (value != null) {
        Object jsonValueObject =  fiHelper.getConverter().toJSON(value, type, classesList); 
        jsonValue = jsonObjectToString(jsonValueObject);
      }
      return new FunctionalItemObject<Object>(value, jsonValue, type, classesString);
    }
  }
  
  private static String jsonObjectToString(Object jsonObject) {
    String result = null;
    // The JSON null sentinel is mapped to a Java null, not to the text "null".
    if(jsonObject != null && !JSONObject.NULL.equals(jsonObject)) {
      result = jsonObject.toString();
    }
    return result;
  }

  private static Class<?>[] allOutputTypes(final String clazz) {
    StringTokenizer st = new StringTokenizer(clazz, ",");
    List<String> classesList = new ArrayList<String>();
    while(st.hasMoreElements()) {
      String nextToken = (String)st.nextElement(); 
      classesList.add(nextToken.trim());
    }
    int size = classesList.size();
    Class<?>[] resultClasses = new Class<?>[size];
    for (int i = 0; i < size; i++) {
        resultClasses[i]=outputType(classesList.get(i));
    }
    return resultClasses;
  }
  
  private static Class<?> outputType(final String clazz) {
    Class<?> resultClass;
    // Everything from the first "[]" on is the array suffix: "int[][]" gives base "int" and two
    // "]" tokens, which builds a 2-dimensional int array class.
    int index = clazz.indexOf("[]");
    if (index == -1) {//non-array type
        resultClass=findClass(clazz);
    } else {
      String arraySuffix = clazz.substring(index);
      StringTokenizer st = new StringTokenizer(arraySuffix, "]");
      int size = st.countTokens();
      String onlyClassName = clazz.substring(0, index);
      final int[] dim = new int[size];
      for(int i = 0; i < dim.length; i++) {
        dim[i] = 0;
      }
      Class<?> findClass = findClass(onlyClassName);
      // Creates a zero-length array of each dimension just to get its Class; no elements are
      // allocated.
      resultClass=Array.newInstance(findClass, dim).getClass();
    }
    return resultClass;
  }
  
  private static Class<?> findClass(final String className)
  {
    Class<?> forname = null;
    // Matching is exact and case-sensitive; primitive names map to primitive classes, while
    // wrapper simple or qualified names such as "Integer" or "java.lang.Integer" map to wrapper
    // classes. Any other name, including "Array", throws IllegalArgumentException.
    if(!boolean.class.getName().equals(className) && !boolean.class.getSimpleName().equals(className)) {
      if(!boolean.class.getName().equals(className) && !Boolean.class.getSimpleName().equals(className)&& !Boolean.class.getCanonicalName().equals(className)) {
        if(!int.class.getName().equals(className) && !int.class.getSimpleName().equals(className)) {
          if(!int.class.getName().equals(className) && !Integer.class.getSimpleName().equals(className)&& !Integer.class.getCanonicalName().equals(className)) {
            if(!String.class.getName().equals(className) && !String.class.getSimpleName().equals(className)&& !String.class.getCanonicalName().equals(className)) {
              if(!double.class.getName().equals(className) && !double.class.getSimpleName().equals(className)) {
                if(!double.class.getName().equals(className) && !Double.class.getSimpleName().equals(className)&& !Double.class.getCanonicalName().equals(className)) {
                  if(!long.class.getName().equals(className) && !long.class.getSimpleName().equals(className)) {
                    if(!long.class.getName().equals(className) && !Long.class.getSimpleName().equals(className)&& !Long.class.getCanonicalName().equals(className)) {
                      if(!float.class.getName().equals(className) && !float.class.getSimpleName().equals(className)) {
                        if(!float.class.getName().equals(className) && !Float.class.getSimpleName().equals(className)&& !Float.class.getCanonicalName().equals(className)) {
                          if(!char.class.getName().equals(className) && !char.class.getSimpleName().equals(className)) {
                            if(!char.class.getName().equals(className) && !Character.class.getSimpleName().equals(className)&& !Character.class.getCanonicalName().equals(className)) {
                              if(!byte.class.getName().equals(className) && !byte.class.getSimpleName().equals(className)) {
                                if(!byte.class.getName().equals(className) && !Byte.class.getSimpleName().equals(className)&& !Byte.class.getCanonicalName().equals(className)) {
                                  if(!short.class.getName().equals(className) && !short.class.getSimpleName().equals(className)) {
                                    if(!short.class.getName().equals(className) && !Short.class.getSimpleName().equals(className)&& !Short.class.getCanonicalName().equals(className)) {
                                        // List, Collection, Set and Map are matched by simple or
                                        // qualified name and returned as raw interface types.
                                        if(!List.class.getName().equals(className) && !List.class.getSimpleName().equals(className)&& !List.class.getCanonicalName().equals(className)) {
                                            if(!Collection.class.getName().equals(className) && !Collection.class.getSimpleName().equals(className)&& !Collection.class.getCanonicalName().equals(className)) {
                                                if(!Set.class.getName().equals(className) && !Set.class.getSimpleName().equals(className)&& !Set.class.getCanonicalName().equals(className)) {
                                                    if(!Map.class.getName().equals(className) && !Map.class.getSimpleName().equals(className)&& !Map.class.getCanonicalName().equals(className)) {
                                                        throw new IllegalArgumentException("The class is not supported: " + className);
                                                    }
                                                        forname = Map.class;
                                                } else {
                                                    forname = Set.class;
                                                }
                                            } else {
                                              forname = Collection.class;
                                            }
                                        } else {
                                          forname = List.class;
                                        }
                                    } else {
                                      forname = Short.class;
                                    }
                                  } else {
                                    forname = short.class;
                                  }
                                } else {
                                  forname = Byte.class;
                                }
                              } else {
                                forname = byte.class;
                              }
                            } else {
                              forname = Character.class;
                            }
                          } else {
                            forname = char.class;
                          }
                        } else {
                          forname = Float.class;
                        }
                      } else {
                        forname = float.class;
                      }
                    } else {
                      forname = Long.class;
                    }
                  } else {
                    forname = long.class;
                  }
                } else {
                  forname = Double.class;
                }
              } else {
                forname = double.class;
              }
            } else {
              forname = String.class;
            }
          } else {
            forname = Integer.class;
          }
        } else {
          forname = int.class;
        }
      } else {
        forname = Boolean.class;
      }
    } else {
      forname = boolean.class;
    }
    return forname;
  }
  
  private static Object deserializeJson(final String json) throws SerializationException
  {
    if (null == json)
    {
      return null;
    }

    // With no class list the JSON syntax alone picks the type: object, array, string, number or
    // boolean.
    MappingUtil util = MappingUtil.getInstance();

    JSONTokener tokener = new JSONTokener(json);
    // Only the first JSON value is read; text after it is ignored. A bare JSON null, or any other
    // token type, falls through and yields null.
    Object value = tokener.nextValue();
    Object result = null;

    if (value instanceof JSONObject)
    {
      result = util.deserialize((JSONObject)value, (Class<?>)null);
    }
    else if (value instanceof JSONArray)
    {
      result = util.deserialize((JSONArray)value, (Class<?>)null);
    }
    else if (value instanceof String)
    {
      result = util.deserialize((String)value);
    }
    else if (value instanceof Number)
    {
      // Numbers keep the class the tokener picked, so "5" and "5.0" can turn into different number
      // types.
      result = util.deserialize((Number)value, value.getClass());
    }
    else if (value instanceof Boolean)
    {
      result = util.deserialize((Boolean)value, Boolean.class);
    }

    return result;
  }
}
