/*
 * Turns server-wide events into activity log entries. It lists the event topics this provider
 * serves and, for some topics, the event property names to keep. It splits any date configuration
 * value into a formatted date and a time-zone ID. It also builds the header items for the server:
 * the KNX individual address and connection state, whether IP and DNS settings are automatic, and
 * the cyclic discovery state and period. Network settings come from live adapters when the front
 * switch is ONLINE and from stored offline interfaces otherwise.
 */
package com.welvera.activitylogger.core;

import com.welvera.knxng.services.installation.constants.InstallationManagerConstants;
import com.welvera.txa100.easy.installation.discovery.CyclicDiscoveryManager;
import com.welvera.txa100.knx.system.KnxMediaService;
import com.hg.osgi.fwk.activitylogger.ActivityItem;
import com.hg.osgi.fwk.activitylogger.ActivityItemProvider;
import com.hg.osgi.fwk.services.datetime.DateConfiguration;
import com.hg.osgi.fwk.services.inputsoutputs.FrontSwitchState;
import com.hg.osgi.fwk.services.inputsoutputs.InputsOutputsManager;
import com.hg.osgi.fwk.services.network.NetworkInterface;
import com.hg.osgi.fwk.services.network.NetworkInterfaceManager;
import com.hg.osgi.fwk.services.network.exception.NetworkInterfaceException;
import com.hg.osgi.fwk.services.platform.HostnameEvents;
import com.hg.osgi.fwk.update.UpdateEvent;
import com.hg.osgi.fwk.update.UpdateStatus;
import com.zalnoren.mbs.services.network.NetworkAdapter;
import com.zalnoren.mbs.services.network.NetworkConnection;
import com.zalnoren.mbs.services.network.NetworkManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(ActivityItemProvider.class)
public class ServerActivityItemProviderImpl extends AbstractActivityItemProvider implements ActivityItemProvider {
    /**
     * Named after the runtime class, so a subclass would log under its own name.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Argument key used by the update result topics and the server start and stop topics.
     */
    private final static String SERVER_VERSION_LABEL = "server.version.label";
    /**
     * Value of the DHCP_mode status entry that means automatic addressing; it is compared as a
     * string, so any other value, or a missing one, counts as manual.
     */
    private final static String DHCP_AUTO = "1";
    /**
     * Connection status key for user-set DNS servers; any non-null value there makes DNS count as
     * manual.
     */
    private static final String PROPERTY_USERDNS_SERVERS = "UserDNSServers";

    @Reference
    private KnxMediaService knxMediaService;

    @Reference
    private NetworkInterfaceManager networkInterfaceManager;

    @Reference
    private InputsOutputsManager ioManager;

    @Reference
    private NetworkManager networkManager;

    @Reference
    private CyclicDiscoveryManager cyclicDiscoveryManager;

    protected static final String TAG_SERVER = "server";

    /**
     * Static and shared by every instance; the hostname and update topics are built from constants
     * so they match what those event sources publish.
     */
    private static Collection<String> topics = Arrays
            .asList("com/welvera/knxng/services/localization/visualization/STARTED",
                    "com/welvera/knxng/services/localization/visualization/STOPPED",
                    "com/welvera/knxng/services/localization/UPDATED", "com/welvera/knxng/services/localization/ERROR",
                    "com/welvera/knxng/services/localization/REFRESH", "com/welvera/knxng/services/localization/STARTED",
                    "com/welvera/knxng/services/localization/STOPPED", "com/welvera/knxng/services/media/connected",
                    "com/welvera/knxng/services/media/disconnected",
                    "com/welvera/knxng/services/requestResponse/runningState/pause",
                    "com/welvera/knxng/services/requestResponse/runningState/resume",
                    "com/welvera/knxng/services/installation/InstallationEvent/CLOSING",
                    "com/welvera/knxng/services/installation/InstallationEvent/CLOSED",
                    "com/welvera/knxng/services/installation/InstallationEvent/CLOSE_FAILED",
                    "com/welvera/knxng/services/installation/InstallationEvent/OPENING",
                    "com/welvera/knxng/services/installation/InstallationEvent/OPENED",
                    "com/welvera/knxng/services/installation/InstallationEvent/OPEN_FAILED",
                    "com/welvera/services/server/STARTED", "com/welvera/services/server/STOPPED", "com/welvera/osgi/fw/services/platformmanager/HostnameEvent/"
                        + HostnameEvents.CHANGED, "com/welvera/osgi/fw/system/networkEvent/CHANGED",
                    "com/welvera/osgi/fw/services/datetime/DateConfigurationEvent/CHANGED",
                    "com/welvera/osgi/fw/services/datetime/NTPServerConfigurationEvent/CHANGED",
                    "com/hg/osgi/fwk/system/remoteAccessEvent/UPDATED",
                    "com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/UPDATED",
                    "com/welvera/services/update/UpdateEvent/" + UpdateEvent.STARTED,
                    "com/welvera/services/update/UpdateEvent/" + UpdateStatus.DONE,
                    "com/welvera/services/update/UpdateEvent/" + UpdateStatus.FAILED,
                    "com/welvera/services/update/UpdateEvent/" + UpdateStatus.CANCELED,
                    "com/welvera/knxng/services/downloadManagerEvent/UPDATED",
                    InstallationManagerConstants.TOPIC_DELETED);

