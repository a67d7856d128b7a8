/*
 * Reads JSON descriptors from URLs with Gson into the helper's descriptor types, and builds
 * devices from a device descriptor through DeviceManager. Device creation runs in a fixed order:
 * merge tags into the creation parameters, create the device, apply its configuration, then call
 * each listed operation by reflection, converting the string arguments to the chosen method's
 * parameter types. Devices can also be removed by tag, found through the OSGi service registry
 * using the BundleContext stored at activation. activate must therefore have run before
 * removeDevicesWithTag is called.
 */
package com.welvera.domovea.helper.service.impl;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.welvera.domovea.devices.functional.CommonDeviceFunctional;
import com.welvera.domovea.devices.manager.DeviceManager;
import com.welvera.domovea.devices.objects.DeviceConfigurationBean;
import com.welvera.domovea.devices.utils.DeviceConfigurationUtils;
import com.welvera.domovea.helper.json.JSONDevice;
import com.welvera.domovea.helper.json.JSONFileList;
import com.welvera.domovea.helper.json.JSONGroupDescriptor;
import com.welvera.domovea.helper.json.JSONHouseDescriptor;
import com.welvera.domovea.helper.json.JSONMeasureDescriptor;
import com.welvera.domovea.helper.json.JSONSequenceDescriptor;
import com.welvera.domovea.helper.json.JSONSequenceVariableDescriptor;
import com.welvera.domovea.helper.json.JSONSubscriptionDescriptor;
import com.welvera.domovea.helper.json.JSONTests;
import com.welvera.domovea.helper.service.Argument;
import com.welvera.domovea.helper.service.DeviceDescriptor;
import com.welvera.domovea.helper.service.FileList;
import com.welvera.domovea.helper.service.GroupDescriptor;
import com.welvera.domovea.helper.service.HouseDescriptor;
import com.welvera.domovea.helper.service.JsonHelperService;
import com.welvera.domovea.helper.service.MeasureDescriptor;
import com.welvera.domovea.helper.service.Operation;
import com.welvera.domovea.helper.service.SequenceDescriptor;
import com.welvera.domovea.helper.service.SequenceVariableDescriptor;
import com.welvera.domovea.helper.service.SubscriptionDescriptor;
import com.welvera.domovea.helper.service.Tests;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class JsonHelperServiceImpl implements JsonHelperService {

    private final Logger logger = LoggerFactory.getLogger(JsonHelperServiceImpl.class);

    public static final String DOMOVEA_HELPER_NAME = "Domovea Helper";
    /**
     * Used both to create devices in createDevice and to remove them in removeDevicesWithTag.
     */
    @Reference
    DeviceManager deviceManager;

    /**
     * Stays null until activate runs; only removeDevicesWithTag reads it, through
     * getBundleContext.
     */
    private BundleContext bundleContext;

    @Activate
    protected void activate(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    public BundleContext getBundleContext() {
        return bundleContext;
    }

    /**
     * Checks that the file exists first, so a missing file gives an IllegalArgumentException
     * naming the path rather than a failure later when the URL is opened.
     */
    @Override
    public URL getFileUrlFromFilePath(final String filepath) {
        File file = new File(filepath);
        if (!file.exists()) {
            throw new IllegalArgumentException("File not found(" + filepath + ")");
        }
        URL url = null;
        try {
            url = file.toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("URL not found");
        }
        return url;
    }

    /**
     * Each getXFromURL method hands a concrete JSON class to getJsonObjectFromUrl, which Gson
     * instantiates; the unchecked cast there types the result as the declared return type.
     */
    @Override
    public FileList getFileListFromURL(final URL url) throws IOException {
        return getJsonObjectFromUrl(url, JSONFileList.class);
    }

    @Override
    public HouseDescriptor getHouseDescriptorFromURL(final URL url) throws IOException {
        return getJsonObjectFromUrl(url, JSONHouseDescriptor.class);
    }

    @Override
    public SubscriptionDescriptor getSubscriptionDescriptorFromURL(final URL url) throws IOException {
        return getJsonObjectFromUrl(url, JSONSubscriptionDescriptor.class);
    }

    @Override
    public MeasureDescriptor getMeasureDescriptorFromURL(final URL url) throws IOException {
        return getJsonObjectFromUrl(url, JSONMeasureDescriptor.class);
    }

    @Override
    public SequenceVariableDescriptor getSequenceVariableDescriptorFromURL(final URL url) throws IOException {
        return getJsonObjectFromUrl(url, JSONSequenceVariableDescriptor.class);
    }

    @Override
    public SequenceDescriptor getSequenceDescriptorFromURL(final URL url) throws IOException {
        return getJsonObjectFromUrl(url, JSONSequenceDescriptor.class);
    }

    @Override
    public GroupDescriptor getGroupDescriptorFromURL(final URL url) throws IOException {
        return getJsonObjectFromUrl(url, JSONGroupDescriptor.class);
    }

    @Override
    public DeviceDescriptor getDeviceDescriptorFromURL(final URL url) throws IOException {
        return getJsonObjectFromUrl(url, JSONDevice.class);
    }

    @Override
    public Tests getTestsFromURL(final URL url) throws IOException {
        return getJsonObjectFromUrl(url, JSONTests.class);
    }

    /**
     * Passes a null printer, so printDevice writes nothing.
     */
    @Override
    public CommonDeviceFunctional createDevice(final URL resource, final String tag) throws IOException {
        return createDevice(resource, tag, null);
    }

    /**
     * Reads and parses the descriptor at resource on every call, creates the device, then writes
     * the device summary line before the descriptor prints itself to the same printer.
     */
    @Override
    public CommonDeviceFunctional createDevice(final URL resource, final String tag, final PrintWriter printer) throws IOException {
        DeviceDescriptor deviceDescriptor = getDeviceDescriptorFromURL(resource);

        CommonDeviceFunctional ret = createDevice(deviceDescriptor.getAdapter(), deviceDescriptor.getDeviceType(), deviceDescriptor.getProperties(),
                deviceDescriptor.getConfiguration(), deviceDescriptor.getOperations(), tag);
        printDevice(ret, printer);
        deviceDescriptor.toPrint(printer);
        return ret;
    }

    /**
     * Writes one tab-separated line: item name, type, family, adapter, UID, then one column per
     * tag. The line is flushed right away, so each device appears as soon as it is created.
     */
    private void printDevice(final CommonDeviceFunctional ret, final PrintWriter printer) {
        if (printer != null) {
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append(ret.getItemName());
            sBuilder.append("\t");
            sBuilder.append(ret.getDeviceType());
            sBuilder.append("\t");
            sBuilder.append(ret.getDeviceFamily());
            sBuilder.append("\t");
            sBuilder.append(ret.getDeviceAdapter());
            sBuilder.append("\t");
            sBuilder.append(ret.getUID());
            for (String tag : ret.getTags()) {
                sBuilder.append("\t");
                sBuilder.append(tag);
            }
            sBuilder.append("\n");
            printer.write(sBuilder.toString());
            printer.flush();
        }

    }

    private CommonDeviceFunctional createDevice(final String adapterName, final String deviceType, final Map<String, String> properties,
            final Map<String, String> configuration, final Operation[] operations, final String tag) {

        // Merge the descriptor's own tags with the given tag
        Map<String, String> parameters = new HashMap<String, String>();
        // With descriptor tags "a,b" and tag "t", tags becomes "a,b,t". The "tags" key is then
        // removed from the descriptor's own map, so putAll below does not copy it. With no
        // descriptor tags, EXTENDED_TAGS is just tag, which may be null.
        String tags = properties == null ? null : properties.get("tags");
        if (tags == null) {
            tags = tag;
        } else {
            tags += "," + tag;
            properties.remove("tags");
        }
        // EXTENDED_TAGS is put before putAll, so a descriptor property with that exact key would
        // replace the merged value.
        parameters.put("EXTENDED_TAGS", tags);
        if (properties != null) {
            parameters.putAll(properties);
        }

        // The device must exist before configuration and operations, since both act on the
        // returned instance.
        CommonDeviceFunctional deviceFunctional = deviceManager.createDevice(adapterName, deviceType, parameters);

        // 1. configuration
        List<DeviceConfigurationBean> confBeanList = toConfigurationBeanList(configuration);
        // A null or empty configuration map skips setConfigurationInternal entirely.
        if ((confBeanList != null) && (!confBeanList.isEmpty())) {
            deviceFunctional.setConfigurationInternal(confBeanList);
        }
        // 2. operations
        if (operations != null) {
            // Operations run in descriptor order. A failing operation is logged and the loop
            // continues, so later operations still run.
            for (Operation operation : operations) {
                try {
                    callOperationOnDevice(operation, deviceFunctional);
                } catch (Throwable e) {
                    logError("Exception on calling [{}] on [{}]", operation.getMethod(), deviceFunctional, e);
                }
            }
        }
        return deviceFunctional;
    }

    /**
     * Returns null for a null map, which the caller treats like an empty list. Entries are added
     * in the map's iteration order through DeviceConfigurationUtils.addEntry.
     */
    private List<DeviceConfigurationBean> toConfigurationBeanList(final Map<String, String> configurationAsMap) {
        if (configurationAsMap == null) {
            return null;
        }
        List<DeviceConfigurationBean> configuration = new ArrayList<>();
        for (Map.Entry<String, String> entry : configurationAsMap.entrySet()) {
            DeviceConfigurationUtils.addEntry(configuration, entry.getKey(), entry.getValue());
        }
        return configuration;
    }

    /**
     * Resolves the method by name and argument count on the device's runtime class; null args
     * means a zero-argument call. Lookup and conversion failures are logged and give null:
     * IllegalArgumentException (including NumberFormatException), IllegalStateException from
     * castPrimitiveArg, and IllegalAccessException. The UnsupportedOperationException from
     * castObjectArg is not caught here and propagates.
     */
    @Override
    public Object callOperationOnDevice(final Operation operation, final CommonDeviceFunctional deviceFunctional) throws Exception {
        String sMethod = operation.getMethod();
        Object ret = null;
        try {
            Argument[] argsArray = operation.getArgs();
            Method method = getMethod(sMethod, deviceFunctional.getClass(), (argsArray == null ? 0 : argsArray.length));
            if (argsArray == null) {
                ret = method.invoke(deviceFunctional);
            } else {
                Object[] args = castArgs(argsArray, method);
                ret = method.invoke(deviceFunctional, args);
            }
        } catch (IllegalArgumentException | IllegalStateException | IllegalAccessException e) {
            logError("Impossible to call [{}] on  [{}]", sMethod, deviceFunctional, e);
        } catch (InvocationTargetException e) {
            // Unwraps the exception thrown by the device method so the caller sees the original. A
            // non-Exception throwable, such as an Error, is rethrown still wrapped.
            Throwable targetException = e.getTargetException();
            if (targetException instanceof Exception) {
                throw (Exception) targetException;
            } else {
                throw e;
            }
        }

        return ret;
    }

    /**
     * getMethods covers only public methods, inherited ones included. Matching uses name and
     * parameter count only, so two same-named methods with the same count, such as two
     * one-parameter overloads, end in the multiple-methods exception.
     */
    @SuppressWarnings("rawtypes")
    private Method getMethod(final String sMethod, final Class clazz, final int argsLength) {

        Method[] classMethods = clazz.getMethods();
        List<Method> matchingMethods = new ArrayList<Method>();

        for (Method method : classMethods) {
            int methodParameterLength = method.getParameterTypes().length;
            if (sMethod.equals(method.getName()) && (methodParameterLength == argsLength)) {
                matchingMethods.add(method);
            }
        }

        switch (matchingMethods.size()) {
        case 0:
            throw new IllegalArgumentException("Method [" + sMethod + "] not found in class [" + clazz.getName() + "]");

        case 1:
            return matchingMethods.get(0);

        default:
            // TODO try to distinguish methods...
            throw new IllegalArgumentException(
                    "Multiple methods with name [" + sMethod + "] and argsLength = [" + argsLength + "] found in class [" + clazz.getName() + "]");
        }
    }

    /**
     * The result is sized by args but filled by parameter count. The two are equal because
     * getMethod only returns a method whose parameter count equals the argument count.
     */
    @SuppressWarnings("rawtypes")
    private Object[] castArgs(final Argument[] args, final Method method) {
        Object[] ret = new Object[args.length];
        Class[] parameterTypes = method.getParameterTypes();
        for (int i = 0; i < parameterTypes.length; i++) {
            ret[i] = castArg(args[i], parameterTypes[i]);
        }
        return ret;
    }

    @SuppressWarnings("rawtypes")
    private Object castArg(final Argument arg, final Class clazz) {
        String argValue = arg.getValue();
        // A null value is passed as null. For a primitive parameter, Method.invoke then throws
        // IllegalArgumentException, which callOperationOnDevice logs.
        if (argValue == null) {
            return null;
        }

        // Primitive parameter types such as int.class differ from their wrapper classes, so they
        // go to a separate converter. The argument's declared type is used only on the object
        // path.
        if (clazz.isPrimitive()) {
            return castPrimitiveArg(argValue, clazz);
        }

        return castObjectArg(argValue, arg.getType(), clazz);
    }

    /**
     * Wrapper types are parsed with valueOf, and parse errors propagate. Boolean.valueOf gives
     * false for anything other than "true" in any case. Enums need the exact constant name, and
     * Character takes the first char, so an empty string throws. Other classes are read as JSON of
     * the parameter type.
     */
    @SuppressWarnings("unchecked")
    private Object castObjectArg(final String sValue, String className, @SuppressWarnings("rawtypes") final Class clazz) {
        Object result = null;
        if (String.class.equals(clazz)) {
            result = sValue;
        } else if (Boolean.class.equals(clazz)) {
            result = Boolean.valueOf(sValue);
        } else if (Integer.class.equals(clazz)) {
            result = Integer.valueOf(sValue);
        } else if (Long.class.equals(clazz)) {
            result = Long.valueOf(sValue);
        } else if (Float.class.equals(clazz)) {
            result = Float.valueOf(sValue);
        } else if (Double.class.equals(clazz)) {
            result = Double.valueOf(sValue);
        } else if (Enum.class.isAssignableFrom(clazz)) {
            result = Enum.valueOf(clazz, sValue);
        } else if (Byte.class.equals(clazz)) {
            result = Byte.valueOf(sValue);
        } else if (Short.class.equals(clazz)) {
            result = Short.valueOf(sValue);
        } else if (Character.class.equals(clazz)) {
            result = sValue.charAt(0);
        } else if (Collection.class.isAssignableFrom(clazz)) {
            try {
                // With no declared type, the JSON is read as a String array. For example,
                // ["a","b"] for a List parameter becomes String[]{"a","b"} and then an ArrayList
                // [a, b].
                if (className == null) {
                    className = "[Ljava.lang.String;";
                }

                Class resultClass = Class.forName(className);
                Gson gson = new Gson();
                result = gson.fromJson(sValue, resultClass);

                Collection elements;
                // An array result is spread into elements. Any other result becomes a
                // single-element collection.
                if (resultClass.isArray()) {
                    elements = Arrays.asList((Object[]) result);
                } else {
                    elements = Arrays.asList(result);
                }
                // Only a parameter declared exactly as Set gets a HashSet, which drops duplicates.
                // Every other collection parameter gets an ArrayList.
                if (Set.class.equals(clazz)) {
                    result = new HashSet<>(elements);
                } else {
                    result = new ArrayList<>(elements);
                }
            } catch (ClassNotFoundException e) {
                logError("Exception raised while trying to convert '{}' to Class.", className, e);

            } catch (JsonSyntaxException e) {
                logError("Exception raised while trying to convert {} to {}.", sValue, clazz.getName(), e);
            }
        } else {
            try {
                Gson gson = new Gson();
                result = gson.fromJson(sValue, clazz);
            } catch (JsonSyntaxException e) {
                logError("Exception raised while trying to convert {} to {}.", sValue, clazz.getName(), e);
            }
        }

        // Catches both a parse failure logged above and JSON that decodes to null, such as the
        // literal null.
        if (result == null) {
            throw new UnsupportedOperationException("Impossible to cast to [" + clazz.getName() + "] value \"" + sValue + "\"");
        }

        return result;
    }

    /**
     * Returns boxed values, which Method.invoke unboxes into the primitive parameter. The only
     * primitive class not listed is void, which reaches the final throw; callOperationOnDevice
     * logs that exception.
     */
    @SuppressWarnings("rawtypes")
    private Object castPrimitiveArg(final String sValue, final Class clazz) {
        if (boolean.class.equals(clazz)) {
            return Boolean.valueOf(sValue);
        }
        if (int.class.equals(clazz)) {
            return Integer.valueOf(sValue);
        }
        if (long.class.equals(clazz)) {
            return Long.valueOf(sValue);
        }
        if (float.class.equals(clazz)) {
            return Float.valueOf(sValue);
        }
        if (double.class.equals(clazz)) {
            return Double.valueOf(sValue);
        }
        if (byte.class.equals(clazz)) {
            return Byte.valueOf(sValue);
        }
        if (short.class.equals(clazz)) {
            return Short.valueOf(sValue);
        }
        if (char.class.equals(clazz)) {
            return sValue.charAt(0);
        }
        throw new IllegalStateException("Unknown primitive type [" + clazz.getName() + "]");
    }

    /**
     * Asks the service registry for CommonDeviceFunctional services with the filter (tags=<escaped
     * tag>). Each device is removed through DeviceManager by UID. A device whose removal throws is
     * logged at info level and left out of the returned list. Every service obtained is released
     * only after all removals have been tried.
     */
    @Override
    public List<CommonDeviceFunctional> removeDevicesWithTag(final String tag) {

        Collection<ServiceReference<CommonDeviceFunctional>> serviceReferences = null;
        try {
            serviceReferences = getBundleContext().getServiceReferences(CommonDeviceFunctional.class,
                    "(" + "tags" + "=" + escapeFilterValue(tag) + ")");
        } catch (InvalidSyntaxException e) {
            logError(e.getMessage(), e);
        }

        List<CommonDeviceFunctional> removedDevices = new ArrayList<>();

        // getService is paired with the ungetService loop below, which releases every reference,
        // including those whose removal failed.
        for (ServiceReference<CommonDeviceFunctional> serviceReference : serviceReferences) {
            CommonDeviceFunctional device = getBundleContext().getService(serviceReference);
            String deviceUID = device.getUID();
            try {
                deviceManager.removeDevice(deviceUID);
                removedDevices.add(device);
            } catch (Exception e) {
                logInfo("Exception raised while deleting device {}.", deviceUID, e);
            }
        }

        for (ServiceReference<CommonDeviceFunctional> serviceReference : serviceReferences) {
            getBundleContext().ungetService(serviceReference);
        }

        return removedDevices;
    }

    // Escapes the characters that have a special meaning in an OSGi filter value
    private static String escapeFilterValue(final String value) {
        // String.valueOf turns a null tag into "null", so the filter becomes (tags=null). As an
        // example of the escaping, "a(b)*" becomes "a\(b\)\*". Backslashes are escaped as well, so
        // a literal backslash in a tag matches itself.
        String raw = String.valueOf(value);
        StringBuilder escaped = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\\' || c == '*' || c == '(' || c == ')') {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

    @SuppressWarnings("unchecked")
    private <T> T getJsonObjectFromUrl(final URL url, final Type typeOfT) throws IOException {
        // The stream is decoded as UTF-8, and try-with-resources closes the reader, along with the
        // stream it wraps, even when parsing throws.
        try (JsonReader jsonReader = new JsonReader(new InputStreamReader(url.openStream(), "UTF-8"))) {
            Gson gson = new Gson();
            // The cast is unchecked because of erasure, so a type mismatch surfaces as a
            // ClassCastException where the caller assigns the result.
            return (T) gson.fromJson(jsonReader, typeOfT);
        }
    }

    /**
     * Skips all work when info is disabled. Up to four arguments are spread into SLF4J's
     * fixed-arity calls, and more are passed as an array. A trailing Throwable is logged by SLF4J
     * as the exception with its stack trace; for example, ("... {}.", uid, e) fills {} with uid
     * and attaches e.
     */
    private void logInfo(final String message, final Object... arguments) {
        if (logger.isInfoEnabled()) {
            switch (arguments.length) {
            case 0:
                logger.info(message);
                break;
            case 1:
                logger.info(message, arguments[0]);
                break;
            case 2:
                logger.info(message, arguments[0], arguments[1]);
                break;
            case 3:
                logger.info(message, arguments[0], arguments[1], arguments[2]);
                break;
            case 4:
                logger.info(message, arguments[0], arguments[1], arguments[2], arguments[3]);
                break;
            default:
                logger.info(message, arguments);
                break;
            }
        }
    }

    /**
     * Same dispatch as logInfo at error level. The same rule holds for a trailing Throwable, so
     * calls like logError(msg, sMethod, device, e) fill two placeholders and log e's stack trace.
     */
    private void logError(final String message, final Object... arguments) {
        if (logger.isErrorEnabled()) {
            switch (arguments.length) {
            case 0:
                logger.error(message);
                break;
            case 1:
                logger.error(message, arguments[0]);
                break;
            case 2:
                logger.error(message, arguments[0], arguments[1]);
                break;
            case 3:
                logger.error(message, arguments[0], arguments[1], arguments[2]);
                break;
            case 4:
                logger.error(message, arguments[0], arguments[1], arguments[2], arguments[3]);
                break;
            default:
                logger.error(message, arguments);
                break;
            }
        }

    }

}
