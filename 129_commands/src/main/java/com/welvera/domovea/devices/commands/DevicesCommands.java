/*
 * Provides the "devices" console command group, which finds device functional items (FIs) and
 * device class objects (DCOs) in the OSGi service registry and prints, syncs, tags or stress-tests
 * them. Most commands resolve their targets through collectFisDevices or collectServices, which
 * hand the filter to DeviceCommandUtils. The status path dispatches on the FI's functional
 * interface and prints each FI value next to the matching DCO value, where the DCO is found by an
 * LDAP filter on a uid that starts with the FI uid. The only mutable state is the StressJob
 * reference: start sets it and stop clears it. The remaining commands wrap raw registry searches
 * or ask RestartManager for a restart.
 */
package com.welvera.domovea.devices.commands;

import com.welvera.domovea.devices.commands.impl.StressJob;
import com.welvera.domovea.devices.dco.BooleanState;
import com.welvera.domovea.devices.dco.CommonDeviceClassObject;
import com.welvera.domovea.devices.dco.Dimmer;
import com.welvera.domovea.devices.dco.FloatSensor;
import com.welvera.domovea.devices.dco.HotWater;
import com.welvera.domovea.devices.dco.OnOff;
import com.welvera.domovea.devices.dco.ValueState;
import com.welvera.domovea.devices.functional.BinarySensor;
import com.welvera.domovea.devices.functional.CommonDeviceFunctional;
import com.welvera.domovea.devices.functional.DecimalSensor;
import com.welvera.domovea.devices.functional.EnergyMeter;
import com.welvera.domovea.devices.functional.GenericDeviceOnOff;
import com.welvera.domovea.devices.functional.GenericDevicePulse;
import com.welvera.domovea.devices.functional.HotWaterSystem;
import com.welvera.domovea.devices.functional.Light;
import com.welvera.domovea.devices.functional.Priority;
import com.welvera.domovea.devices.functional.RainSensor;
import com.welvera.domovea.devices.functional.Strike;
import com.welvera.domovea.devices.functional.SwitchedSocket;
import com.welvera.domovea.devices.functional.Ventilation;
import com.welvera.domovea.devices.functional.WaterMeter;
import com.welvera.domovea.devices.objects.DeviceConfigurationBean;
import com.welvera.domovea.utils.FIUtils;
import com.zalnoren.mbs.framework.restartmanager.RestartManager;
import com.zalnoren.mbs.services.da.Device;
import com.zalnoren.mbs.services.da.DeviceStatus;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.util.pcommands.AnnotatedCommands;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;
import com.zalnoren.util.pcommands.annotations.Option;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class DevicesCommands extends AnnotatedCommands{
    private static final String GROUP_NAME = "devices";
    private static final String GROUP_DESCRIPTION = "Commands for managing Devices.";

    /**
     * Holds the job created by start until stop is called; while it is non-null, start refuses to
     * create another job.
     */
    private StressJob stressJob;

    /**
     * The bundle context passed here is the one used by every registry lookup in this class.
     */
    public DevicesCommands(BundleContext bc) {
        super(bc, GROUP_NAME, GROUP_DESCRIPTION);
    }

    /**
     * For each matched FI this prints the UID, then the optional sections in a fixed order:
     * details (-d), configuration (-c) and DCO uids (-dco). An empty blank line closes each item.
     */
    @Command(description = "List CommonDeviceFunctional items uid and details. (alias = ls, ld)", aliases = {"ls", "list", "ld"})
    public void list(@Option(name = "d", def = "false", description = "Show CommonDeviceFunctional details.") boolean showDetails,
                     @Option(name = "c", def = "false", description = "Show CommonDeviceFunctional configuration.") boolean showConfig,
                     @Option(name = "dco", def = "false", description = "Show CommonDeviceFunctional device class names.") boolean showDco,
                     @Argument(description = "String for substring matching or (LDAP) filter.", required = false) String filter) {
        try {
            println("List all CommonDeviceFunctional items matched :");
            List<CommonDeviceFunctional> result = collectFisDevices(filter);
            for (CommonDeviceFunctional fi : result) {
                println(" - UID : %s", fi.getUID());
                if (showDetails) {
                    println("  -- name: %s", fi.getName());
                    println("  -- tags: %s", fi.getTags());
                    println("  -- DA uid: %s", fi.getDeviceUid());
                    println("  -- FI Object class:");
                    for (String clazz : fi.getObjectClass()) {
                        println("   --- %s", clazz);
                    }
                }
                if (showConfig) {
                    println("  -- Configuration :");
                    List<DeviceConfigurationBean> conf = fi.getConfiguration();
                    // Only beans whose getIsAvailable is true are printed and measured, so hidden
                    // entries neither appear nor widen the name column.
                    conf = keepOnlyIsAvailableBean(conf);
                    int size = getLengthOfLongestConfigurationKey(conf);
                    // The width is the longest raw name plus 2 for the quotes added later. With a
                    // longest name of "delay" (5 characters), the pattern is %-7s, so "\"on\"" (4
                    // characters) is padded with 3 spaces and the value fields line up.
                    String stringFormat = "      { \"name\":%-" + (size + 2) + "s, \"value\":%s }";

                    StringBuilder confStringBuilder = new StringBuilder();
                    confStringBuilder.append("   [");
                    // The comma is written before every entry except the first, so the array never
                    // ends with a trailing comma.
                    boolean isFirst = true;
                    for (DeviceConfigurationBean deviceConfigurationBean : conf) {
                        if (isFirst) {
                            isFirst = false;
                        } else {
                            confStringBuilder.append(",");
                        }
                        confStringBuilder.append("\n");
                        String name = "\"" + deviceConfigurationBean.getName() + "\"";
                        // A null value stays a bare null rather than "\"null\"", so the output
                        // tells a missing value apart from the text null.
                        String value = deviceConfigurationBean.getValue() == null ? null : "\"" + deviceConfigurationBean.getValue() + "\"";
                        // The locale is fixed so that the output does not change with the server's
                        // default locale.
                        confStringBuilder.append(String.format(Locale.ENGLISH, stringFormat, name, value));
                    }
                    // With no available beans, the output is just the opening and closing brackets
                    // on two lines.
                    confStringBuilder.append("\n   ]");
                    println(confStringBuilder.toString());
                }
                if (showDco) {
                    println("  -- Device object class:");
                    // The DCO lookup uses the FI's device uid as a uid prefix (the trailing * in
                    // the filter), whereas the status path uses the FI's own UID.
                    List<CommonDeviceClassObject> dcos = collectDcos("(uid=" + fi.getDeviceUid() + "*)");
                    for (CommonDeviceClassObject dco : dcos) {
                        println("   --- %s ", dco.getUID());
                    }
                }
                println("");
            }
        } catch (InvalidSyntaxException e) {
            // A malformed filter ends the whole listing with a hint message instead of an
            // exception reaching the console.
            printInvalidSyntaxException(filter);
        }
    }

    /**
     * Returns 0 for an empty list. Every bean must have a non-null name, because the length of
     * each name is read.
     */
    private int getLengthOfLongestConfigurationKey(List<DeviceConfigurationBean> configurationBeans) {
        int length = 0;
        for (DeviceConfigurationBean deviceConfigurationBean : configurationBeans) {
            length = Math.max(length, deviceConfigurationBean.getName().length());
        }
        return length;
    }

    /**
     * Builds a new list and leaves the caller's list untouched.
     */
    private List<DeviceConfigurationBean> keepOnlyIsAvailableBean(List<DeviceConfigurationBean> configurationBeans) {
        List<DeviceConfigurationBean> onlyAvailableBeans = new ArrayList<>();
        for (DeviceConfigurationBean deviceConfigurationBean : configurationBeans) {
            if (deviceConfigurationBean.getIsAvailable()) {
                onlyAvailableBeans.add(deviceConfigurationBean);
            }
        }
        return onlyAvailableBeans;
    }

    /**
     * Triggers syncDevice on each matched FI in list order. The printed tip expects the results to
     * show up later, not when this method returns.
     */
    @Command(description = "Read DCOs state on physical device and synchronise FIs device state. (alias = rst, rstatus)", aliases = {"rst", "rstatus"})
    public void readstatus(@Argument(description = "String for substring matching or (LDAP) filter.", required = false) String filter) {

        try {
            println("Start reading DCO's status.");
            List<CommonDeviceFunctional> fis = collectFisDevices(filter);
            for (CommonDeviceFunctional d : fis) {
                println("... Read all dco's datapoint for FI : %s", d.getUID());
                d.syncDevice();
            }
            println("Stop reading DCO's status.");
            println("[Tips] To ckeck result wait a few second and use 'state' command.");
        } catch (InvalidSyntaxException e) {
            printInvalidSyntaxException(filter);
        }
    }

    @Command(description = "List devices status and the associated DCO. (alias = st)", aliases = "st")
    public void status(
            @Option(name = "dco", def = "false", description = "Show associated CommonDeviceClassObject status.") boolean showDcoStates,
            @Option(name = "o", def = "false", description = "Show isOnline status.") boolean showIsOnline,
            @Option(name = "a", def = "false", description = "Show all status.") boolean showAll,
            @Argument(description = "String for substring matching or (LDAP) filter.", required = false) String filter) {
        try {
            println("FIs status");
            List<CommonDeviceFunctional> fis = collectFisDevices(filter);
            // The -a flag forces both detail flags to true; otherwise each flag passes through
            // unchanged.
            showAllFis(fis, showAll ? true : showDcoStates, showAll ? true : showIsOnline);
        } catch (InvalidSyntaxException e) {
            printInvalidSyntaxException(filter);
            // Unlike the other commands, this one also prints the exception class and message
            // after the syntax hint.
            printException(e);
        }
    }

    /**
     * Every item is wrapped in its own try block, so an exception while printing one FI prints a
     * single error line and the loop moves on to the next item.
     */
    private void showAllFis(List<CommonDeviceFunctional> fis, boolean showDco, boolean showIsOnline) {
        for (CommonDeviceFunctional fi : fis) {
            println(" - [%s]", fi.getUID());
            try {
                showStatus(fi, showDco, showIsOnline);
            } catch (Exception e) {
                println("   - [Exception] : %s ", e.getMessage());
            }
        }
    }

    /**
     * Ignores filters and scans every CommonDeviceFunctional service. A bean matches only when its
     * metadata type is "knxAddress" and its value equals the argument exactly, so "1/2/3" does not
     * match "1/2/30".
     */
    @Command(description = "Search a knx address. (alias = grepa)", aliases = "grepa")
    public void grepAddress(
            @Argument(description = "A KNX address.") String filter) {
        println(String.format("Start searching %s address.", filter));
        // A line is printed for each matching configuration bean, so an item with two beans on the
        // same address is listed twice.
        FIUtils.forEachServiceByClass(CommonDeviceFunctional.class, bundleContext, cdf -> {
            List<DeviceConfigurationBean> dConfigurationBeanList = cdf.getConfiguration();
            for (DeviceConfigurationBean dc : dConfigurationBeanList) {
                // The null checks on the metadata, type and value come before each equals call, so
                // beans lacking any of them are skipped.
                if (dc.getMetadata() != null && dc.getMetadata().getType() != null && dc.getMetadata().getType().equals("knxAddress") && dc.getValue() != null && dc.getValue().equals(filter))
                    println(String.format("UID : %s, device name : %s", cdf.getUID(), cdf.getItemName()));
            }
        });
    }

    /**
     * With -rm the tag is removed and -add is ignored. With only -add the tag is added. With
     * neither flag nothing happens.
     */
    @Command(description = "Manage tag. (alias = tag)", aliases ={ "tag"})
    public void tag(@Option(name = "rm", def = "false", description = "Remove tags.")
                            boolean remove,
                    @Option(name = "add", def = "false", description = "Add tags.")
                            boolean add,
                    @Argument(description = "Tag to remove.", required = true) String tag,
                    @Argument(description = "String for substring matching or (LDAP) filter.", required = false) String filter) {
        try {
            List<CommonDeviceFunctional> fis = collectFisDevices(filter);
            for (CommonDeviceFunctional commonDeviceFunctional : fis) {
                // Tags are copied into a fresh set, so the item's own collection is never mutated.
                // getTags must not return null, because addAll reads it.
                Set<String> tags = new HashSet<>();
                tags.addAll(commonDeviceFunctional.getTags());
                if (remove){
                    // setTags is called only when the set actually changed. Removing an absent tag
                    // or adding a present one is silent for that item.
                    if (tags.remove(tag)){
                        commonDeviceFunctional.setTags(tags);
                        println("%s tag removed to %s", tag, commonDeviceFunctional.getUID());
                    }
                } else if (add){
                    if (tags.add(tag)) {
                        commonDeviceFunctional.setTags(tags);
                        println("%s tag added to %s", tag, commonDeviceFunctional.getUID());
                    }
                }

            }
        } catch (InvalidSyntaxException e) {
            printInvalidSyntaxException(filter);
        }
    }

    /**
     * The job object is created before the launch attempt. Whether the thread pool accepted it is
     * known only from the returned flag.
     */
    @Command(description = "Stresses server, by creating devices and then sending a lot of commands. (alias = ss, stress)", aliases = { "ss", "stress"})
    public void start(@Option(name = "f", def = "false", description = "Forces stress even during working hours")boolean stressDuringWorkingHours) {
        if (stressJob == null) {
            stressJob = new StressJob(bundleContext, stressDuringWorkingHours);
            boolean launched = getService(ThreadPoolManager.class).executeIfFree(stressJob, 5, "DeviceCommands-StressJob");

            if (launched){
                println("Stress job started (" + (stressDuringWorkingHours ? "Running during working hours" : "Not working during working hours") + ")");
            } else {
                println("Impossible to start Stress Job because all threads of thread pool manager are currently in use. " +
                        "Either retry later or increase thread pool size in server configuration.");
            }

        } else {
            println("A stress job is currently running. To stop it, type \"stop\" command."); //$NON-NLS-1$
        }
    }

    /**
     * Stops the running job and drops the reference, so a later start creates a fresh job.
     */
    @Command(description = "Stop stress test. (alias = stop)", aliases = { "stop"})
    public void stop() {
        if (stressJob != null){
            stressJob.stop();
            println("Stress job stopped");
            stressJob = null;
        } else {
            println("No stress job currently running");
        }
    }

    /**
     * Either argument may be null. A null class matches any service class, and a null filter
     * matches every service of that class.
     */
    @Command(description = "Performs a LDAP search of services using filter passed as parameter. (alias = ldap)", aliases = { "ldap"})
    public void ldapSearch(@Argument(description = "ldapFilter", required = false) String filter, @Argument(description = "serviceClass", required = false) String clazz) throws InvalidSyntaxException {
        ServiceReference<?>[] allServiceReferences = bundleContext.getAllServiceReferences(clazz, filter);

        // The OSGi registry returns null, not an empty array, when nothing matches; that case
        // prints "(No results)".
        if (allServiceReferences != null) {
            println(" %-60s| %s", "UID", "ObjectClass");
            println(" ---------------------------------------------------------------------------------");

            // FunctionalItems are printed as UID and object class in a 60-character column. Any
            // other service is printed through its toString.
            for (ServiceReference<?> serviceReference : allServiceReferences) {
                Object service = bundleContext.getService(serviceReference);
                if (service instanceof FunctionalItem) {
                    FunctionalItem fi = (FunctionalItem) service;
                    println(" %-60s| %s", fi.getUID(), fi.getObjectClass());
                } else {
                    println(" %s", service);
                }
            }
            // Pluralizes the count: 1 gives "(1 result)" and 3 gives "(3 results)".
            println("(" + allServiceReferences.length + " result" + (allServiceReferences.length > 1 ? "s" : "") + ")");
        } else {
            println("(No results)");
        }
    }

    @Command(description = "List all devices. (alias = d, dev)", aliases = {"d", "dev"})
    public void devices() throws InvalidSyntaxException {
        // Lists every CommonDeviceFunctional service with no filter.
        ldapSearch(null, CommonDeviceFunctional.class.getName());
    }

    @Command(description = "List all functional items. (alias = f, fi)", aliases = {"f", "fi"})
    public void functionalItems() throws InvalidSyntaxException {
        // Same listing as devices, but for every FunctionalItem service.
        ldapSearch(null, FunctionalItem.class.getName());
    }

    @Command(description = "List all services. (alias = s, all, services)", aliases = {"s", "all", "services"})
    public void allServices() throws InvalidSyntaxException {
        // Both arguments are null, so every registered service is listed.
        ldapSearch(null, null);
    }

    @Command(description = "Restarts and cleans server. (alias = clean)")
    public void clean() {
        // Looks up the RestartManager, calls it, then releases the reference. This differs from
        // restart only in the second argument and the reason text.
        ServiceReference<RestartManager> serviceReference = bundleContext.getServiceReference(RestartManager.class);
        RestartManager restartManager = bundleContext.getService(serviceReference);
        restartManager.restart(1, 1, "Clean restart");
        bundleContext.ungetService(serviceReference);
    }

    @Command(description = "Restarts server. (alias = restart, reboot)", aliases = "reboot")
    public void restart() {
        // Uses the same get, call and unget sequence as clean, but with 0 as the second restart
        // argument.
        ServiceReference<RestartManager> serviceReference = bundleContext.getServiceReference(RestartManager.class);
        RestartManager restartManager = bundleContext.getService(serviceReference);
        restartManager.restart(1, 0, "Simple restart");
        bundleContext.ungetService(serviceReference);
    }

    private List<CommonDeviceFunctional> collectFisDevices(String filter) throws InvalidSyntaxException {
        return collectServices(filter, CommonDeviceFunctional.class);
    }

    private List<CommonDeviceClassObject> collectDcos(String filter) throws InvalidSyntaxException {
        return collectServices(filter, CommonDeviceClassObject.class);
    }

    /**
     * Returns the first service of the list, or null when the list is null or empty. Which one
     * comes first depends on the order DeviceCommandUtils returns.
     */
    private <T> T collectFirstDco(String filter, Class<T> clazz) throws InvalidSyntaxException {
        List<T> dcos = collectServices(filter, clazz);
        if (dcos != null && !dcos.isEmpty()) {
            return dcos.get(0);
        }
        return null;
    }

    private <T> List<T> collectServices(String filter, Class<T> clazz) throws InvalidSyntaxException {
        return DeviceCommandUtils.collectServices(bundleContext, filter, clazz);
    }

    /**
     * A FI uid of "fim:device:LIGHT:119" becomes "(uid=fim:device:LIGHT:119*)", which matches
     * every service whose uid starts with that FI uid.
     */
    private <T> T collectFirstDcoFromFiUid(String uid, Class<T> clazz) throws InvalidSyntaxException {
        return collectFirstDco("(uid=" + uid + "*)", clazz);
    }

    /**
     * The prefix clause narrows the uid-prefix match to services with a given prefix property. A
     * value such as "*OnOff" is itself a wildcard that matches any prefix ending in OnOff.
     */
    private <T> T collectFirstDcoWithPrefixFromFiUid(String uid, String prefix, Class<T> clazz) throws InvalidSyntaxException {
        return collectFirstDco("(&(uid=" + uid + "*)(prefix=" + prefix + "))", clazz);
    }

    /**
     * Same uid-prefix filter as collectFirstDcoFromFiUid, but all matches are returned.
     */
    private <T> List<T> collectDcoFromFiUid(String uid, Class<T> clazz) throws InvalidSyntaxException {
        return collectServices("(uid=" + uid + "*)", clazz);
    }

    private <T> List<T> collectDcoWithPrefixFromFiUid(String uid, String prefix, Class<T> clazz) throws InvalidSyntaxException {
        return collectServices("(&(uid=" + uid + "*)(prefix=" + prefix + "))", clazz);
    }

    private void printInvalidSyntaxException(String filter) {
        println("Invalid syntax for %s filter. Example : (uid=fim:device:LIGHT:119)", filter);
    }

    private void printException(Exception e) {
        println("Exception : [%s] %s", e.getClass(), e.getMessage());
    }

    /**
     * The online state, if requested, is printed before the type-specific block, and the Device is
     * compared against DeviceStatus.ONLINE. Only the first instanceof branch that matches is used,
     * so the order of the checks decides how an item matching several interfaces is printed;
     * anything unmatched falls back to the reflective printer.
     */
    private void showStatus(CommonDeviceFunctional fi, boolean showDco, boolean showIsOnline) throws InvalidSyntaxException {
        if (showIsOnline) {
            printFiState("isOnline", fi.getDeviceStatus());
            if (showDco) {
                Device da = collectFirstDcoFromFiUid(fi.getUID(), Device.class);
                printDcoState(da, DeviceStatus.ONLINE.equals(da.getStatus()));
            }
        }
        if (fi instanceof Light) {
            printLightStatus(fi, showDco);
        } else if (fi instanceof Ventilation) {
            printVentilationStatus(fi, showDco);
        } else if (fi instanceof EnergyMeter) {
            printEnergyMeterStatus(fi, showDco);
        } else if (fi instanceof Strike) {
            printStrikeStatus(fi, showDco);
        } else if (fi instanceof HotWaterSystem) {
            printHotWaterStatus(fi, showDco);
        } else if (fi instanceof DecimalSensor) {
            printDecimalSensorStatus(fi, showDco);
        } else if (fi instanceof RainSensor) {
            printRainSensorStatus(fi, showDco);
        } else if (fi instanceof Priority) {
            printPriorityStatus(fi, showDco);
        } else if (fi instanceof SwitchedSocket) {
            printSwitchedSocketStatus(fi, showDco);
        } else if (fi instanceof GenericDevicePulse) {
            printGenericDevicePulseStatus(fi, showDco);
        } else if (fi instanceof GenericDeviceOnOff) {
            printGenericDeviceOnOffStatus(fi, showDco);
        } else if (fi instanceof BinarySensor) {
            printBinarySensorStatus(fi, showDco);
        } else {
            printGenericDeviceStatus(fi, showDco);
        }
    }

    private void printGenericDeviceStatus(CommonDeviceFunctional fi, boolean showDco) {
        Class<?> fiInterface = getFunctionalItemDeviceInterface(fi);
        Method[] publicMethods = fiInterface.getMethods();
        for (Method publicMethod : publicMethods) {
            Getter getter = publicMethod.getAnnotation(Getter.class);
            if (getter != null) {
                // The exception drives the branch: getMethod looks only for a no-argument method
                // of that name, and only when CommonDeviceFunctional has none is the getter
                // invoked.
                try {
                    // check if this method doesn't belong to CommonDeviceFunctional
                    CommonDeviceFunctional.class.getMethod(publicMethod.getName());
                } catch (NoSuchMethodException | SecurityException ex) {
                    try {
                        // The getter is invoked with no arguments. A getter that needs parameters,
                        // or one that throws, yields the ERROR line instead of a value.
                        Object value = publicMethod.invoke(fi);
                        printFiState(getter.value(), value);
                    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                        println("ERROR : Impossible to call @Getter method [%s] of class [%s]", publicMethod.getName(), fi.getClass().getSimpleName());
                    }
                }
            }
        }
        if (showDco) {
            println(" Oops, I can't print dco status for %s ... Can you implement it for me ? :)", fi.getClass().getSimpleName());
        }
    }

    /**
     * The package of CommonDeviceFunctional is the functional package, so the result is the first
     * functional interface reachable from the item's class.
     */
    private Class<?> getFunctionalItemDeviceInterface(CommonDeviceFunctional device) {
        return getFirstInterfaceInSamePackageAs(CommonDeviceFunctional.class.getPackage(), device.getClass());
    }

    /**
     * The search is depth first. The class itself is returned if it is an interface in the
     * package; otherwise its interfaces are searched recursively in declaration order, and then
     * its superclass. A class implementing an outside interface that extends a functional one
     * therefore yields the functional one.
     */
    private Class<?> getFirstInterfaceInSamePackageAs(Package pckg, Class<?> fiClass) {
        // interfaces have no superclass, so the recursion can reach null
        if (fiClass == null || fiClass.equals(Object.class)) {
            return null;
        }
        if (fiClass.isInterface() && fiClass.getPackage().equals(pckg)) {
            return fiClass;
        } else {
            for (Class<?> intf : fiClass.getInterfaces()) {
                Class<?> foundClass = getFirstInterfaceInSamePackageAs(pckg, intf);
                if (foundClass != null) {
                    return foundClass;
                }
            }
            return getFirstInterfaceInSamePackageAs(pckg, fiClass.getSuperclass());
        }
    }

    /**
     * A strike's isOpen value is paired with an OnOff DCO.
     */
    private void printStrikeStatus(CommonDeviceFunctional fi, boolean showDco) throws InvalidSyntaxException {
        Strike s = (Strike) fi;
        printFiState("isOpen", s.getIsOpen());
        if (showDco) {
            printDcoOnOffState(s.getUID());
        }
    }

    /**
     * Color lights hand their on/off and color output to printLightColorStatus. Intensity is
     * printed for both kinds from the first Dimmer matched by uid prefix.
     */
    private void printLightStatus(CommonDeviceFunctional fi, boolean showDco) throws InvalidSyntaxException {
        // Light
        Light l = (Light) fi;
        if (l.getIsColor()) {
            printLightColorStatus(fi, showDco);
        } else {
            printFiState("isOn", l.getIsOn());
            if (showDco) {
                printDcoOnOffState(l.getUID());
            }
        }

        printFiState("intensity", l.getIntensity());
        if (showDco) {
            Dimmer dco = collectFirstDcoFromFiUid(l.getUID(), Dimmer.class);
            printDcoState(dco, dco.getLevel());
        }
    }

    /**
     * With global on/off, a single DCO with prefix "onoff" is shown. Otherwise every OnOff DCO
     * whose prefix ends in OnOff is shown, one line each.
     */
    private void printLightColorStatus(CommonDeviceFunctional fi, boolean showDco) throws InvalidSyntaxException {
        Light rgb = (Light) fi;
        printFiState("isOn", rgb.getIsOn());
        if (showDco) {
            if (rgb.getIsOnOffGlobal()) {
                OnOff dco = collectFirstDcoWithPrefixFromFiUid(rgb.getUID(), "onoff", OnOff.class);
                printDcoState(dco, dco.getOn());
            } else {
                List<OnOff> dcos = collectDcoWithPrefixFromFiUid(rgb.getUID(), "*OnOff", OnOff.class);
                for (OnOff dco : dcos) {
                    printDcoState(dco, dco.getOn());
                }
            }
        }

        printFiState("color", rgb.getColor());
        if (showDco) {
            List<Dimmer> dcos = collectDcoWithPrefixFromFiUid(rgb.getUID(), "*Dimmer", Dimmer.class);
            for (Dimmer dco : dcos) {
                // Each Dimmer level is printed in base 16, so 255 prints as "ff" and 16 as "10",
                // which lets channel values be read against the color.
                printDcoState(dco, Integer.toString(dco.getLevel(), 16));
            }
        }
    }

    /**
     * An OnOff DCO exists only in on/off mode; otherwise a speed of 0 stands for off, and a text
     * line is printed instead.
     */
    private void printVentilationStatus(CommonDeviceFunctional fi, boolean showDco) throws InvalidSyntaxException {
        // Ventilation
        Ventilation v = (Ventilation) fi;
        printFiState("isOn", v.getIsOn());
        if (showDco) {
            if (v.getIsModeOnOff()) {
                printDcoOnOffState(v.getUID());
            } else {
                printDcoState("Simulated by speed == 0");
            }

        }

        printFiState("speed", v.getSpeed());
        if (showDco) {
            // TODO the printDcoState (dco) is not correct
            switch (v.getFanLevelIndicationType()) {
                case ONOFF:
                    List<OnOff> dcoOnOffs = collectDcoFromFiUid(v.getUID(), OnOff.class);
                    for (OnOff dcoOnOff : dcoOnOffs) {
                        printDcoState(dcoOnOffs, dcoOnOff.getOn());
                    }
                    break;
                case PERCENTAGE:
                    Dimmer dcoPercentage = collectFirstDcoFromFiUid(v.getUID(), Dimmer.class);
                    printDcoState(dcoPercentage, dcoPercentage.getLevel());
                    break;
                case VALUE:
                    ValueState dcoValue = collectFirstDcoFromFiUid(v.getUID(), ValueState.class);
                    printDcoState(dcoValue, dcoValue.getValue());
                    break;
            }
        }
    }

    /**
     * Flow and index are each read from the first dco EnergyMeter found by uid prefix. A
     * WaterMeter adds a leak flag, which has no DCO of its own.
     */
    private void printEnergyMeterStatus(CommonDeviceFunctional fi, boolean showDco) throws InvalidSyntaxException {
        // EnergyMeter
        EnergyMeter em = (EnergyMeter) fi;
        printFiState("flow", em.getFlow());
        if (showDco) {
            // The fully qualified name is needed because the functional EnergyMeter is imported
            // under the same simple name.
            com.welvera.domovea.devices.dco.EnergyMeter dco = collectFirstDcoFromFiUid(em.getUID(), com.welvera.domovea.devices.dco.EnergyMeter.class);
            printDcoState(dco, dco.getFlow());
        }

        printFiState("index", em.getIndex());
        if (showDco) {
            com.welvera.domovea.devices.dco.EnergyMeter dco = collectFirstDcoFromFiUid(em.getUID(), com.welvera.domovea.devices.dco.EnergyMeter.class);
            printDcoState(dco, dco.getIndex());
        }

        // WaterMeter
        if (fi instanceof WaterMeter) {
            WaterMeter wm = (WaterMeter) fi;
            printFiState("leak", wm.getIsWaterLeaking());
            if (showDco) {
                printDcoState("Simulated by FI");
            }
        }
    }

    /**
     * isHeating is paired with the HotWater DCO state, and mode with the DCO mode; the two are
     * separate lookups of the same DCO.
     */
    private void printHotWaterStatus(CommonDeviceFunctional fi, boolean showDco) throws InvalidSyntaxException {
        // HotWaterSystem
        HotWaterSystem hts = (HotWaterSystem) fi;
        printFiState("isHeating", hts.getIsHeating());
        if (showDco) {
            HotWater dco = collectFirstDcoFromFiUid(hts.getUID(), HotWater.class);
            printDcoState(dco, dco.getState());
        }

        printFiState("mode", hts.getHotWaterMode());
        if (showDco) {
            HotWater dco = collectFirstDcoFromFiUid(hts.getUID(), HotWater.class);
            printDcoState(dco, dco.getMode());
        }
    }

    /**
     * The FI's decimal value is paired with the first FloatSensor DCO.
     */
    private void printDecimalSensorStatus(CommonDeviceFunctional fi, boolean showDco) throws InvalidSyntaxException {
        // DecimalSensor
        DecimalSensor hts = (DecimalSensor) fi;
        printFiState("value", hts.getDecimalValue());
        if (showDco) {
            FloatSensor dco = collectFirstDcoFromFiUid(hts.getUID(), FloatSensor.class);
            printDcoState(dco, dco.getSensorFloatValue());
        }
    }

    /**
     * Rain uses a BooleanState DCO, not the OnOff DCO used by the other boolean items.
     */
    private void printRainSensorStatus(CommonDeviceFunctional fi, boolean showDco) throws InvalidSyntaxException {
        // RainSensor
        RainSensor hts = (RainSensor) fi;
        printFiState("isRaining", hts.getIsRaining());
        if (showDco) {
            printDcoBooleanStateState(hts.getUID());
        }
    }

    /**
     * The FI value is labelled isEnabled but read from getPriorityMode. The DCO class is fully
     * qualified because of the imported functional Priority.
     */
    private void printPriorityStatus(CommonDeviceFunctional fi, boolean showDco) throws InvalidSyntaxException {
        // Priority
        Priority p = (Priority) fi;
        printFiState("isEnabled", p.getPriorityMode());
        if (showDco) {
            com.welvera.domovea.devices.dco.Priority dco = collectFirstDcoFromFiUid(p.getUID(), com.welvera.domovea.devices.dco.Priority.class);
            printDcoState(dco, dco.getIsEnabled());
        }
    }

    /**
     * The socket, pulse, on/off and binary sensor printers share printDcoOnOffState for their DCO
     * line.
     */
    private void printSwitchedSocketStatus(CommonDeviceFunctional fi, boolean showDco) throws InvalidSyntaxException {
        // SwitchedSocket
        SwitchedSocket s = (SwitchedSocket) fi;
        printFiState("isOn", s.getIsOn());
        if (showDco) {
            printDcoOnOffState(s.getUID());
        }
    }

    private void printGenericDevicePulseStatus(CommonDeviceFunctional fi, boolean showDco) throws InvalidSyntaxException {
        // GenericDevicePulse
        GenericDevicePulse g = (GenericDevicePulse) fi;
        printFiState("isOn", g.getIsOn());
        if (showDco) {
            printDcoOnOffState(g.getUID());
        }
    }

    private void printGenericDeviceOnOffStatus(CommonDeviceFunctional fi, boolean showDco) throws InvalidSyntaxException {
        // GenericDeviceOnOff
        GenericDeviceOnOff g = (GenericDeviceOnOff) fi;
        printFiState("isOn", g.getIsOn());
        if (showDco) {
            printDcoOnOffState(g.getUID());
        }
    }

    /**
     * The sensor's boolean state is printed under the isOn label and paired with an OnOff DCO.
     */
    private void printBinarySensorStatus(CommonDeviceFunctional fi, boolean showDco) throws InvalidSyntaxException {
        // BinarySensor
        BinarySensor g = (BinarySensor) fi;
        printFiState("isOn", g.getBooleanState());
        if (showDco) {
            printDcoOnOffState(g.getUID());
        }
    }

    // TODO on off should be replace by generic boolean
    private void printDcoOnOffState(String uid) throws InvalidSyntaxException {
        // Takes the first OnOff service whose uid starts with the given FI uid.
        OnOff dco = collectFirstDcoFromFiUid(uid, OnOff.class);
        printDcoState(dco, dco.getOn());
    }

    private void printDcoBooleanStateState(String uid) throws InvalidSyntaxException {
        // Same lookup as printDcoOnOffState, but for a BooleanState DCO.
        BooleanState dco = collectFirstDcoFromFiUid(uid, BooleanState.class);
        printDcoState(dco, dco.getState());
    }

    /**
     * Prints the property as a header with the FI value indented below it, so the DCO line printed
     * next sits under it at the same depth and forms a FI/DCO pair.
     */
    private void printFiState(String property, Object value) {
        println("   -- [%s]", property);
        println("      ---  FI:  %s", value);
    }

    /**
     * Prints "not found" in place of the value when no DCO object was passed.
     */
    private void printDcoState(Object dco, Object value) {
        printDcoState(dco != null ? value : "not found");
    }

    /**
     * Also used directly for fixed text where the state has no DCO, such as the simulated
     * ventilation and leak lines.
     */
    private void printDcoState(Object value) {
        println("      ---  DCO: %s", value);
    }
}