    /**
     * Maps a topic to the property names kept as arguments; topics not listed here, such as the
     * localization and installation open and close topics, get no entry.
     */
    private static Map<String, String[]> topicArguments = new HashMap<String, String[]>();

    static {
        // The key is built from the same constant used in the topics list, so the two entries must
        // stay in step.
        topicArguments.put("com/welvera/osgi/fw/services/platformmanager/HostnameEvent/" + HostnameEvents.CHANGED, new String[] {"name"});
        // Network change events keep the addressing mode, IP, gateway, subnet mask and DNS
        // servers.
        topicArguments.put("com/welvera/osgi/fw/system/networkEvent/CHANGED", new String[] {"DHCP_mode", "IP", "Gateway", "SubnetMask", "DNSServers"});
        topicArguments.put("com/welvera/osgi/fw/services/datetime/DateConfigurationEvent/CHANGED", new String[] {"message"});
        topicArguments.put("com/welvera/osgi/fw/services/datetime/NTPServerConfigurationEvent/CHANGED", new String[] {"message", "ntpserver.state.label"});
        topicArguments.put("com/hg/osgi/fwk/system/remoteAccessEvent/UPDATED", new String[] {"remote.active.label"});
        topicArguments.put("com/welvera/knxng/services/product/ProductEvent/CYCLICDISCOVERY/UPDATED", new String[] {"cyclic.discovery.activate"});
        // The DONE, FAILED and CANCELED update results all record the server version; the update
        // STARTED topic has no entry.
        topicArguments.put("com/welvera/services/update/UpdateEvent/" + UpdateStatus.DONE, new String[] {SERVER_VERSION_LABEL});
        topicArguments.put("com/welvera/services/update/UpdateEvent/" + UpdateStatus.FAILED, new String[] {SERVER_VERSION_LABEL});
        topicArguments.put("com/welvera/services/update/UpdateEvent/" + UpdateStatus.CANCELED, new String[] {SERVER_VERSION_LABEL});
        topicArguments.put("com/welvera/services/server/STARTED", new String[] {SERVER_VERSION_LABEL});
        topicArguments.put("com/welvera/services/server/STOPPED", new String[] {SERVER_VERSION_LABEL});
        topicArguments.put("com/welvera/knxng/services/downloadManagerEvent/UPDATED", new String[] {"request.processing.mode.name"});
        // Installation deletion keeps only the deleted item's Id.
        topicArguments.put(InstallationManagerConstants.TOPIC_DELETED, new String[] {"Id"});
    }

    @Override
    public Collection<String> getTopics() {
        // Returns the shared static list itself rather than a copy.
        return topics;
    }

    @Override
    protected Map<String, String[]> getTopicArguments() {
        return topicArguments;
    }

