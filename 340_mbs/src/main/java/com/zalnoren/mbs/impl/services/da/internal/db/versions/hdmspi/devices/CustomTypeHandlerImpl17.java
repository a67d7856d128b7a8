/*
 * Serializes JavaBean-style objects, and arrays of them, as a class name plus a map of property
 * values, and rebuilds them on read. write_Value tags the value with 1001 or 1002. write_Bean
 * collects each public no-argument getter, or boolean is-getter, into a map and passes it with
 * this handler to StorageUtility17.write_Map, so nested custom values come back here. read_Value
 * dispatches on the tag, loads the class through the device class loader, creates an instance and
 * applies each stored entry through a one-argument setter with the matching name.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassLoader;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.CustomTypeHandler17;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.HDMConvert14;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.StorageUtility17;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CustomTypeHandlerImpl17 implements CustomTypeHandler17 {
    /* Custom type identifiers. */
    private static final int TYPE_BEAN = 1001;
    private static final int TYPE_BEAN_ARRAY = 1002;

    /**
     * Written in place of a property whose getter returns an object equal to the bean. On read it
     * is replaced by the bean being built when the setter's parameter type is the bean's own
     * class.
     */
    private static final Byte THIS_OBJECT = new Byte((byte) -101);

    public Object read_Value(int type, InputStream is, DeviceClassLoader deviceClassLoader) throws Exception {
        switch (type) {
            case TYPE_BEAN:
                return read_Bean(is, deviceClassLoader);
            case TYPE_BEAN_ARRAY:
                return read_BeanArray(is, deviceClassLoader);
            default:
                throw new IOException("Unsupported value type: " + type);
        }
    }

    /**
     * Any array is written with tag 1002 and cast to Object[]. Every other value is written as a
     * single bean with tag 1001. read_Value switches on this tag.
     */
    public void write_Value(Object value, OutputStream os) throws Exception {
        if (value.getClass().isArray()) {
            PDataStream.writeInt(TYPE_BEAN_ARRAY, os);
            write_BeanArray((Object[]) value, os);
        } else {
            PDataStream.writeInt(TYPE_BEAN, os);
            write_Bean(value, os);
        }
    }

    private Object read_BeanArray(InputStream is, DeviceClassLoader deviceClassLoader) throws Exception {
        // The read order mirrors write_BeanArray: the length, then the component class name, then
        // one bean record per element.
        int len = PDataStream.readInt(is);
        String className = PDataStream.readUTF(is).intern();

        Object array = StorageUtility17.createArray(className, len, deviceClassLoader);

        // The elements are read even without an array, so the stream stays positioned after it.
        for (int i = 0; i < len; ++i) {
            Object element = read_Bean(is, deviceClassLoader);
            if (array != null) {
                Array.set(array, i, element);
            }
        }

        return array;
    }

    /**
     * A null class name marks a null bean. If the class cannot be loaded, the property map is read
     * and discarded, and null is returned.
     */
    private Object read_Bean(InputStream is, DeviceClassLoader deviceClassLoader) throws Exception {
        String beanClassName = PDataStream.readString(is);
        if (beanClassName == null) {
            return null;
        }

        beanClassName = beanClassName.intern();
        Class<?> beanClass;
        try {
            beanClass = StorageUtility17.loadClass(beanClassName, deviceClassLoader);
        } catch (Throwable t) {
            LogInternal.errorStorage("Unable to load bean class '" + beanClassName + "'.", t);
            // The property map is still consumed so that the next value in the stream starts at
            // the right position.
            StorageUtility17.read_Map(is, deviceClassLoader, this);

            return null;
        }

        // The instance is created before the setters run, so a THIS_OBJECT entry can be pointed at
        // it.
        Object object = HDMConvert14.createBean(null, beanClass);
        Map<Object, Object> beanProps = StorageUtility17.read_Map(is, deviceClassLoader, this);
        Iterator<Map.Entry<Object, Object>> iterator = beanProps.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Object, Object> prop = iterator.next();
            // Each property is set inside its own try block. A failing setter, or a missing one
            // reported by IOException, is logged, and the remaining properties are still applied.
            try {
                Object[] obj = getSetMethodAndValue(object, beanClass, beanClassName, (String) prop.getKey(),
                        prop.getValue());
                if (obj != null) {
                    ((Method) obj[0]).invoke(object, (Object[]) obj[1]);
                }
            } catch (Throwable e) {
                LogInternal.errorStorage("Unable to invoke set property '" + prop.getKey()
                        + "' operation with stored value '" + StorageUtility17.toLogString(prop.getValue())
                        + "' for class '" + beanClassName + "'.", e);
            }
        }

        return object;
    }

    /*
     * The array returned is with length 2 and the elements at position 0 and 1
     * are the method that will be invoked and the argument that will be passed
     */
    private static Object[] getSetMethodAndValue(Object bean, Class<?> beanClass, String beanClassName, String property,
                                                 Object value) throws IOException, InvocationTargetException, IllegalAccessException, InstantiationException {
        Method[] methods = beanClass.getMethods();
        // The setter name is derived from the property name; for example, property "level" gives
        // "setLevel".
        String methodName = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        // The first method in getMethods order that has this name and exactly one parameter is
        // chosen. Other overloads are not considered.
        for (int i = 0; i < methods.length; ++i) {
            if (methods[i].getName().equals(methodName)) {

                Class<?>[] types = methods[i].getParameterTypes();
                if (types == null || types.length != 1) {
                    continue;
                }

                if (beanClass.equals(types[0]) && THIS_OBJECT.equals(value)) {
                    value = bean;
                }

                Object[] data = new Object[1];
                // HDMConvert14 converts the stored value to the setter's parameter type, and the
                // result is wrapped as the single call argument.
                data[0] = HDMConvert14.getCorrectValue(bean, types[0], value, false);

                return new Object[] { methods[i], data };
            }
        }

        // Reached when no one-parameter method has the setter name. read_Bean catches this and
        // logs it for that property only.
        throw new IOException("The bean class " + beanClassName + " has no setter method for property " + property);
    }

    private void write_BeanArray(Object[] beans, OutputStream os) throws Exception {
        int len = beans.length;
        PDataStream.writeInt(len, os);
        // The declared component type of the array is written, not each element's runtime class;
        // each bean record carries its own class name.
        PDataStream.writeUTF(beans.getClass().getComponentType().getName(), os);

        for (int i = 0; i < len; i++) {
            if (beans[i] == null) {
                // A null element is written as a single false boolean instead of a class name and
                // a property map.
                PDataStream.writeBoolean(false, os);
            } else {
                write_Bean(beans[i], os);
            }
        }
    }

    private void write_Bean(Object bean, OutputStream os) throws Exception {
        // A capacity of 5 with load factor 1.0 holds five properties before the map rehashes.
        Map<String, Object> beanProps = new HashMap<String, Object>(5, 1.0f);
        Method[] methods = bean.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            String name = methods[i].getName();
            Class<?>[] params = methods[i].getParameterTypes();
            Class<?> result = methods[i].getReturnType();

            // Only instance methods with no parameters qualify. getClass is excluded so that the
            // class itself is not stored as a property.
            if ((methods[i].getModifiers() & Modifier.STATIC) == 0 && params.length == 0
                    && (result != Class.class || !name.equals("getClass"))) {
                // For example, "getLevel" becomes "level". The length check skips "get" on its own
                // and single-letter names such as "getX". For is-getters, only boolean or Boolean
                // results count, so "isActive" becomes "active".
                if (name.startsWith("get") && name.length() > 4) {
                    name = Character.toLowerCase(name.charAt(3)) + name.substring(4);
                } else if (name.startsWith("is") && name.length() > 3
                        && (result == boolean.class || result == Boolean.class)) {
                    name = Character.toLowerCase(name.charAt(2)) + name.substring(3);
                } else {
                    continue;
                }

                // A null result is kept as a null entry. A result equal to the bean is stored as
                // THIS_OBJECT instead of being written again as a nested bean.
                Object value = methods[i].invoke(bean);
                if (value == null) {
                    beanProps.put(name, null);
                } else if (value.equals(bean)) {
                    beanProps.put(name, THIS_OBJECT);
                } else {
                    beanProps.put(name, value);
                }
            }
        }

        // The class name comes before the property map, because read_Bean loads the class before
        // it reads the map.
        PDataStream.writeString(bean.getClass().getName(), os);
        StorageUtility17.write_Map(beanProps, os, this);
    }
}
