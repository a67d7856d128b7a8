/*
 * OSGi component that reads and rewrites a network interfaces file written in auto/iface stanzas,
 * and chooses between two such files under /etc/network/ on every call. Reading parses each line
 * by its first word into NetworkInterface objects, one per "auto" block. It fills each object's
 * MAC address from the live system interface and returns only the br0 interface when one is
 * present. Writing copies every block except the target interface's, appends a freshly built block
 * for it, truncates and rewrites the file, then posts a change event. Both directions need
 * ioManager bound, since the file choice depends on the network switch state.
 */
package com.hg.osgi.fwk.services.network.impl;

import com.hg.osgi.fwk.services.inputsoutputs.InputsOutputsManager;
import com.hg.osgi.fwk.services.inputsoutputs.NetworkSwitchState;
import com.hg.osgi.fwk.services.network.NetworkInterface;
import com.hg.osgi.fwk.services.network.NetworkInterfaceManager;
import com.hg.osgi.fwk.services.network.exception.NetworkInterfaceException;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class NetworkInterfaceManagerImpl implements NetworkInterfaceManager {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Injected by the component runtime through bindIoManager; getPathOfflineInterface
     * dereferences it on every read and write.
     */
    @Reference
    private InputsOutputsManager ioManager;

    @Reference
    private EventAdmin eventAdmin;


    /**
     * Resolves the interfaces file path and is set to the platform default file system in the
     * constructor.
     */
    private FileSystem fs;

    public NetworkInterfaceManagerImpl() {
        fs = FileSystems.getDefault();
    }

    @Override
    public List<NetworkInterface> readOfflineInterfaces() throws NetworkInterfaceException {
        final List<NetworkInterface> interfaces = new ArrayList<NetworkInterface>();
        final Path sourcePath = getPathOfflineInterface();
        try (final BufferedReader reader = Files.newBufferedReader(sourcePath, Charset.defaultCharset())) {
            processInterfaceFile(reader, interfaces);
        } catch (final IOException | IllegalArgumentException e) {
            throw new NetworkInterfaceException("Error while reading interfaces from file " + sourcePath.toString(), e);
        }
        return filterActiveInterfaces(interfaces);
    }

    private void checkInterface(final NetworkInterface iface) {
        if(iface == null) {
            throw new IllegalArgumentException("No currentInterface");
        }
    }

    /**
     * Works as a small state machine: currentInterface is the block being filled, each "auto" line
     * saves the previous block and starts a new one, and the call after the loop saves the last
     * block.
     */
    private void processInterfaceFile(final BufferedReader reader, final List<NetworkInterface> interfaces) throws IOException, IllegalArgumentException {
        String line = null;
        NetworkInterface currentInterface = null;

        while ((line = reader.readLine()) != null) {
            final String firstWord = getFirstWord(line);
            switch (firstWord) {
                case "auto":
                    addInterface(interfaces, currentInterface);
                    // The name is the second space-separated token, e.g. "auto eth0" gives "eth0".
                    final String name = line.split(" ")[1];
                    currentInterface = new NetworkInterface();
                    currentInterface.setName(name);
                    break;
                case "iface":
                    // For "iface eth0 inet dhcp" token 3 is "dhcp", which sets auto configuration;
                    // "static" or any other method sets it false.
                    final String dhcp = line.split(" ")[3];
                    checkInterface(currentInterface);
                    currentInterface.setIpAutoConfiguration(dhcp.equals("dhcp"));
                    break;
                case "address":
                    final String ipAddress = line.split(" ")[1];
                    checkInterface(currentInterface);
                    currentInterface.setIpAddress(ipAddress);
                    break;
                case "netmask":
                    final String netmask = line.split(" ")[1];
                    checkInterface(currentInterface);
                    currentInterface.setSubnetMask(netmask);
                    break;
                case "gateway":
                    final String gateway = line.split(" ")[1];
                    checkInterface(currentInterface);
                    currentInterface.setDefaultGateway(gateway);
                    break;
                case "dns-nameservers":
                    setDnsValue(line, currentInterface);
                    break;
                // Comment lines are ignored only when "#" stands as its own word; "#auto eth0"
                // also reaches default and is ignored.
                case "#":
                default:
                    break;
            }
        }
        addInterface(interfaces, currentInterface);
    }

    private void setDnsValue(final String line, final NetworkInterface currentInterface) {
        final String[] splits = line.split(" ");
        if(splits.length > 1) {
            String dns = splits[1];
            if(splits.length > 2) {
                dns = dns + "," + splits[2];
            }
            currentInterface.setUserDns(dns);
        }
    }


    /**
     * Tabs are removed anywhere in the line, so only tab indentation is recognised. A line
     * indented with spaces yields "" as its first word and is ignored, and a line made only of
     * spaces splits to an empty array, which also returns "".
     */
    private String getFirstWord(String line) {
        line = line.replace("\t", "");
        final String lineSplit[] = line.split(" ");
        if(lineSplit.length > 0) {
            return lineSplit[0];
        }
        return "";
    }

    /**
     * DNS auto configuration is derived here: it is true when no user DNS was read, so a block
     * without a dns-nameservers line is treated as DNS automatic.
     */
    private void addInterface(final List<NetworkInterface> interfaces, final NetworkInterface currentInterface) {
        if (currentInterface != null) {
            final String serverMACAddress = getMacAddress(currentInterface.getName());
            currentInterface.setServerMACAddress(serverMACAddress);
            currentInterface.setDnsAutoConfiguration(currentInterface.getUserDns() == null || currentInterface.getUserDns().isEmpty());
            interfaces.add(currentInterface);
        }
    }

    /**
     * When any interface is named br0, a new list holding only the first br0 is returned;
     * otherwise the full parsed list is returned unchanged.
     */
    private List<NetworkInterface> filterActiveInterfaces(final List<NetworkInterface> interfaces) {
        for (final NetworkInterface offlineInterface : interfaces) {
            if (offlineInterface.getName().equals("br0")) {
                final List<NetworkInterface> finalList = new ArrayList<NetworkInterface>();
                finalList.add(offlineInterface);
                return finalList;
            }
        }
        return interfaces;
    }

    private Path getPathOfflineInterface() {
        final String filename;
        // A ROUTER switch state selects interfaces-installer; every other state selects
        // interfaces-normal.
        if (ioManager.getNetworkSwitchState().equals(NetworkSwitchState.ROUTER)) {
            filename = "interfaces-installer";
        } else {
            filename = "interfaces-normal";
        }
        return fs.getPath("/etc/network/", filename);
    }

    /**
     * Returns null when the system has no interface of that name, when it has no hardware address,
     * or after logging a SocketException.
     */
    private String getMacAddress(final String name) {
        try {
            final java.net.NetworkInterface network = java.net.NetworkInterface.getByName(name);
            if(network == null) {
                return null;
            }
            final byte[] mac = network.getHardwareAddress();
            if(mac == null) {
                return null;
            }

            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mac.length; i++) {
                // %02X prints each byte as two unsigned uppercase hex digits, with a colon after
                // every byte but the last, e.g. bytes 0x00, 0x1A, 0xAB give "00:1A:AB".
                sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? ":" : ""));
            }
            return sb.toString();
        } catch (final SocketException e) {
            logger.error("Error while getting mac adddress for interface " + name, e);
        }
        return null;
    }

    @Override
    public void writeOfflineInterface(final NetworkInterface networkInterface) throws NetworkInterfaceException {
        // An empty Hashtable means the change event carries no properties.
        writeOfflineInterface(networkInterface, new Hashtable<String, Object>());
    }

    @Override
    public void writeOfflineInterface(final NetworkInterface networkInterface, final Dictionary<String, Object> properties) throws NetworkInterfaceException {
        // The file must already exist: it is read first, and the WRITE option without CREATE would
        // not create it.
        final Path sourcePath = getPathOfflineInterface();
        final List<String> newFileContent = new ArrayList<>();
        // Old content is collected before the new block is appended, so the updated interface
        // always ends up as the last block in the file.
        filterNonModifiedContent(networkInterface, sourcePath, newFileContent);
        addNewContent(networkInterface, newFileContent);

        try {
            Files.write(sourcePath, newFileContent, Charset.defaultCharset(), StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (final IOException e) {
            throw new NetworkInterfaceException("Error while writing interfaces to file " + sourcePath.toString(), e);
        }
        // Posted only after a successful write; postEvent delivers the event asynchronously.
        eventAdmin.postEvent(new Event("com/welvera/osgi/fw/system/networkEvent/CHANGED", properties));
    }

    /**
     * Lines are written in the format processInterfaceFile reads back, with setting lines indented
     * by a tab. Static address, netmask and gateway lines are written only for non-DHCP
     * interfaces, and only for non-null values.
     */
    private void addNewContent(final NetworkInterface networkInterface, final List<String> newFileContent) {
        String lineAuto = "auto " + networkInterface.getName();
        newFileContent.add(lineAuto);

        String lineIface = "iface " + networkInterface.getName() + " inet ";
        if (networkInterface.isIpAutoConfiguration()) {
            lineIface += "dhcp";
        } else {
            lineIface += "static";
        }
        newFileContent.add(lineIface);
        if (!networkInterface.isIpAutoConfiguration()) {
            if (networkInterface.getIpAddress() != null) {
                String lineAddress = "\taddress " + networkInterface.getIpAddress();
                newFileContent.add(lineAddress);
            }

            if (networkInterface.getSubnetMask() != null) {
                String lineMask = "\tnetmask " + networkInterface.getSubnetMask();
                newFileContent.add(lineMask);
            }

            if (networkInterface.getDefaultGateway() != null) {
                String lineGateway = "\tgateway " + networkInterface.getDefaultGateway();
                newFileContent.add(lineGateway);
            }
        }
        if (!networkInterface.isDnsAutoConfiguration() && networkInterface.getUserDns() != null) {
            String lineDns = "\tdns-nameservers ";
            lineDns += networkInterface.getUserDns().replace(',',  ' ');
            newFileContent.add(lineDns);
        }
    }

    /**
     * Filter out the old content of the interface
     * @param networkInterface
     * @param sourcePath
     * @param newFileContent
     * @throws NetworkInterfaceException
     */
    private void filterNonModifiedContent(final NetworkInterface networkInterface, final Path sourcePath, final List<String> newFileContent) throws NetworkInterfaceException {
        try (final BufferedReader reader = Files.newBufferedReader(sourcePath, Charset.defaultCharset())) {

            String line = null;
            boolean modifiedInterface = false;
            while ((line = reader.readLine()) != null) {
                if (!modifiedInterface) {
                    // Only the block whose "auto" line names exactly this interface is dropped.
                    if (line.equals("auto " + networkInterface.getName()) || line.startsWith("auto " + networkInterface.getName() + " ")) {
                        // From here every line is dropped, including blank and comment lines,
                        // until the next line starting with "auto".
                        modifiedInterface = true;
                    } else {
                        newFileContent.add(line);
                    }
                } else if (line.startsWith("auto")) {
                    modifiedInterface = false;
                    newFileContent.add(line);
                }
            }
        } catch (final IOException e) {
            throw new NetworkInterfaceException("Error while reading interfaces from file " + sourcePath.toString(), e);
        }
    }

    protected void bindIoManager(final InputsOutputsManager ioManager) {
        this.ioManager = ioManager;
    }

    protected void unbindIoManager(final InputsOutputsManager ioManager) {
        // Clears the reference only if it is the same instance, so a replacement service bound
        // before this unbind stays in place.
        if (this.ioManager == ioManager) {
            this.ioManager = null;
        }
    }

    protected void bindEventAdmin(final EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(final EventAdmin eventAdmin) {
        // Same identity check as unbindIoManager, so a newer EventAdmin is not cleared by the
        // unbind of an older one.
        if (this.eventAdmin == eventAdmin) {
            this.eventAdmin = null;
        }
    }
}
