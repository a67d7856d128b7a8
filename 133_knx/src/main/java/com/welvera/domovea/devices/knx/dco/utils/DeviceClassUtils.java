package com.welvera.domovea.devices.knx.dco.utils;

import com.welvera.domovea.devices.knx.dco.annotations.KnxDatapoint;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reflection utilities for device classes.
 */
public class DeviceClassUtils {
    
    private DeviceClassUtils() {
      // nothing to do
    }

    private static Logger logger = LoggerFactory.getLogger(DeviceClassUtils.class);

    /**
     * Get the properties name.
     * @param clazz the device class type to parse
     * @return the properties names
     * @throws IllegalAccessException do to getting field value throwing
     */
    public static List<String> getPropertiesName(Class<?> clazz) throws IllegalAccessException {
      ArrayList<String> propertiesName = new ArrayList<>();

      Set<Class<?>> lClasses = getAllExtendedOrImplementedTypesRecursively(clazz);
      for (Class<?> lClass : lClasses) {
          // Reads static fields: get(clazz) ignores the instance argument for static fields, and
          // an instance field would throw IllegalArgumentException here. Duplicate names found in
          // several types are all kept.
          for (java.lang.reflect.Field field : lClass.getDeclaredFields()) {

              // if the field is a property annoted
              if (field.isAnnotationPresent(Property.class)) {

                  // add the property name
                  propertiesName.add((String) field.get(clazz));
              }
          }
      }
      return propertiesName;
    }

    /**
     * Get the datapoins name.
     * @param clazz the device class type to parse
     * @return the datapoints names
     * @throws IllegalAccessException do to getting field value throwing
     */
    public static List<String> getKnxDatapointsName(Class<?> clazz) throws IllegalAccessException {
      ArrayList<String> knxDatapointsName = new ArrayList<>();

      Map<String, KnxDatapoint> declaredKnxDatapoint = getAllKnxDatapoint(clazz);
      // The order follows HashMap iteration and is not stable; a name declared in several types
      // appears only once.
      for (String key : declaredKnxDatapoint.keySet()) {
          // add the datapoint name
          knxDatapointsName.add(key);
      }

      return knxDatapointsName;
    }

    /**
     * Get the operations name.
     * @param clazz the device class type to parse
     * @return the operation names
     * @throws IllegalAccessException do to getting field value throwing
     */
    public static List<String> getOperationsName(Class<?> clazz) throws IllegalAccessException {
      ArrayList<String> operationsName = new ArrayList<>();

      Set<Class<?>> lClasses = getAllExtendedOrImplementedTypesRecursively(clazz);
      for (Class<?> lClass : lClasses) {
          for (Method method : lClass.getDeclaredMethods()) {

              // if the method is a operation annoted
              if (method.isAnnotationPresent(Operation.class)) {

                  // add the name
                  operationsName.add(method.getName());
              }
          }
      }
      return operationsName;
    }


  /**
   * Get informations of the datapoint associate of the name
   * @param clazz      of DeviceClass
   * @param dptName Name of the datapoint
   * @return information of the dpt
   */
  public static KnxDatapoint getKnxDatapointInfo(Class<?> clazz, String dptName) {
      Map<String, KnxDatapoint> dpts = getAllKnxDatapoint(clazz);
      return dpts.get(dptName);
  }

  /**
   * Get all the DPT told accessible/Found from the Class.
   * @param deviceClass of DeviceClass
   * @return the map of the dpt name / dpt Info
   */
  public static Map<String, KnxDatapoint> getAllKnxDatapoint(Class<?> deviceClass) {

      Map<String, KnxDatapoint> dpts = new HashMap<>();

      Set<Class<?>> lClasses = getAllExtendedOrImplementedTypesRecursively(deviceClass);
      for (Class<?> lClass : lClasses) {
          for (Field field : lClass.getDeclaredFields()) {
              addFieldAnnoted(deviceClass, dpts, field);
          }
      }

      return dpts;
  }

  /**
   * Add the information of the field.
   * @param clazz      of DeviceClass
   * @param dpts  the map of dpt
   * @param field the field to parse
   */
  private static void addFieldAnnoted(Class<?> clazz, Map<String, KnxDatapoint> dpts, Field field) {
      if (field.isAnnotationPresent(KnxDatapoint.class)) {
          try {
              // The field's String value, not the field's name, is used as the map key; a field
              // that is not a String throws ClassCastException, which is not caught here.
              dpts.put((String) field.get(clazz), field.getAnnotation(KnxDatapoint.class));
          } catch (IllegalArgumentException | IllegalAccessException e) {
              logger.warn("Annotated field value {} of {} can not be get.",field.getName(), clazz.getName(), e);
          }
      } 
  }

  /**
   * Get Class and super class recursively.
   * @param clazz the class to parse
   * @return the set of the all classes extended or implemented
   */
  private static Set<Class<?>> getAllExtendedOrImplementedTypesRecursively(Class<?> clazz) {
      // Interfaces are added both directly and through the recursion, so there are duplicates; the
      // HashSet removes them but drops the order. Object itself is always left out.
      List<Class<?>> res = new ArrayList<>();

      do {
          res.add(clazz);
          Class<?>[] interfaces = clazz.getInterfaces();
          if (interfaces.length > 0) {
              res.addAll(Arrays.asList(interfaces));
              for (Class<?> interfaze :interfaces) {
                  res.addAll(getAllExtendedOrImplementedTypesRecursively(interfaze));
              }
          }

          clazz = clazz.getSuperclass();
      } while (clazz != null && !"java.lang.Object".equals(clazz.getCanonicalName()));

      return new HashSet<>(res);
  }

  /**
   * The class must implement exactly one interface directly. The asserts check this only when
   * assertions are enabled; otherwise, with no interfaces, indexing throws
   * ArrayIndexOutOfBoundsException.
   */
  public static <T> Class<T> getDeviceClassInterface(Class<? extends T> knxDeviceClass) {
      @SuppressWarnings("unchecked")
    Class<T>[] interfaces = (Class<T>[])knxDeviceClass.getInterfaces();
      assert interfaces != null;
      assert interfaces.length == 1;
      return interfaces[0];
  }
}