    @Override
    protected void addArgument(Map<String, String> arguments, String propName, Object argValue) {
        // A DateConfiguration value yields two arguments, date.label and timezone.label, in place
        // of propName; the recursive calls pass Strings, so they reach the superclass branch.
        if (argValue instanceof DateConfiguration) {
            DateConfiguration dateConfiguration = (DateConfiguration) argValue;
            // The pattern gives day/month/year, a colon, then 24-hour hours and minutes, formatted
            // in the JVM default time zone and not in the configured zone.
            addArgument(arguments, "date.label", new SimpleDateFormat("dd/MM/yyyy:HH:mm").format(new Date(dateConfiguration.getDateTime().getMillis())));
            addArgument(arguments, "timezone.label", dateConfiguration.getTimeZone().getID());
        } else {
            super.addArgument(arguments, propName, argValue);
        }
    }

    @Override
    public Map<String, String> getTopicsWithFilter() {
        // Returns a new empty map on every call, so no topic is registered with a filter.
        return new HashMap<String, String>();
    }

    @Override
    protected String getTag(Event event) {
        // Every event handled here gets the same server tag, whatever its topic.
        return TAG_SERVER;
    }

    @Override
    public Collection<ActivityItem> getHeaderItems() {
        // Copies the superclass header items into a new list so the items added below do not go
        // into the superclass collection.
        Collection<ActivityItem> items = new ArrayList(super.getHeaderItems());
        items.add(getHeaderItem("Individual.adress.label", knxMediaService.getPhysicalAddress().toString()));
        // Records a message key, not a boolean, so the connection state can be shown in the
        // reader's language.
        items.add(getHeaderItem("state.label", knxMediaService.isConnected() ? "connection.state.true" : "connection.state.false"));

        Collection<NetworkInterface> networkInterfaces = getNetworkInterfaces();
        // When no interface is found, the IP and DNS rows are left out rather than shown with a
        // default.
        if (!networkInterfaces.isEmpty()) {
            // Only the first interface is reported, even when several adapters qualify.
            NetworkInterface networkInterface = networkInterfaces.iterator().next();
            items.add(getHeaderItem("ip.detection.label", networkInterface.isIpAutoConfiguration() ? "configuration.auto" : "configuration.manual"));
            items.add(getHeaderItem("dns.detection.label", networkInterface.isDnsAutoConfiguration() ? "configuration.auto" : "configuration.manual"));
        }
        items.add(getHeaderItem("cyclic.discovery", cyclicDiscoveryManager.isCyclicDiscoveryEnabled() ? "yes.label" : "no.label"));
        // The period is shown in whole minutes; see getCyclicDiscoveryPeriod.
        items.add(getHeaderItem("cyclic.discovery.interval", getCyclicDiscoveryPeriod()));
        return items;
    }

    /**
     * Builds the list of network interfaces from live adapters when the front switch is ONLINE,
     * and from stored offline interfaces in any other state.
     */
    private Collection<NetworkInterface> getNetworkInterfaces() {
        Collection<NetworkInterface> networkInterfaces = new ArrayList();
        if (FrontSwitchState.ONLINE.equals(ioManager.getFrontSwitchState())) {
            NetworkAdapter[] networkAdapters = networkManager.getNetworkAdapters();
            for (NetworkAdapter adapter : networkAdapters) {
                // Keeps only adapters that are enabled, not loopback and linked, so an unplugged
                // or disabled port is not reported.
                if (adapter.isEnabled() && !adapter.isLoopback() && adapter.isLinked()) {
                    NetworkInterface networkInterface = convertNetworkAdapterToNetworkInterface(adapter);
                    networkInterfaces.add(networkInterface);
                }
            }
        } else {
            try {
                // If reading the offline interfaces fails, the error is logged and the method
                // returns the interfaces read so far, which may be none.
                networkInterfaces.addAll(networkInterfaceManager.readOfflineInterfaces());
            } catch (NetworkInterfaceException e) {
                logger.error("error while reading offline interface", e);
            }
        }
        return networkInterfaces;
    }

