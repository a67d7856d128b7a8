/*
 * Writes a plain-text report of the peripherals and peripheral descriptors that the
 * PeripheralAdmin service currently holds, as a Felix inventory printer. Each print call looks the
 * admin service up again through the bundle context. It then writes one status summary line, a
 * block for each peripheral and a block for each descriptor, using Common to turn numeric codes
 * into words. Missing string values are shown as "---". The format and zip arguments are never
 * consulted, so every request gets the same text.
 */
package com.zalnoren.mbs.impl.services.peripheral.inventory;

import com.zalnoren.mbs.services.peripheral.DefaultPeripheralDescriptor;
import com.zalnoren.mbs.services.peripheral.DriverElementInfo;
import com.zalnoren.mbs.services.peripheral.DriverError;
import com.zalnoren.mbs.services.peripheral.DriverInfo;
import com.zalnoren.mbs.services.peripheral.Peripheral;
import com.zalnoren.mbs.services.peripheral.PeripheralAdmin;
import com.zalnoren.mbs.services.peripheral.PeripheralDescriptor;
import com.zalnoren.mbs.services.peripheral.PeripheralError;

import java.io.PrintWriter;

import org.apache.felix.inventory.Format;
import org.apache.felix.inventory.InventoryPrinter;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Inventory printer listing the peripherals and descriptors
 * known to the PeripheralAdmin service.
 * 
 */
class Printer implements InventoryPrinter {

    /**
     * Activator registers the printer with these values as its inventory name and title
     * properties.
     */
    public static final String NAME = "Peripheral";
    public static final String TITLE = "Peripheral";
    
    /**
     * Indent levels for nested report lines, each wider than the last: entry header, entry fields,
     * sub-fields, and driver element fields.
     */
    private static final String INDENT = "   ";
    private static final String INDENT2 = "       ";
    private static final String INDENT3 = "           ";
    private static final String INDENT4 = "              ";

    /**
     * Bundle context
     */
    private final BundleContext bc;

    /**
     * Keeps the context that Activator supplies. Nothing is looked up here, so a printer built
     * before PeripheralAdmin exists still works once that service appears.
     */
    Printer(BundleContext _bc) {
        this.bc = _bc;
    }

    public void print(PrintWriter pw, Format format, boolean isZip) {
        // If no PeripheralAdmin is registered, or getService yields null, the method returns
        // before writing anything, so the report is simply empty.
        ServiceReference perSvcRef = bc.getServiceReference(PeripheralAdmin.class.getName());
        if (perSvcRef == null) {
            return;
        }

        PeripheralAdmin perAdmin = (PeripheralAdmin) bc.getService(perSvcRef);
        if (perAdmin == null) {
            return;
        }

        Peripheral[] peripherals = perAdmin.getPeripherals("");
        PeripheralDescriptor[] descriptors = perAdmin.getDescriptors();

        // Summary line example: 3 peripherals and 2 descriptors print "Status: 3 peripherals, 2
        // descriptors"; a null or empty array prints "no peripherals" or ", no zones" instead.
        pw.print("Status: ");
        pw.print(peripherals == null || peripherals.length == 0 ? "no peripherals" : peripherals.length
                + " peripherals");
        pw.print(descriptors == null || descriptors.length == 0 ? ", no zones" : ", " + descriptors.length
                + " descriptors");
        
        pw.println();
        
        // The header and blocks for this section are skipped entirely when there are no
        // peripherals.
        if (peripherals != null && peripherals.length > 0) {
            pw.println();
            pw.println("Peripherals:");
            for (int i = 0, size = peripherals.length; i < size; i++) {
                pw.print(INDENT);
                // The header line is the UID in parentheses followed by the readable status; for
                // example, status 1 gives "(uid), offline".
                pw.println("(" + peripherals[i].getUID() + "), " + Common.getPeripheralStatusSimple(peripherals[i].getStatus()));
                pw.print(INDENT2);
                pw.println("Persistent ID: " + (null == peripherals[i].getPersistentID() ? "---" : peripherals[i].getPersistentID()));
                pw.print(INDENT2);
                pw.println("Name: " + (null == peripherals[i].getName() ? "---" : peripherals[i].getName()));
                pw.print(INDENT2);
                // Shows the descriptor UID only when the peripheral has a descriptor and that
                // descriptor has a UID; if either is null, it prints "---".
                pw.println("Descriptor: " + (null != peripherals[i].getDescriptor() && null != peripherals[i].getDescriptor().getUID() ? peripherals[i].getDescriptor().getUID() : "---"));
                pw.print(INDENT2);
                pw.print("Error: ");
                // "Error: " is left open on its line. With an error, the line is ended and the
                // code and message follow indented; for example, code 1104 prints "Code: #1104
                // (COMMUNICATION_ERROR)". Without an error, "---" completes the same line.
                PeripheralError pe = peripherals[i].getError();
                if (null != pe) {
                    pw.println("");
                    pw.print(INDENT3);
                    pw.println("Code: #" + pe.getCode() + " (" + Common.getErrorByCode(pe.getCode()) + ")");
                    pw.print(INDENT3);
                    pw.println("Message: " + pe.getMessage());
                    
                } else {
                    pw.println("---");
                }
                pw.print(INDENT2);
                pw.println("Type: " + (null == peripherals[i].getType() ? "---" : peripherals[i].getType()));
                pw.print(INDENT2);
                pw.println("Vendor: " + (null == peripherals[i].getVendor() ? "---" : peripherals[i].getVendor()));
                pw.print(INDENT2);
                pw.println("Version: " + (null == peripherals[i].getVersion() ? "---" : peripherals[i].getVersion()));
                pw.print(INDENT2);
                pw.println("Model: " + (null == peripherals[i].getModel() ? "---" : peripherals[i].getModel()));
                pw.print(INDENT2);
                pw.println("Configured PID: " + (null == peripherals[i].getConfiguredPID() ? "---" : peripherals[i].getConfiguredPID()));
                pw.print(INDENT2);
                pw.println("Interface: " + Common.getPeripheralInterface(peripherals[i].getInterface()));
                pw.print(INDENT2);
                // Property collections are printed with their own toString, so their layout
                // depends on the collection type returned.
                pw.println("Interface Properties: " + (null == peripherals[i].getProperties() ? "---" : peripherals[i].getProperties().toString() ));
                pw.print(INDENT2);
                pw.println("Specific Properties: " + (null == peripherals[i].getSpecificProperties() ? "---" : peripherals[i].getSpecificProperties().toString() ));
                pw.println();
            }
            
        }

        // Descriptor blocks follow the same rule: the section is skipped when the array is null or
        // empty.
        if (descriptors != null && descriptors.length > 0) {
            pw.println();
            pw.println("Descriptors:");
            for (int i = 0, size = descriptors.length; i < size; i++) {
                // Driver info decides the header. With it, the UID is followed by the readable
                // driver status and then the PID/FPID and error lines. Without it, only the UID in
                // parentheses is printed, and the driver info section further down is skipped too.
                DriverInfo di = descriptors[i].getDriverInfo();
                if (null != di) {
                    pw.print(INDENT);
                    pw.println("(" + descriptors[i].getUID() + "), " + Common.getDriverinfoStatusSimple(di.getStatus()));
                    // PID, FPID
                    pw.print(INDENT2);
                    // PID and FPID are each printed only when non-null. The line is ended
                    // regardless, so when both are missing an indented blank line remains.
                    pw.print(null == di.getPID() ? "" : "PID: " + di.getPID());
                    pw.print(null == di.getFPID() ? "" : "FPID: " +  di.getFPID());
                    pw.println();
                    
                    // Unlike the peripheral block, a missing driver error prints nothing at all
                    // rather than "---".
                    DriverError de = di.getError();
                    if (null != de) {
                        pw.print(INDENT2);
                        pw.println("Error:");
                        pw.print(INDENT3);
                        pw.println("Code: #" + de.getCode() + " (" + Common.getErrorByCode(de.getCode()) + ")");
                        pw.print(INDENT3);
                        pw.println("Message: " + de.getMessage());
                    }
                } else {
                    pw.print(INDENT);
                    pw.println("(" + descriptors[i].getUID() + ")");
                }
                pw.print(INDENT2);
                pw.println("Match properties:" + (null == descriptors[i].getMatchProperties() ? "---" : descriptors[i].getMatchProperties()
                        .toString()));
                
                pw.print(INDENT2);
                pw.println("Generic properties:" + (null == descriptors[i].getProperties() ? "---" : descriptors[i].getProperties()
                        .toString()));
                
                String[] spn = descriptors[i].getSpecificPropertyNames();
                
                // The heading and list of specific property names appear only when the array is
                // non-empty.
                if (null != spn && spn.length > 0) {
                    pw.print(INDENT2);
                    pw.println("Specific property names:");
                    for (int j = 0; j < spn.length; j++) {
                        pw.print(INDENT3);
                        pw.println(spn[j]);
                    }
                }
                pw.print(INDENT2);
                pw.println("Properties:");
                // The cast requires every descriptor to be a DefaultPeripheralDescriptor; any
                // other implementation makes it throw ClassCastException, which propagates out of
                // print.
                DefaultPeripheralDescriptor dpd = (DefaultPeripheralDescriptor)descriptors[i];
                if (null != dpd) {
                     pw.print(INDENT3);
                    pw.println("Model: " + (null == dpd.getModel() ? "---" : dpd.getModel()));
                    pw.print(INDENT3);
                    pw.println("Name: " + (null == dpd.getName() ? "---" : dpd.getName()));
                    pw.print(INDENT3);
                    pw.println("Type: " + (null == dpd.getType() ? "---" : dpd.getType()));
                    pw.print(INDENT3);
                    pw.println("Vendor: " + (null == dpd.getVendor() ? "---" : dpd.getVendor()));
                    
                    pw.print(INDENT3);
                    pw.println("Version: " + (null == dpd.getVersion() ? "---" : dpd.getVersion()));
                }
                
                if (null != di) {
                    pw.print(INDENT2);
                    pw.println("Driver info:");
                    pw.print(INDENT3);
                    pw.println("Configuration properties:");
                    pw.print(INDENT4);
                    // The configuration properties go on their own line under the heading,
                    // indented one level deeper.
                    pw.print(null == di.getConfigurationProperties() ? "---" : di.getConfigurationProperties().toString());
                    pw.println();
                    
                    // Each driver element gets a block numbered from [0]. The array is read
                    // directly, so driver info with no elements must return an empty array rather
                    // than null.
                    DriverElementInfo[] dei = di.getDriverElementsInfo();
                    for (int j = 0; j < dei.length; j++) {
                        pw.print(INDENT3);
                        pw.println("Properties of driver element [" + j + "]:");
                        pw.print(INDENT4);
                        pw.println("UID: " + (null == dei[j].getUID() ? "---" : dei[j].getUID()));
                        pw.print(INDENT4);
                        pw.println("Vendor: " + (null == dei[j].getVendor() ? "---" : dei[j].getVendor()));
                        pw.print(INDENT4);
                        // Type uses the formatted constant name: for example, 0 prints
                        // "TYPE_OSGI_BUNDLE(0)", and an unknown type leaves the line as "Type: ".
                        pw.println("Type: " + Common.getDriverElementInfoFormatted(dei[j].getType()));
                        pw.print(INDENT4);
                        pw.println("Required version: " + (null == dei[j].getRequiredVersion() ? "---" : dei[j].getRequiredVersion()));
                        pw.print(INDENT4);
                        pw.println("Runtime version: " + (null == dei[j].getRuntimeVersion() ? "---" : dei[j].getRuntimeVersion()));
                        
                    }
                }

                // A blank line separates consecutive descriptor blocks.
                pw.println();
            }
            
        }

        
    }
}