    /**
     * Builds a NetworkInterface holding only the two auto-configuration flags; addresses are not
     * copied.
     */
    private NetworkInterface convertNetworkAdapterToNetworkInterface(NetworkAdapter adapter) {
        NetworkInterface networkInterface = new NetworkInterface();

        // An adapter with null connections gives an interface whose flags are left at their
        // defaults.
        if (adapter.getConnections() != null) {
            List<Object> connectionsAsList = new ArrayList<>(adapter.getConnections());
            for (Object connectionObject : connectionsAsList) {
                // Each pass overwrites both flags, so when an adapter has several connections the
                // last one's status wins.
                NetworkConnection connection = (NetworkConnection) connectionObject;
                Dictionary<String, Object> currentStatus = connection.getCurrentStatus();
                networkInterface.setIpAutoConfiguration(DHCP_AUTO.equals(currentStatus.get("DHCP_mode")));
                // For example, DHCP_mode "1" with no UserDNSServers entry gives automatic DNS,
                // while DHCP_mode "1" with a UserDNSServers value gives manual DNS.
                boolean dnsAuto = getDNSAuto((String) currentStatus.get(PROPERTY_USERDNS_SERVERS), (String) currentStatus.get("DHCP_mode"));
                networkInterface.setDnsAutoConfiguration(dnsAuto);
            }
        }
        return networkInterface;
    }

    // DNS is automatic only when no user DNS servers are set and DHCP is enabled
    private boolean getDNSAuto(String userDNS, String dhcpMode) {
        return userDNS == null && DHCP_AUTO.equals(dhcpMode);
    }

    /**
     * Wraps one display value as an ActivityItem whose topic is the label key; the value is the
     * only argument.
     */
    private ActivityItem getHeaderItem(String topic, String value) {
        Map<String, String> args = new HashMap();
        args.put("", value);
        return new ActivityItem(topic, args);
    }

    private String getCyclicDiscoveryPeriod() {
        StringBuilder builder = new StringBuilder();
        // Divides by 1000 and then by 60, so the period is treated as milliseconds; integer
        // division truncates, e.g. 300000 gives "5 min" and 90000 gives "1 min".
        builder.append(String.valueOf(cyclicDiscoveryManager.getCyclicDiscoveryPeriod() / 1000 / 60)).append(" min");
        return builder.toString();
    }

    public void doHandleEvent(Event event) {
        logger.error("event handling not implemented");
    }

    protected void bindKnxMediaService(KnxMediaService knxMediaService) {
        this.knxMediaService = knxMediaService;
    }

    /**
     * Clears the field only if the service being unbound is the one held, so a replacement bound
     * before the old one is released is kept.
     */
    protected void unbindKnxMediaService(KnxMediaService knxMediaService) {
        if (this.knxMediaService == knxMediaService) {
            this.knxMediaService = null;
        }
    }

    protected void bindNetworkInterfaceManager(NetworkInterfaceManager networkInterfaceManager) {
        this.networkInterfaceManager = networkInterfaceManager;
    }

    /**
     * Same rule as unbindKnxMediaService: only the matching instance is cleared.
     */
    protected void unbindNetworkInterfaceManager(NetworkInterfaceManager networkInterfaceManager) {
        if (this.networkInterfaceManager == networkInterfaceManager) {
            this.networkInterfaceManager = null;
        }
    }

    protected void bindIoManager(InputsOutputsManager ioManager) {
        this.ioManager = ioManager;
    }

    /**
     * Same rule as unbindKnxMediaService: only the matching instance is cleared.
     */
    protected void unbindIoManager(InputsOutputsManager ioManager) {
        if (this.ioManager == ioManager) {
            this.ioManager = null;
        }
    }

    protected void bindNetworkManager(NetworkManager networkManager) {
        this.networkManager = networkManager;
    }

    /**
     * Same rule as unbindKnxMediaService: only the matching instance is cleared.
     */
    protected void unbindNetworkManager(NetworkManager networkManager) {
        if (this.networkManager == networkManager) {
            this.networkManager = null;
        }
    }

    protected void bindCyclicDiscoveryManager(CyclicDiscoveryManager cyclicDiscoveryManager) {
        this.cyclicDiscoveryManager = cyclicDiscoveryManager;
    }

    /**
     * Same rule as unbindKnxMediaService: only the matching instance is cleared.
     */
    protected void unbindCyclicDiscoveryManager(CyclicDiscoveryManager cyclicDiscoveryManager) {
        if (this.cyclicDiscoveryManager == cyclicDiscoveryManager) {
            this.cyclicDiscoveryManager = null;
        }
    }
}
