/*
 * Renders ZigBee coordinator connections, devices, ZDO descriptors, binding and neighbor tables,
 * ZCL metadata and decoded messages as console text. Most builders fill a StringBuilder with
 * labelled lines, substitute placeholder text when metadata is missing, and reuse smaller builders
 * such as appendIfNotNull and the cluster-list helpers. Parameter metadata is rendered recursively
 * by buildParameter and its entry, enumeration and dependency helpers, and long text is wrapped by
 * formatTextParagraph. Message payloads are decoded by ZCLFrameParser and printed by the private
 * buildParametersString. That method stores each scalar value in the static dependencyValues map,
 * which it passes to ZCLFrameParser.isParameterPresent for every later parameter; the map is
 * shared by all callers and this class never clears it.
 */
package com.zalnoren.mbs.impl.services.zigbee.commands;

import com.zalnoren.mbs.services.zigbee.CoordinatorConnection;
import com.zalnoren.mbs.services.zigbee.Frame;
import com.zalnoren.mbs.services.zigbee.RSSIListener;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.datatype.DataTypes;
import com.zalnoren.mbs.services.zigbee.datatype.ValidationException;
import com.zalnoren.mbs.services.zigbee.metadata.provider.AttributeDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterSectionDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.DependencyDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.DependencyEntryDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.DependencyOperationDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.DeviceDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ParameterBytesDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ParameterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ParameterEntryDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ParameterEnumerationDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ParameterListDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ParameterRecordDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ProfileDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLFrameParser;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.util.ZigBeeUtils;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrame;
import com.zalnoren.mbs.services.zigbee.zdo.BindingEntry;
import com.zalnoren.mbs.services.zigbee.zdo.NeighborTableEntry;
import com.zalnoren.mbs.services.zigbee.zdo.NodeDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.PowerDescriptor;
import com.zalnoren.mbs.services.zigbee.zdo.SimpleDescriptor;
import com.zalnoren.util.pcommands.PCommandsUtils;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public final class MessageBuilder {
    /**
     * One nesting step for parameter and dependency text; buildParameter adds it at each level, so
     * a list item inside a record sits two steps deeper than the record's name.
     */
    public static final String TAB                     = "    ";
    /**
     * Written before each dependency entry only when entries are listed under an And/Or operator;
     * single-sentence dependencies have no bullet.
     */
    public static final String DEPENDENCY_BULLET_1     = "- ";
    /**
     * Target width for formatTextParagraph. Text is cut after this many characters unless the cut
     * would split a word.
     */
    public static final int PARAGRAPH_LENGTH = 50;
    /**
     * Used by formatTextParagraph in two ways. It is the remaining length at or below which the
     * rest of the text joins the current line. It is also the fixed extension used when no
     * delimiter follows a mid-word cut.
     */
    public static final int PARAGRAPH_MAX_EXTRA = 10;

    /**
     * Decoded value per ParameterDescription, kept in insertion order and filled by the private
     * buildParametersString. Entries stay between calls and across messages. Decoding the same
     * description again replaces its value, and the map is passed to
     * ZCLFrameParser.isParameterPresent.
     */
    private static Map dependencyValues = new LinkedHashMap();

    /**
     * Spaces added for each nesting level of decoded list and record payloads. It is also the
     * indent of payload lines in buildCommandString.
     */
    private static final int FRONT_IDENT = 2;

    private MessageBuilder() {
    }

    /**
     * Emits one line for every type code DataTypes reports as supported, scanning codes -255
     * through 254. Each line has the hex code right-aligned in a 10-character field, the decimal
     * code in parentheses padded to 15 characters, then " - " and the type name.
     */
    public static String buildDatatypesString() {
        StringBuilder sb = new StringBuilder();
        for (int i = -255; i < 255; i++) {
            if (DataTypes.isTypeSupported(i)) {
                StringBuilder line = new StringBuilder();
                line.append(Util.hexInt(i, 4));
                // Inserts spaces at the front rather than appending, so hex codes of different
                // lengths right-align. A 6-character hex string gains 4 leading spaces.
                while (line.length() < 10) {
                    line.insert(0, ' ');
                }
                line.append('(').append(i).append(')');
                // Only pads and never truncates. A decimal part that pushes the line past 15
                // characters shifts the name column for that line.
                while (line.length() < 15) {
                    line.append(' ');
                }

                line.append(" - ").append(DataTypes.typeToString(i)).append('\n');

                sb.append(line);
            }
        }

        return sb.toString();
    }

    /**
     * Builds the "controller at port" header from buildSimpleConnectionInfo, followed by each
     * connection property on its own tab-indented line in the Dictionary's enumeration order.
     */
    public static String buildDetailedConnectionString(CoordinatorConnection cc) {
        StringBuilder sb = new StringBuilder();
        sb.append(buildSimpleConnectionInfo(cc)).append(':');

        Dictionary props = cc.getConnectionProperties();
        
        // With no properties the header already built is discarded, and only the placeholder text
        // is returned.
        if (props == null) {
            return "Missing properties!";
        }

        Enumeration keys = props.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = props.get(key);
            // Properties whose value is null or prints as an empty string are left out, so blank
            // settings do not produce "key = " lines.
            if(value != null && value.toString().length() > 0) {
                sb.append("\n\t").append(key).append(" = ").append(value);
            }
        }
        
        return sb.toString();
    }

    /**
     * Numbered table of connections starting at 1, one per line, with no newline after the last
     * row. Every element must be a CoordinatorConnection, or the cast throws ClassCastException.
     */
    public static String buildConnectionsString(Object[] services) {
        StringBuilder sb = new StringBuilder(100);

        sb.append("#    " + "Friendly name                 " + "Comm Port\n"
                + "--------------------------------------------\n");

        for (int i = 0; i < services.length; i++) {
            // The int addition is evaluated before string concatenation, so i = 0 gives "1    ".
            // The gap shrinks from four spaces to three at 10, which keeps the name column at five
            // characters for numbers up to 99.
            sb.append(i + 1 + (i + 1 > 9 ? "   " : "    "));

            sb.append(buildShortConnectionString((CoordinatorConnection) services[i]));

            if (i != services.length - 1) {
                sb.append('\n');
            }
        }

        return sb.toString();
    }

    /**
     * Returns a string with the friendly name padded to 30 characters, followed by
     * the comm port.
     *
     * @param cc the connection object
     * @return the desired string representation
     */
    public static String buildShortConnectionString(CoordinatorConnection cc) {
    	// Both "friendlyName" and "commPort" are cast to String, so a property of another type
    	// throws ClassCastException.
    	String id;
    	Dictionary props = cc.getConnectionProperties();
        if (props == null) {
            return "Missing properties!";
        }

    	id = (String) props.get("friendlyName");
        StringBuilder sb = new StringBuilder();
    	sb.append(id != null ? id : "Missing friendly name");
        // Pads the name to 30 characters but does not shorten it, so a longer name pushes the port
        // column right. A missing commPort is appended by StringBuilder as the text "null".
        while (30 - sb.length() > 0) {
            sb.append(' ');
        }
        String commPort = (String) props.get("commPort");
        sb.append(commPort);
        return sb.toString();
    }

    /**
     * Joins the values with ", ", for example {1, 2, 3} gives "1, 2, 3". At least one element is
     * required: for an empty array the last-element index is -1 and the access throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String arrayToString(int[] arr) {
        StringBuilder buff = new StringBuilder();
        for (int i = 0; i < arr.length - 1; i++) {
            buff.append(arr[i]).append(", ");
        }
        buff.append(arr[arr.length - 1]);
        return buff.toString();
    }

    /**
     * Lists each cluster as hex ID and name on its own line, indented by two tabs and separated by
     * commas. Null or empty input returns null, so appendIfNotNull drops the whole labelled line.
     * The leading newline puts the first cluster under its label.
     */
    public static String buildClustersInfoString(int[] clusterIDs, ZCLMetaDataService zclMD) {
        if (null == clusterIDs
                || 0 == clusterIDs.length) {
            return null;
        }
        StringBuilder clutsersInfo = new StringBuilder();
        clutsersInfo.append("\n\t\t");
        int lastIndex = clusterIDs.length - 1;
        for (int i = 0; i <= lastIndex; i++) {
            clutsersInfo.append(buildClusterInfoString(clusterIDs[i], zclMD));
            if (i != lastIndex) {
                clutsersInfo.append(",\n\t\t");
            }
        }
        return clutsersInfo.toString();
    }

    /**
     * Same layout as the metadata overload but shows only the hex ID. buildSimpleDescriptorString
     * uses it when the endpoint's profile has no description.
     */
    public static String buildClustersInfoString(int[] clusterIDs) {
        if (null == clusterIDs
                || 0 == clusterIDs.length) {
            return null;
        }
        StringBuilder clutsersInfo = new StringBuilder();
        clutsersInfo.append("\n\t\t");
        int lastIndex = clusterIDs.length - 1;
        for (int i = 0; i <= lastIndex; i++) {
            clutsersInfo.append(Util.hexInt(clusterIDs[i], 6));
            if (i != lastIndex) {
                clutsersInfo.append(",\n\t\t");
            }
        }
        return clutsersInfo.toString();
    }

    /**
     * A null description and a description with a null name both print "No Metadata".
     * Integer.MAX_VALUE is passed as the second lookup argument, as in the other general-cluster
     * lookups in this class.
     */
    public static String buildClusterInfoString(int clusterID, ZCLMetaDataService zclMD) {
        StringBuilder clusterInfo = new StringBuilder();

        clusterInfo.append(Util.hexInt(clusterID, 6));

        final ClusterDescription clusterDescription = zclMD.getGeneralClusterDescription(clusterID,
                Integer.MAX_VALUE);
        String clusterName = (clusterDescription != null) ? clusterDescription.getName() :
            "No Metadata";
        if (clusterName == null)
            clusterName = "No Metadata";
        clusterInfo.append(" (").append(clusterName).append(')');
        return clusterInfo.toString();
    }

    /**
     * The profile lookup selects between two layouts. With a profile description it shows the
     * profile name, a Device Id line with the device name, and named clusters. Without one it
     * shows only the raw profile ID in hex, leaves out the Device Id line, and lists clusters as
     * bare hex IDs.
     */
    public static String buildSimpleDescriptorString(SimpleDescriptor simpleDescriptor, ZCLMetaDataService zclMD) {
        StringBuilder sb= new StringBuilder(40);

        sb.append("\nSimple descriptor: ");
        appendIfNotNull(sb, "\tEndpoint: ", Integer.toString(simpleDescriptor.getEndpoint()));
        final ProfileDescription profileDescription = zclMD.getProfileDescription(simpleDescriptor.getApplicationProfileId());
        // These two tests on profileDescription act as an if/else. Only the second branch adds the
        // Device Id line.
        if (profileDescription == null) {
            // Print profileId if description is null
            sb.append('\n').append("\tProfile Id: ").append(Util.hexInt(simpleDescriptor.getApplicationProfileId(), 6));
        }
        if (profileDescription != null) {
            appendIfNotNull(sb, "\tProfile Id: ", Util.hexInt(profileDescription.getIdentifier(), 6) + " (" + profileDescription.getName() + ")");
            appendIfNotNull(sb, "\tDevice Id: ", Util.hexInt(simpleDescriptor.getApplicationDeviceId(), 6) + " (" + Util.getDeviceName(profileDescription, simpleDescriptor) + ")");
        }
        appendIfNotNull(sb, "\tDevice version: ", Integer.toString(simpleDescriptor.getApplicationDeviceVersion()));

        appendIfNotNull(sb, "\tIn cluster count: ", String.valueOf(simpleDescriptor.getApplicationInputClusterCount()));
        // A descriptor with no input clusters makes the list builder return null, so the "In
        // clusters" line is dropped while the count line above it still appears.
        if (profileDescription != null) {
            appendIfNotNull(sb, "\tIn clusters: ", buildClustersInfoString(simpleDescriptor.getInputClusterList(), zclMD));
        } else {
            appendIfNotNull(sb, "\tIn clusters: ", buildClustersInfoString(simpleDescriptor.getInputClusterList()));
        }

        appendIfNotNull(sb, "\tOut cluster count: ", String.valueOf(simpleDescriptor.getApplicationOutputClusterCount()));
        if (profileDescription != null) {
            appendIfNotNull(sb, "\tOut clusters: ", buildClustersInfoString(simpleDescriptor.getOutputClusterList(), zclMD));
        } else {
            appendIfNotNull(sb, "\tOut clusters: ", buildClustersInfoString(simpleDescriptor.getOutputClusterList()));
        }
        return sb.append('\n').toString();
    }

    /**
     * Every builder that uses this helper starts each item with a newline, so their output begins
     * with a line break rather than ending with one. A null value drops the prefix as well, which
     * is how optional sections disappear.
     */
    private static void appendIfNotNull(StringBuilder buffer, String prefix, String value) {
        if (null == value) {
            return;
        }
        buffer.append('\n').append(prefix).append(value);
    }

    /**
     * Each entry becomes an indented block with source, mode, destination and cluster. An empty
     * array prints a single message, and a null array throws NullPointerException at the length
     * check.
     */
    public static String buildBindingEntriesString(BindingEntry[] bindingEntries) {
        StringBuilder bindEntryInfo = new StringBuilder();
        if (0 == bindingEntries.length) {
            bindEntryInfo.append("No binding entries!");
        } else {
            int lastIndex = bindingEntries.length - 1;
            for (int i = 0; i <= lastIndex; i++) {
                BindingEntry currentEntry = bindingEntries[i];
                bindEntryInfo.append("   Binding entry:\n      Source address: ");
                bindEntryInfo.append(ByteUtils.bytesToHexString(currentEntry.getSourceIEEEAddress()));
                bindEntryInfo.append("\n      Source end point: ");
                bindEntryInfo.append(currentEntry.getSourceEndpoint());
                bindEntryInfo.append("\n      Binding mode: ");
                String bindingMode = null;
                switch (currentEntry.getBindingMode()) {
                    case 0:
                        bindingMode = "One-to-one";
                        break;
                    case 1:
                        bindingMode = "One-to-many";
                        break;
                    default:
                        bindingMode = "Unknown";
                }
                bindEntryInfo.append(bindingMode);
                bindEntryInfo.append("\n      Destination address: ");
                bindEntryInfo.append(ByteUtils.bytesToHexString(currentEntry.getDestinationAddress()));
                // For mode 1 the first two destination bytes are combined high byte first. For
                // example, 0x01 0x02 gives 1 * 256 + 2 = 258. This step requires at least two
                // address bytes.
                if (currentEntry.getBindingMode() == 1) {
                    bindEntryInfo.append("\n      Destination (group) address integer value: ");

                    byte[] address = currentEntry.getDestinationAddress();
                    bindEntryInfo.append(Integer.toString(
                            address[0] << 8
                                    | (address[1] & 0xFF)));
                }
                // Only mode 0 gets an endpoint line. Mode 1 gets the integer line above instead,
                // and any other mode gets neither.
                if (currentEntry.getBindingMode() == 0) {
                    bindEntryInfo.append("\n      Destination endpoint: ").append(currentEntry.getDestinationEndpoint());
                }
                bindEntryInfo.append("\n      Cluster id: ").append(Util.hexInt(currentEntry.getClusterId(), 6));
                if (i != lastIndex) {
                    bindEntryInfo.append('\n');
                }
            }
        }
        return bindEntryInfo.toString();
    }

    /**
     * With in true it lists received command IDs and their descriptions, otherwise generated ones.
     * It returns null for a null section or an empty ID list so the caller's label is dropped, and
     * commands without a description print "No Info".
     */
    private static String buildShortCommandsString(ClusterSectionDescription csd, boolean in) {
        if (csd == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int[] commands = in ? csd.getReceivedCommandIds() : csd.getGeneratedCommandIds();
        if (commands == null || commands.length == 0) {
            return null;
        }

        for (int i= 0; i < commands.length; i++) {
            sb.append("\n\t\t").append(Util.hexInt(commands[i], 4)).append(" (");
            final CommandDescription cmd = in ? csd.getReceivedCommandDescription(commands[i]) :
                    csd.getGeneratedCommandDescription(commands[i]);
            String name = cmd == null ? "No Info" : cmd.getName();
            sb.append(name).append(')');
        }
        
        return sb.toString();
    }
    
    /**
     * Attribute counterpart of buildShortCommandsString: one "hex (name)" line per attribute ID.
     * It returns null when there is no section or no attributes.
     */
    private static String buildShortAttributesString(ClusterSectionDescription csd){
        if (csd == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int[] attributes = csd.getAttributeIds();
        if (attributes == null || attributes.length == 0) {
            return null;
        }

        for (int i = 0; i < attributes.length; i++) {
            sb.append("\n\t\t").append(Util.hexInt(attributes[i], 6)).append(" (");
            final AttributeDescription ad = csd.getAttributeDescription(attributes[i]);
            String name = ad == null ? "No Info" : ad.getName();
            sb.append(name).append(')');
        }

        return sb.toString();
    }

    /**
     * Renders each description at the given indent through buildParameter and adds a final
     * newline. A null array returns null and drops the caller's label, while an empty array
     * returns "\n", so the label still appears.
     */
    public static String buildParametersString(ParameterDescription[] parameterDescriptions, String indent){
        if (parameterDescriptions == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < parameterDescriptions.length; i++){
            sb.append(buildParameter(parameterDescriptions[i], indent));
        }

        return sb.append('\n').toString();
    }

    /**
     * The description must be a ParameterEntryDescription. For container types, a structure lists
     * all of its children, while every other container shows only its first child as the element
     * pattern. For plain types it shows the data type and any minimum, maximum and default values
     * that are set.
     */
    private static void buildParameterEntry(StringBuilder sb, ParameterDescription parameterDescription, String indent) {
        int dataType = ((ParameterEntryDescription)parameterDescription).getDataType();

        if (DataTypes.isContainerType(dataType)) {
            ParameterEntryDescription[] childEntries = ((ParameterEntryDescription)parameterDescription).getChildEntries();

            // 76 (0x4C) is the structure data type
            if (dataType == 76) {
                    if (childEntries != null && childEntries.length > 0) {
                        sb.append('\n').append(indent).append("Child Entries:");
                        for (int i = 0; i < childEntries.length; i++) {
                            sb.append(buildParameter(childEntries[i], indent + TAB));
                        }
                    } else {
                        sb.append('\n').append(indent + TAB).append("No meta data found for the specified parameter.");
                    }
            } else {
                sb.append('\n').append(indent).append("Entry Elements: ");
                if (childEntries != null && childEntries.length > 0) {
                    sb.append(buildParameter(childEntries[0], indent + TAB));
                } else {
                    sb.append('\n').append(indent + TAB).append("No meta data found for the specified parameter.");
                }
            }

        } else {
            // Type code 255 produces no "Data type" line, but the minimum, maximum and default
            // lines below are still added when set.
            if (dataType != 255) {
                sb.append('\n').append(indent).append("Data type: ").append(DataTypes.typeToString(dataType));
            }

            // Each bound is printed through toString only when present, so an entry with no bounds
            // adds nothing beyond the type line.
            Object value = null;
            value = ((ParameterEntryDescription) parameterDescription).getMinValue();
            if(value != null)
                sb.append('\n').append(indent).append("Minimum value: ").append(value.toString());
            value = ((ParameterEntryDescription)parameterDescription).getMaxValue();
            if(value != null)
                sb.append('\n').append(indent).append("Maximum value: ").append(value.toString());
            value = ((ParameterEntryDescription)parameterDescription).getDefaultValue();
            if(value != null)
                sb.append('\n').append(indent).append("Default value: ").append(value.toString());
        }
    }

    /**
     * Writes "Enumeration" straight after the "Parameter type: " label that buildParameter has
     * just appended. It then adds a single-value table and a range table, each only when its
     * enumeration has elements.
     */
    private static void buildParameterEnumeration(StringBuilder sb, ParameterDescription parameterDescription, String indent) {
        sb.append("Enumeration");
        ParameterEnumerationDescription enumerationDescription = (ParameterEnumerationDescription) parameterDescription;
        Enumeration keys = enumerationDescription.getEnumeratedKeys();
        Enumeration ranges = enumerationDescription.getEnumeratedRangeKeys();

        if(keys != null && keys.hasMoreElements()) {
            sb.append('\n').append(indent).append("Single Value Keys:").
                append(listKeyLabelTable(keys, enumerationDescription, indent + TAB));
        }

        if(ranges != null && ranges.hasMoreElements()){
            sb.append('\n').append(indent).append("Range Keys:").
                append(listKeyLabelTable(ranges, enumerationDescription, indent + TAB));

        }
    }

    /**
     * Core of the recursive metadata rendering. The name sits at startPosition, and every detail
     * below it is one TAB deeper. Lists, records and structure entries call back into this method
     * with a further TAB, so nesting depth equals indentation depth.
     */
    private static String buildParameter(ParameterDescription    parameterDescription,
                                         String startPosition){
        StringBuilder sb = new StringBuilder();
        // A null name writes no name line, so the block starts directly with its details.
        appendIfNotNull(sb, startPosition, parameterDescription.getName());

        startPosition += TAB;
        if (parameterDescription.getDescription() != null) {
                sb.append('\n').append(startPosition);
                // The description is wrapped to PARAGRAPH_LENGTH, and continuation lines are
                // indented to startPosition.
                sb.append(formatTextParagraph("Description: " + parameterDescription.getDescription(), PARAGRAPH_LENGTH, startPosition));
        }

        String parameterTypeString = '\n' + startPosition + "Parameter type: ";
        sb.append(parameterTypeString);

        // Dispatches on the parameter type code: 5 Raw Byte Data, 3 entry, 4 Enumeration, 1 List,
        // 2 Record, 0 Unknown Data. The labels written here are the ones the output shows.
        switch(parameterDescription.getParameterType()){
        case 5:
            sb.append("Raw Byte Data");
            int length = ((ParameterBytesDescription) parameterDescription).getSize();
            if (length > 0) {
                sb.append('\n').append(startPosition).append("Length: ").append(length);
            }
            break;
        case 3:
            // For entries the label just appended is removed so the entry details follow directly.
            // The end index is length - 1 and exclusive, so every character of the label except
            // its final space is deleted.
            sb.delete(sb.length() - parameterTypeString.length(), sb.length() - 1);
            buildParameterEntry(sb, parameterDescription, startPosition);
            break;
        // Java takes default only when no case label matches, so placing it ahead of cases 4, 1, 2
        // and 0 does not stop those cases from being reached.
        default:
            sb.append("UNKNOWN");
            break;
        case 4:
            buildParameterEnumeration(sb, parameterDescription, startPosition);
            break;
        case 1: {
            sb.append("List\n").append(startPosition).append("List element: ");
            // A list has one item description, rendered one TAB deeper as the pattern shared by
            // every element.
            sb.append(buildParameter(((ParameterListDescription)parameterDescription).getParameterItem(), startPosition + TAB));
            break;
        }
        case 2: {
            sb.append("Record\n").append(startPosition).append("Record elements: ");
            // A record lists all of its item descriptions in order, each one TAB deeper, and
            // expects a non-null item array.
            ParameterDescription[] parameterItems = ((ParameterRecordDescription)
                    parameterDescription).getParameterItems();

            for (int i = 0; i < parameterItems.length; i++) {
                sb.append(buildParameter(parameterItems[i], startPosition + TAB));
            }
            break;
        }
        case 0: {
            sb.append("Unknown Data");
            break;
        }
        }

        // Dependencies are added for any parameter type, each on its own line one TAB deeper than
        // the "Dependencies:" heading.
        DependencyDescription[] dependencies = parameterDescription.getDependencyDescriptions();
        if (dependencies != null){
            sb.append('\n').append(startPosition).append("Dependencies:");
            for(int i = 0; i < dependencies.length; i++){
                sb.append('\n').append(startPosition).append(TAB).append(
                        buildDependency(dependencies[i], startPosition + TAB));
            }
        }

        return sb.toString();
    }

    /**
     * Keys that are int[] are ranges printed as "[low, high]", and their label is looked up by the
     * low bound alone. For example, key {1, 5} prints "[1, 5] - " plus the label for 1. Other keys
     * are printed as they are, next to their own label.
     */
    private static String listKeyLabelTable(Enumeration keys, ParameterEnumerationDescription enumerationDescription, String indent){
        StringBuilder sb = new StringBuilder();
        Object key = null;
        while(keys.hasMoreElements()){
            key = keys.nextElement();
            if(key instanceof int[]){
                int[] range = (int[])key;
                sb.append('\n').append(indent).append('[').append(range[0]).append(", ").append(range[1]).append("] - "). //$NON-NLS-1$
                append(enumerationDescription.getLabel(new Integer(range[0])));
            }else{
                sb.append('\n').append(indent).append(key).append(" - ").append(enumerationDescription.getLabel(key)); //$NON-NLS-1$
            }
        }
        return sb.toString();
    }


    /**
     * The sentence opening depends on the dependency type. Type 1 opens with "The parameter is
     * present if", type 2 with "The Size of this parameter is determined by", and any other value
     * with "The Type of this parameter is determined by". The rest takes one of three shapes: a
     * single direct entry, a single entry under operator type 8, or a full operator tree.
     */
    private static String buildDependency(DependencyDescription dependencyDescription, String indent){
        StringBuilder sb = new StringBuilder(60);

        int type = dependencyDescription.getDependencyType();
        StringBuilder firstLine = new StringBuilder(40);
        if (type == 1) {
            firstLine.append("The parameter is present if");
        } else {
            firstLine.append("The ");
            if( type == 2 )
                firstLine.append("Size");
            else
                firstLine.append("Type");

            firstLine.append(" of this parameter is determined by");
        }
        // isEntry is tested first, so the logic description is dereferenced only when there is no
        // direct entry. Reversing the order would make isNegativeOperationWithSingleEntry run on
        // parameters that have only an entry.
        if (isEntry(dependencyDescription)){
            sb.append(formatTextParagraph(firstLine.toString() + " " + buildDependencyEntry(dependencyDescription.getDependencyEntryDescription(), indent, false, false, dependencyDescription.getDependencyType()),
                        PARAGRAPH_LENGTH, indent));

        } else if ( isNegativeOperationWithSingleEntry( dependencyDescription )) {
            // One entry under operator 8 reads as a single sentence. Passing isNegative true
            // produces wording like "is not set to 3" for presence dependencies.
            sb.append(formatTextParagraph(firstLine.toString() + " " + buildDependencyEntry(dependencyDescription.getDependencyLogicDescription().getDependencyEntryDescriptions()[0], indent,
                        false, true, dependencyDescription.getDependencyType()),
                        PARAGRAPH_LENGTH, indent));
        } else {
            // Anything else becomes a heading ending in ':' followed by bulleted entries and
            // nested operations from buildDependencyOperator.
            sb.append( firstLine ).append( ':' );
            sb.append( buildDependencyOperator(dependencyDescription.getDependencyLogicDescription(), indent, false, dependencyDescription.getDependencyType() ));
        }

        return sb.toString();
    }

    /**
     * True only for operator type 8 with exactly one entry. A null entry array or any other count
     * sends buildDependency to the operator tree.
     */
    private static boolean isNegativeOperationWithSingleEntry( DependencyDescription dependencyDescription ) {
        DependencyOperationDescription dependencyOperationDescription = dependencyDescription.getDependencyLogicDescription();
        DependencyEntryDescription[] dependencyEntryDescriptions = dependencyOperationDescription.getDependencyEntryDescriptions();

        return (dependencyOperationDescription.getOperatorType() == 8)
                 && dependencyEntryDescriptions != null
                 && dependencyEntryDescriptions.length == 1;
    }


    /**
     * Recursively renders one operator node: its entries come first, then its nested operations
     * one TAB deeper. The negation flag is passed down the tree, so two nested type-8 nodes
     * cancel: false becomes true at the first and false again at the second.
     */
    private static String buildDependencyOperator(DependencyOperationDescription dependencyOperationDescription,
                       String indent,
                       boolean negative,
                       int dependencyType){

        StringBuilder sb = new StringBuilder();
        String operator = null;
        boolean isNegative = negative;

        // Type 8 flips the negation and falls through to use "And". Type 2 is a plain "And", and
        // type 4 is "Or".
        switch(dependencyOperationDescription.getOperatorType()){
        case 8:
            isNegative = !isNegative;
            //$FALL-THROUGH$
        case 2:
            operator = "And";
            break;
        case 4:
            operator = "Or";
            break;
        default:
            break;
        }

        // Entries are bulleted lines with the operator word on its own line between them. The word
        // is also added after the last entry when nested operations follow, linking the entries to
        // the first nested block.
        DependencyEntryDescription[] dependencyEntryDescriptions = dependencyOperationDescription.getDependencyEntryDescriptions();
        DependencyOperationDescription[] dependencyOperationDescriptions = dependencyOperationDescription.getDependencyLogicDescriptions();
        // print all parameters dependencies
        for(int i = 0; dependencyEntryDescriptions != null && i < dependencyEntryDescriptions.length; i++){
            sb.append( buildDependencyEntry(dependencyEntryDescriptions[i], indent, true, isNegative, dependencyType ) );
            if( i != dependencyEntryDescriptions.length - 1
                    || (dependencyOperationDescriptions != null && dependencyOperationDescriptions.length > 0) )
                sb.append('\n').append(indent).append(operator);
        }

        // print all operations dependencies
        if(dependencyOperationDescriptions != null && dependencyOperationDescriptions.length > 0){
            // Between nested operations the word is added after the indent with no newline of its
            // own. The next block's first bulleted entry begins with the newline that
            // buildDependencyEntry adds.
            for(int i = 0; i < dependencyOperationDescriptions.length; i++){
                sb.append(buildDependencyOperator(dependencyOperationDescriptions[i], indent + TAB, isNegative, dependencyType));
                if(i != dependencyOperationDescriptions.length - 1){
                    sb.append(indent).append(operator);
                }
            }
        }

        return sb.toString();
    }

    private static boolean isEntry(DependencyDescription dependencyDescription){
        return dependencyDescription.getDependencyEntryDescription() != null;
    }

    /**
     * Builds "the value of [bits of] \"name\"". Only dependency type 1 adds "is [not] set to
     * value", so size and type dependencies read, for example, "determined by the value of
     * \"Length\". ". With addBullet the result is bulleted, wrapped and put on a new indented
     * line; without it the caller does the wrapping.
     */
    private static String buildDependencyEntry(DependencyEntryDescription entryDescription,
                    String indent,
                    boolean addBullet,
                    boolean isNegative,
                    int dependencyType){
        StringBuilder sb = new StringBuilder(40);
        if( addBullet ) {
            sb.append( DEPENDENCY_BULLET_1 );
        }
        sb.append("the value of ");
        // Bit positions are zero-based and become ordinals by adding one. {0} gives "the 1st bit
        // of", and {2, 4} gives "the 3rd through 5th(inclusive) bits of". Positions after the
        // second are not shown.
        int[] bitPositions = entryDescription.getBitsPositions();
        if( bitPositions != null && bitPositions.length > 0 ) {
            if( bitPositions.length == 1 ) {
                sb.append("the ").append( position( bitPositions[ 0 ] + 1 ) ).append(" bit of ");
            } else {
                sb.append("the ").append( position( bitPositions[ 0 ] + 1 ) ).append(" through ");
                sb.append(position(bitPositions[ 1 ] + 1)).append("(inclusive) bits of ");
            }
        }

        // A missing name is printed without quotes as "[No Name Found]" so it does not look like a
        // real parameter name.
        String parameterName = entryDescription.getName();
        sb.append( parameterName == null ? "[No Name Found]" : "\"" + parameterName + "\"" );

       if (dependencyType == 1) {
           sb.append(" is ");
            if( isNegative )
                sb.append("not ");
            sb.append("set to ").append( entryDescription.getValue() );
        }

        sb.append(". ");

        if( addBullet )
            return '\n' + indent + formatTextParagraph( sb.toString(), PARAGRAPH_LENGTH, indent );

        return sb.toString();
    }

    /**
     * Ordinal suffix for bit positions: 1, 2 and 3 get "st", "nd" and "rd", and every other value
     * gets "th", for example 4 gives "4th".
     */
    private static String position(int i) {
        switch(i) {
            case 1:
                return "1st";
            case 2:
                return "2nd";
            case 3:
                return "3rd";
            default:
                return Integer.toString(i) + "th";
        }
    }

    /**
     * Wraps text into chunks of about lineLength characters joined by "\r\n" plus indent. Null or
     * empty text returns null, so appendIfNotNull drops the line. Embedded line breaks are first
     * collapsed into single spaces by removeNewLines.
     */
    public static String formatTextParagraph(String text, int lineLength, String indent){
        if (text == null || text.length() == 0){
            return null;
        }
        // we do not break the text if next index is whitespace, dot or opening bracket
        char[] delimiters = {' ', '.', '('};
        StringBuilder textBuffer = new StringBuilder(text);
        removeNewLines(textBuffer);
        StringBuilder sb = new StringBuilder();

        // Number of extra characters taken beyond lineLength for the current line, recomputed only
        // when a cut falls inside a word.
        int cutPoint = -1;

        // Each pass moves up to lineLength characters from textBuffer into sb, so the loop ends
        // once textBuffer is empty.
        while (textBuffer.length() > 0) {
            sb.append(textBuffer.substring(0, Math.min(lineLength, textBuffer.length())));
            textBuffer.delete(0, lineLength);

            // The cut counts as mid-word only if neither the last character taken nor the next one
            // is a space, a period or an opening parenthesis. Any of those three makes the plain
            // cut acceptable.
            if (textBuffer.length() > 0 && !matchChar(sb.charAt(sb.length() - 1), delimiters)
                    && !matchChar(textBuffer.charAt(0), delimiters)) {
                // With 10 or fewer characters left, the whole rest joins this line. For example,
                // 55 characters at width 50 with a word across position 50 stay on one line.
                if (textBuffer.length() <= PARAGRAPH_MAX_EXTRA) {
                    cutPoint = textBuffer.length();
                } else {
                    // Otherwise the line extends up to the first delimiter anywhere in the
                    // remaining text, however far away, or by exactly PARAGRAPH_MAX_EXTRA
                    // characters if there is none.
                    cutPoint = nearestIndexOf(textBuffer, delimiters);
                    if (cutPoint == -1) {
                        // no delimiter found, so cut after the maximum extra length
                        cutPoint = PARAGRAPH_MAX_EXTRA;
                    }
                }
                sb.append(textBuffer.substring(0, cutPoint));
                textBuffer.delete(0, cutPoint);
            }
            // Trims both builders so lines neither end nor begin with spaces. Trimming sb also
            // removes trailing spaces from the line just completed before a separator is added.
            trim(sb);
            trim(textBuffer);
            // A line break is added only when more than one character remains. A lone leftover
            // character, such as a final period, is appended to the current line on the next pass
            // with no separator.
            if (textBuffer.length() != 1 && textBuffer.length() > 0) {
                sb.append("\r\n").append(indent);
            }
        }
        return sb.toString();
    }

    /**
     * Replaces each line break and the whitespace after it with one space. For example, "a\r\n
     * b" becomes "a b": the '\r' is removed, then the following '\n' and spaces, and a single
     * space is inserted.
     */
    private static void removeNewLines(StringBuilder sb) {
        int pos = -1;

        char[] whitespaces = {' ', '\t', '\n', '\r'};
        char[] newlines = {'\n', '\r'};

        // Ends because each pass deletes at least one line-break character and inserts only a
        // space, which this search does not match.
        while ((pos = nearestIndexOf(sb, newlines)) != -1) {
            sb.deleteCharAt(pos);
            while (sb.length() > pos && matchChar(sb.charAt(pos), whitespaces)) {
                sb.deleteCharAt(pos);
            }
            sb.insert(pos, ' ');
        }
    }

    /**
     * Strips spaces, tabs and '\n' from both ends in place. '\r' is not in the set.
     */
    private static void trim(StringBuilder sb) {
        char[] delimiters = {' ', '\t', '\n'};
        while (sb.length() > 0 && matchChar(sb.charAt(0), delimiters)) {
            sb.delete(0, 1);
        }
        while (sb.length() > 0 && matchChar(sb.charAt(sb.length() - 1), delimiters)) {
            sb.delete(sb.length() - 1, sb.length());
        }
    }


    /**
     * Linear membership test over a small character set.
     */
    private static boolean matchChar(char testedChar, char[] matches) {
        for (int i = 0; i < matches.length; i++) {
            if (testedChar == matches[i]) {
                return true;
            }

        }
        return false;
    }

    /**
     * Returns the smallest first-occurrence index among the given characters, or -1 if none occur.
     * Characters that are absent count as Integer.MAX_VALUE so they never win. For "ab(c d" with
     * {' ', '.', '('}, the positions are 4, MAX and 2, so the result is 2.
     */
    private static int nearestIndexOf(StringBuilder sb, char[] matches) {
        int[] positions = new int[matches.length];
        for (int i = 0; i< matches.length; i++) {
            int temp = sb.indexOf(String.valueOf(matches[i]));
            if (temp == -1) {
                temp = Integer.MAX_VALUE;
            }
            positions[i] = temp;
        }

        int min = min(positions);
        if (min != Integer.MAX_VALUE) {
            return min;
        }
        return -1;
    }

    /**
     * Returns Integer.MAX_VALUE for an empty array, which nearestIndexOf then treats as "not
     * found".
     */
    private static int min(int[] vals) {
        int min = Integer.MAX_VALUE;

        for (int i = 0; i < vals.length; i++) {
            if (min > vals[i]) {
                min = vals[i];
            }
        }
        return min;
    }

    /**
     * Writes the transaction ID and command name, each padded to midIndent, then the decoded
     * payload at frontIdent spaces. The frame is decoded by ZCLFrameParser before rendering, and a
     * ValidationException from rendering is rethrown as ZigBeeException.
     */
    public static String buildFramePayloadString(ZCLMetaDataService zclMetaDataService, CommandDescription cmd, ZCLFrame frame, int midIndent, int frontIdent) throws ZigBeeException{
        StringBuilder sb= new StringBuilder(90);

        // Pad widths subtract the label lengths from midIndent. If a label is longer than
        // midIndent, generateIndent receives a negative count and adds no spaces.
        sb.append("Transaction ID").append(": ").append(generateIndent(midIndent - "Transaction ID ".length())).
                append(Integer.toString(frame.getTransactionId()));
        sb.append('\n').append(generateIndent(frontIdent)).append("Command name").append(": ").
                append(generateIndent(midIndent - "Command name".length() - 2)).
                append(cmd.getName());

        ParameterDescription[] params = cmd.getParameterDescriptions();
        if((params != null) && (params.length > 0)) {
            sb.append('\n').append(generateIndent(frontIdent)).append("Payload").append(':');
        }
        // The frame is parsed even when the command has no parameters. In that case the payload
        // string is not appended at all when params is null, and is empty when params is empty.
        Object[] values = ZCLFrameParser.parseZCLFrame(zclMetaDataService, cmd, frame);

        String paramz;
        try {
            paramz = buildParametersString(values, params, generateIndent(frontIdent));
        } catch (ValidationException e) {
            throw new ZigBeeException(e);
        }

        if(params != null) {
            sb.append(paramz);
        }
        return sb.toString();
    }


    /**
     * Returns a string of indent spaces. Zero or a negative count gives an empty string, because
     * the loop does not run.
     */
    private static String generateIndent(int indent) {
        StringBuilder sBuffer = new StringBuilder();
        for (int i = 0; i < indent; i++) {
            sBuffer.append(' ');
        }
        return sBuffer.toString();
    }

    /**
     * Prints the key, lets PCommandsUtils.printSpaces fill the gap to keyColumnSize, and prints
     * "N/A" in place of a null value.
     */
    public static void printKeyValuePair(PrintStream writer, String key, String value, int keyColumnSize, boolean newLine) {
        writer.print(key);
        PCommandsUtils.printSpaces(writer, keyColumnSize, key.length());
        writer.print((value == null ? "N/A" : value) + (newLine ? "\n" : ""));
    }


    /**
     * Walks the descriptions in order, with v indexing the decoded values. Parameters that
     * ZCLFrameParser.isParameterPresent reports as absent have no decoded value and do not advance
     * v. Each scalar value is stored in dependencyValues before later parameters are checked. An
     * empty or null description array returns "" with no trailing newline.
     */
    private static String buildParametersString(Object[] values, ParameterDescription[] pds, String ident)
            throws ValidationException, ZigBeeException{

        StringBuilder sb = new StringBuilder();
        if((pds == null) || (pds.length == 0)) {
            return sb.toString();
        }
        int v = 0;

        for(int i = 0; i < pds.length; i++){
            if (ZCLFrameParser.isParameterPresent(pds[i], dependencyValues)) {
                // An optional parameter past the end of the decoded values ends the listing. For
                // example, with three descriptions, the second absent and two values, i = 0 uses
                // value 0, i = 1 is skipped, and i = 2 uses value 1.
                if (pds[i].isOptional() && (v >= values.length)) {
                    // No more payload is available
                    break;
                }
                // Raw Byte Data and Unknown Data values are cast to byte[] and printed as hex.
                // Entry and default values print as hex when they are byte[], otherwise through
                // toString.
                int parType = pds[i].getParameterType();
                switch(parType){
                case 5:{
                    dependencyValues.put(pds[i], values[v]);
                    sb.append('\n')
                            .append(ident)
                            .append("parameter name : ")
                            .append(pds[i].getName())
                            .append(" with value = ");
                        sb.append(ByteUtils.bytesToHexString((byte[])values[v]));

                    break;
                }
                case 0:{
                    dependencyValues.put(pds[i], values[v]);
                    sb.append('\n')
                            .append(ident)
                            .append("parameter name : ")
                            .append(pds[i].getName())
                            .append(" with value = ");
                    sb.append(ByteUtils.bytesToHexString((byte[])values[v]));
                    break;
                }
                case 3:{
                    dependencyValues.put(pds[i], values[v]);
                    sb.append('\n');
                    if(values[v] instanceof byte[]) {
                        sb.append(ident)
                                .append("parameter name : ")
                                .append(pds[i].getName())
                                .append(" with value = ")
                                .append(ByteUtils.bytesToHexString((byte[]) values[v]));
                    } else {
                        sb.append(ident)
                                .append("parameter name : ")
                                .append(pds[i].getName())
                                .append(" with value = ")
                                .append(values[v].toString());
                    }
                    break;
                }
                case 1:{
                    // List and record values are not stored in dependencyValues. Only their scalar
                    // members are stored, during the recursive call.
                    ParameterListDescription pld = (ParameterListDescription)pds[i];
                    sb.append('\n').append(ident).append("List : ");
                    Object[] value = (Object[])values[v];
                    // Repeats the single item description once per decoded element, so a list
                    // decoded into three values renders three items against three copies of the
                    // same description, FRONT_IDENT spaces deeper.
                    ParameterDescription[] pd = new ParameterDescription[value.length];
                    for(int j = 0; j < value.length; j++){
                        pd[j] = pld.getParameterItem();
                    }
                    sb.append(buildParametersString(value, pd, ident + generateIndent(FRONT_IDENT)));
                    break;
                }
                case 2:{
                    // A record's decoded value is an Object[] matched position by position against
                    // its item descriptions, with the same rules applied one level deeper.
                    ParameterRecordDescription prd = (ParameterRecordDescription)pds[i];
                    sb.append('\n')
                            .append(ident)
                            .append("List : ");
                    sb.append(buildParametersString((Object[]) values[v], prd.getParameterItems(), ident + generateIndent(FRONT_IDENT)));
                    break;
                }
                default:{
                    dependencyValues.put(pds[i], values[v]);
                    sb.append('\n');
                    if(values[v] instanceof byte[]){
                        sb.append(ident)
                                .append("parameter name : ")
                                .append(pds[i].getName())
                                .append(" with value = ")
                                .append(ByteUtils.bytesToHexString((byte[])values[v]));
                    }else{
                        sb.append(ident)
                                .append("parameter name : ")
                                .append(pds[i].getName())
                                .append(" with value = ")
                                .append(values[v].toString());
                    }
                    break;
                }
                }

                v++; // move on to the next parsed value

            }


        }

        // Every non-empty call ends with a newline, including recursive calls for lists and
        // records.
        sb.append('\n');

        return sb.toString();
    }

    /**
     * Returns a marker string for a null message. Otherwise it writes addressing, endpoints, and
     * profile and cluster IDs in unpadded hex (6 prints as 0x6), then the payload decoded with the
     * given command description. The frame must be a ZCLFrame, or the cast throws
     * ClassCastException.
     */
    public static String buildCommandString(ZCLMetaDataService zclMetaDataService, CommandDescription cmd, ZigBeeMessage message, boolean isRequest) throws ZigBeeException {
        if (message == null) {
            return ">>>>>>> message = null <<<<<<<<<";
        }
        StringBuilder sb= new StringBuilder(200);

        sb.append(isRequest ? "\n[Sending message]: " : "\n[Received message]: ");

        sb.append("\nDevice IEEE Address: ").append(ByteUtils.bytesToHexString(message.getIEEEAddress()));
        sb.append("\nDevice Network Address: ").append(ByteUtils.bytesToHexString(message.getNetworkAddress()));
        sb.append("\nTransmission mode: ").append(ZigBeeUtils.getTransmissionModeString(message.getTransmissionMode()));
        sb.append("\nTarget Endpoint: ").append(message.getDestinationEndpoint());
        sb.append("\nSource Endpoint: ").append(message.getSourceEndpoint());
        // Integer.toHexString adds no leading zeros and uses lowercase digits, unlike Util.hexInt
        // used elsewhere.
        sb.append("\nProfile Id: 0x").append(Integer.toHexString(message.getProfileId()));
        sb.append("\nCluster Id: 0x").append(Integer.toHexString(message.getClusterId()));

        appendIfNotNull(sb, "Command name: ", cmd.getName());
        ParameterDescription[] params = cmd.getParameterDescriptions();
        if((params != null) && (params.length > 0)) {
            sb.append("\nPayload:");
        }
        // The payload is rendered at FRONT_IDENT spaces, and the "Payload:" heading appears only
        // when the command declares at least one parameter.
        Object[] values = ZCLFrameParser.parseZCLFrame(zclMetaDataService, cmd, (ZCLFrame) message.getFrame());

        String paramz;
        try {
            paramz = buildParametersString(values, params, generateIndent(FRONT_IDENT));
        } catch (ValidationException e) {
            throw new ZigBeeException(e);
        }

        if(params != null) {
            sb.append(paramz);
        }
        return sb.toString();
    }

    /**
     * Generic form for any Frame, with no metadata: connection PID, transaction ID, and the raw
     * frame bytes in hex.
     */
    public static String buildBasicMessageString(String pid, Frame frame) {
        final StringBuilder sb = new StringBuilder(40);

        sb.append("\nConnection PID: ").append(pid);

        appendIfNotNull(sb, "Transaction id: ", Integer.toString(frame.getTransactionId()));
        appendIfNotNull(sb, "Frame data: ", ByteUtils.bytesToHexString(frame.getFrameData()));

        return sb.toString();
    }
    
    /**
     * Device table numbered from 1, with no newline after the last row. Numbers 1 to 9 get one
     * trailing space and larger numbers none, so "1 " and "10" fill the same two characters before
     * the eight-space gap.
     */
    public static String buildDevicesString(ZigBeeDevice[] devices) {
        StringBuilder sb = new StringBuilder(200);
        sb.append("Device#" + "   " +
                "Network address" + "          " +
                "IEEE address" + "                                    \n" +
                "-----------------------------------------------------------------------------------\n");        
        for (int i = 0; i < devices.length; i++) {
            sb.append(i + 1 + (i + 1 > 9 ? "" : " "));
            sb.append("        ").append(buildDeviceString(devices[i]));
            if (i != devices.length - 1) {
                sb.append('\n');
            }
        }
        return sb.toString();
    }
    
    /**
     * Network address padded to 25 characters, then the IEEE address. A longer network-address
     * string is not cut.
     */
    public static String buildDeviceString(ZigBeeDevice device) {
        StringBuilder sb = new StringBuilder();
        sb.append(ByteUtils.bytesToHexString(device.getNetworkAddress()));
        while (sb.length() < 25) {
            sb.append(' ');
        }
        sb.append(ByteUtils.bytesToHexString(device.getIEEEAddress()));
        return sb.toString();
    }

    /**
     * Lists every profile ID known to the metadata service. Each ID must resolve to a description,
     * because buildProfileEntryString reads it without a null check.
     */
    public static String buildProfilesString(ZCLMetaDataService zclMD) {
        int[] iPIDs = zclMD.getAllProfileIds();
        StringBuilder sb = new StringBuilder(200);

        sb.append("Profile#   ID          Name                      \n-------------------------------------------------\n");
        
        for (int i = 0; i < iPIDs.length; i++) {
            sb.append(i + 1 + (i + 1 > 9 ? "" : " "));
            sb.append("         ").append(buildProfileEntryString(zclMD.getProfileDescription(iPIDs[i])));
            
            if (i != iPIDs.length - 1) {
                sb.append('\n');
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Hex ID padded to 12 characters, then the profile name.
     */
    public static String buildProfileEntryString(ProfileDescription profile) {
        StringBuilder sb = new StringBuilder();
        sb.append(Util.hexInt(profile.getIdentifier(), 6));
        while (sb.length() < 12) {
            sb.append(' ');
        }
        sb.append(profile.getName());
        
        return sb.toString();
    }
    
    /**
     * Same 12-character ID column as buildProfileEntryString, applied to a cluster description.
     */
    public static String buildClusterEntryString(ClusterDescription cd) {
        StringBuilder sb = new StringBuilder();
        sb.append(Util.hexInt(cd.getIdentifier(), 6));
        while (sb.length() < 12) {
            sb.append(' ');
        }
        sb.append(cd.getName());
        
        return sb.toString();
    }
    
    /**
     * deviceID is only the number shown after "#". The rest comes from the device's node
     * descriptor and active endpoints, each resolved through its simple descriptor and profile
     * metadata.
     */
    public static String buildDetailedDeviceString(int deviceID, ZigBeeDevice device, ZCLMetaDataService zclMD) {
        StringBuilder sb = new StringBuilder(100);

        sb.append("\nZigBee Device #").append(deviceID);
        sb.append("\n\tNetwork Address: ").append(ByteUtils.bytesToHexString(device.getNetworkAddress()));
        sb.append("\n\tIEEE Address: ").append(ByteUtils.bytesToHexString(device.getIEEEAddress()));
        
        // Without a cached node descriptor the logical type line prints UNKNOWN with a hint to
        // refresh it.
        final NodeDescriptor nd = device.getNodeDescriptor();
        sb.append("\n\tLogical Type: ").append(nd != null ? ZigBeeUtils.getDeviceTypeString(nd.getLogicalType()) : "UNKNOWN (refresh node descriptor)");
        
        int[] ep = device.getActiveEndpoints();
        
        // Endpoints that have no simple descriptor are skipped without notice. Those whose profile
        // gives no device name show the hex device ID followed by "(No metadata)".
        if (ep != null) {
            List<String> devices = new ArrayList<String>();
            for (int i = 0; i < ep.length; i++) {
                final SimpleDescriptor simpleDescriptor = device.getSimpleDescriptor(ep[i]);
                if (simpleDescriptor != null) {
                    int profileID = simpleDescriptor.getApplicationProfileId();
                    final ProfileDescription profileDescription = zclMD.getProfileDescription(profileID);
                    String deviceName = null;
                    if (profileDescription != null) {
                        deviceName = Util.getDeviceName(profileDescription, simpleDescriptor);
                    }
                    if (deviceName != null) {
                        devices.add(deviceName);
                    } else {
                        devices.add(Util.hexInt(simpleDescriptor.getApplicationDeviceId(), 6) + "(No metadata)");
                    }
                }
            }
            // The heading is added only when at least one name was collected. Names go on separate
            // lines, with ", " after each one except the last.
            if (!devices.isEmpty()) {
                sb.append("\n\tApplication Device: ");
            }
            for (int i = 0; i < devices.size(); i++) {
                sb.append("\n\t\t").append(devices.get(i));
                if (i != devices.size() - 1) {
                    sb.append(", ");
                }
            }
        }
        
        return sb.toString();
    }

    /**
     * @param cc the connection object
     * @return "controller id" at "comm port"
     */
    public static String buildSimpleConnectionInfo(CoordinatorConnection cc) {
        // Missing "controller.id" or "commPort" values appear as the text "null" through string
        // concatenation.
        Dictionary props = cc.getConnectionProperties();
        
        if (props == null) {
            return "Missing properties!";
        }
        
        return props.get("controller.id") + " at " + props.get("commPort");
    }
    
    /**
     * Writes the device name, then server and client cluster sections with three tabs of indent. A
     * comma follows every cluster except the last, and each cluster line ends with a newline. A
     * section is left out when its ID array is null or empty.
     */
    public static String buildDeviceDescriptionString(DeviceDescription deviceDescription, ZCLMetaDataService zclMetaDataService) {
        final StringBuilder sb = new StringBuilder(40);
        
        sb.append("\n\tDevice Name: ").append(deviceDescription.getName());
        
        final int[] serverClusterIDs = deviceDescription.getServerClusterIds();
        final int[] clientClusterIDs = deviceDescription.getClientClusterIds();
        ClusterDescription clusterDescription = null;

        // A cluster without a description, or with an unnamed description, is shown as "Missing
        // cluster name" next to its hex ID.
        if (serverClusterIDs != null && serverClusterIDs.length > 0) {
            sb.append("\n\tServer Clusters: \n");
            for (int i = 0; i < serverClusterIDs.length; i++) {
                clusterDescription = zclMetaDataService.getGeneralClusterDescription(serverClusterIDs[i], Integer.MAX_VALUE);
                String name = null;
                if (clusterDescription != null) {
                    name = clusterDescription.getName();
                }
                if (name == null) {
                    name = "Missing cluster name";
                }
                sb.append("\t\t\t" + Util.hexInt(serverClusterIDs[i], 6) + " (" + name + ")");
                if (i != serverClusterIDs.length - 1) {
                    sb.append(',');
                }
                sb.append('\n');
            }
        }        
        
        if (clientClusterIDs != null && clientClusterIDs.length > 0) {
            sb.append("\n\tClient Clusters: \n");
            for (int i = 0; i < clientClusterIDs.length; i++) {
                clusterDescription = zclMetaDataService.getGeneralClusterDescription(clientClusterIDs[i], Integer.MAX_VALUE);
                String name = null;
                if (clusterDescription != null) {
                    name = clusterDescription.getName();
                }
                if (name == null) {
                    name = "Missing cluster name";
                }
                sb.append("\t\t\t").append(Util.hexInt(clientClusterIDs[i], 6)).append(" (").append(name).append(')');
                if (i != clientClusterIDs.length - 1) {
                    sb.append(',');
                }
                sb.append('\n');
            }            
        }
        
        return sb.toString();
    }

    /**
     * One tab-indented line per node descriptor field, with booleans and numbers printed as plain
     * values. The descriptor must be non-null.
     */
    public static String buildNodeDescriptorString(NodeDescriptor nd) {
        StringBuilder sb = new StringBuilder(600).append("\nNode Descriptor: ");
        
        sb.append("\n");
        sb.append("\tLogical Type: ").append(ZigBeeUtils.getDeviceTypeString(nd.getLogicalType())).append("\n");
        sb.append("\tIs Mains Powered: ").append(nd.isMainsPower()).append("\n");
        sb.append("\tFrequency Band: ").append(nd.getFrequencyBand()).append("\n");
        sb.append("\tisReceiverOnWhenIdle: ").append(nd.isReceiverOnWhenIdle()).append("\n");
        sb.append("\tIs security capable: ").append(nd.isSecurityCapable()).append("\n");
        sb.append("\tIs full function device: ").append(nd.isFullFunctionDevice()).append("\n");
        sb.append("\tIs alternate coordinator: ").append(nd.isAlternatePANCoordinator()).append("\n");
        sb.append("\tManufacturer Code: ").append(nd.getManufacturerCode()).append("\n");
        sb.append("\tGet Max Buffer Size: ").append(nd.getMaxBufferSize()).append("\n");
        sb.append("\tGet Max Incoming transfer: ").append(nd.getMaxIncomingTransferSize()).append("\n");
        sb.append("\tGet Max Outgoing transfer: ").append(nd.getMaxOutgoingTransferSize()).append("\n");
    
        sb.append("\tIs extended active EP list available: ").append(nd.isExtendedActiveEndpointListAvailable()).append("\n");
        sb.append("\tIs extended simple descriptor list available: ").append(nd.isExtendedSimpleDescriptorListAvailable()).append("\n");
        sb.append("\tIs complex descriptor available: ").append(nd.isComplexDescriptorAvailable()).append("\n");
        sb.append("\tIs user descriptor available: ").append(nd.isUserDescriptorAvailable()).append("\n");
        
        return sb.toString();
    }

    /**
     * One tab-indented line per power descriptor field. The power source and its level are printed
     * as the descriptor returns them.
     */
    public static String buildPowerDescriptorString(PowerDescriptor pd) {
        
        StringBuilder sb = new StringBuilder(200).append("\nPower Descriptor: ");
        sb.append("\n");
        sb.append("\tMains power available: ").append(pd.isConstantMainsPowerAvailable()).append("\n");
        sb.append("\tRechargeable battery available: ").append(pd.isRechargableBatteryAvailable()).append("\n");
        sb.append("\tDisposable battery available: ").append(pd.isDisposableBatteryAvailable()).append("\n");
        sb.append("\tCurrent Power Source: ").append(pd.getCurrentPowerSource()).append("\n");
        sb.append("\tCurrent Power Source Level: ").append(pd.getCurrentPowerSourceLevel()).append("\n");
        
        return sb.toString();
    }

    /**
     * Renders each active endpoint through buildSimpleDescriptorString. The failure message has no
     * newline of its own, and the next descriptor's text begins with one.
     */
    public static String buildDetailedEndpointsString(ZigBeeDevice device, int[] activeEP, ZCLMetaDataService zclMD) {
        final StringBuilder sb = new StringBuilder(100).append("Active Endpoints on the device (Detailed): \n");

        for (int i = 0; i < activeEP.length; i++) {
            SimpleDescriptor sd = device.getSimpleDescriptor(activeEP[i]);
            
            if (sd == null) {
                sb.append("Endpoint ").append(activeEP[i]).append(": failed to get simple descriptor.");
                continue;
            }

            sb.append(buildSimpleDescriptorString(sd, zclMD));
            
        }
        
        return sb.toString();
    }
    
    /**
     * Passes the zero-based array index as the device number, so the first device is labelled #0.
     */
    public static String buildDetailedDevicesString(ZigBeeDevice[] devices, ZCLMetaDataService zclMD) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < devices.length; i++) {
            sb.append(buildDetailedDeviceString(i, devices[i], zclMD)).append('\n');
        }
        return sb.toString();
    }
    
    /**
     * For every entry from the given list takes every NeighborTableEntry in it,
     * indexes it and builds a string representation of it.
     * 
     * @param neighborArrays the list of NeighborTableEntry[]
     * @return the string representing all neighbor table entries in the list sequentially
     */
    public static String buildNeighborTableString(List neighborArrays) {
        // Flattens a list of NeighborTableEntry arrays, skipping null arrays. k keeps counting
        // across arrays, so arrays of two and three entries give entries #1 to #5.
        final StringBuilder sb = new StringBuilder();
        NeighborTableEntry[] entries;
        int k = 1;
        
        for (int i = 0; i < neighborArrays.size(); i++) {
            entries = (NeighborTableEntry[]) neighborArrays.get(i);
            if (entries != null) {
                for (int j = 0; j < entries.length; j++) {
                    sb.append(buildNeighborEntryString(k++, entries[j])).append('\n');
                }
            }

        }
        return sb.toString();
    }
    
    /**
     * Maps the entry's numeric codes to words. Codes outside each listed set print "UNKNOWN" in
     * capitals, while a code explicitly meaning unknown prints the lowercase form.
     */
    public static String buildNeighborEntryString(int idx, NeighborTableEntry ne) {
        StringBuilder sb = new StringBuilder(200);
        String tmp = null;
        
        sb.append("\nNeighbor table entry #").append(idx);
        sb.append("\n\tExtended PAN ID: ").append(ByteUtils.bytesToHexString(ne.getExtendedPanId()));
        sb.append("\n\tIEEE Address: ").append(ByteUtils.bytesToHexString(ne.getIEEEAddress()));
        sb.append("\n\tNetwork Address: ").append(ByteUtils.bytesToHexString(ne.getNetworkAddress()));
        
        switch (ne.getDeviceType()) {
        case 0:
            tmp = "Coordinator";
            break;
        case 1:
            tmp = "Router";
            break;
        case 2:
            tmp = "End Device";
            break;
        default:
            tmp = "UNKNOWN";
        }
        sb.append("\n\tDevice logical type: ").append(tmp);
        
        // Value 2 prints "unknown" and unlisted values print "UNKNOWN". The output therefore
        // distinguishes a device that reports unknown from an unrecognised code.
        switch (ne.getRxOnWhenIdle()) {
        case 0:
            tmp = "false";
            break;
        case 1:
            tmp = "true";
            break;
        case 2:
            tmp = "unknown";
            break;
        default:
            tmp = "UNKNOWN";
        }
        sb.append("\n\tReceiver On When Idle: ").append(tmp);
        
        switch (ne.getRelationship()) {
        case 0:
            tmp = "Parent";
            break;
        case 1:
            tmp = "Child";
            break;
        case 2:
            tmp = "Sibling";
            break;
        case 3:
            tmp = "Unknown";
            break;
        case 4:
            tmp = "Previous Child";
            break;
        default:
            tmp = "UNKNOWN";
        }
        sb.append("\n\tRelationship: ").append(tmp);
        
        switch (ne.getPermitJoining()) {
        case 0:
            tmp = "no";
            break;
        case 1:
            tmp = "yes";
            break;
        case 2:
            tmp = "unknown";
            break;
        default:
            tmp = "UNKNOWN";
        }
        sb.append("\n\tAllows joining: ").append(tmp);

        sb.append("\n\tDepth: ").append(Integer.toString(ne.getDepth()));
        sb.append("\n\tLQI: ").append(Integer.toString(ne.getLQI()));
        
        return sb.toString();
    }

    /**
     * Profile line with name fallback, plus optional device and cluster lists chosen by the flags.
     * The helpers return null for empty lists, so their labels are left out.
     */
    public static String buildProfileString(ProfileDescription profileDescription, ZCLMetaDataService zclMD, boolean showDevices, boolean showClusters) {
        final StringBuilder sb = new StringBuilder();
        String name = profileDescription.getName();
        if (name == null) {
            name = "Missing profile name";
        }
        
        appendIfNotNull(sb, " \t Profile Id: ", Util.hexInt(profileDescription.getIdentifier(), 6) + " (" + name + ")");
        if (showDevices) {
            appendIfNotNull(sb, " \t Defined devices: ", buildDeviceDescriptionsInfoString(profileDescription));
        }
        if (showClusters) {
            appendIfNotNull(sb, " \t Used clusters: ", buildClustersInfoString(profileDescription.getClusterIds(), zclMD));
        }
        return sb.append('\n').toString();
    }
    
    /**
     * Each device ID is resolved through the profile and must give a non-null description. Entries
     * are separated by ",\n\t\t"; a null or empty ID list returns null.
     */
    private static String buildDeviceDescriptionsInfoString(ProfileDescription profileDescription) {
        final int[] deviceIds = profileDescription.getDeviceIds();
        if (null == deviceIds
                || 0 == deviceIds.length) {
            return null;
        }
        StringBuilder devicesInfo = new StringBuilder();
        devicesInfo.append("\n\t\t");
        int lastIndex = deviceIds.length - 1;

        for (int i = 0; i <= lastIndex; i++) {
            devicesInfo.append(buildDeviceDescriptionInfoString(profileDescription.getDeviceDescription(deviceIds[i])));
            if (i != lastIndex) {
                devicesInfo.append(",\n\t\t");
            }
        }
        
        return devicesInfo.toString();
    }
    
    /**
     * Hex device ID, then the name in parentheses, or "No Metadata" when the description has no
     * name.
     */
    public static String buildDeviceDescriptionInfoString(DeviceDescription deviceDescription) {
        final StringBuilder deviceInfo = new StringBuilder();
        deviceInfo.append(Util.hexInt(deviceDescription.getIdentifier(), 6));

        String clusterName = deviceDescription.getName();
        if (clusterName == null) {
            clusterName = "No Metadata";
        }

        deviceInfo.append(" (").append(clusterName).append(')');
        return deviceInfo.toString();
    }
    
    /**
     * Server section first, then client. Each part lists attributes, received commands and scene
     * table extensions, and a part is left out when its helper returns null for a missing section
     * or an empty list.
     */
    public static String buildClusterDescriptionString(ClusterDescription cd) {
        final StringBuilder sb = new StringBuilder();
        String name = cd.getName();
        
        if (name == null) {
            name = "Missing cluster name";
        }
        
        appendIfNotNull(sb, " \t Cluster Id: ", Util.hexInt(cd.getIdentifier(), 6) + " (" + name + ")");
        appendIfNotNull(sb, " \t Server Attributes: ", buildShortAttributesString(cd.getServerSectionDescription()));//attributes
        appendIfNotNull(sb, " \t Server Received Commands: ", buildShortCommandsString(cd.getServerSectionDescription(), true));
        appendIfNotNull(sb, " \t Server Scene Table Extensions: ", buildSceneTableExtensionsString(cd.getServerSectionDescription()));

        appendIfNotNull(sb, " \t Client Attributes: ", buildShortAttributesString(cd.getClientSectionDescription()));//attributes
        appendIfNotNull(sb, " \t Client Received Commands: ", buildShortCommandsString(cd.getClientSectionDescription(), true));
        appendIfNotNull(sb, " \t Client Scene Table Extensions: ", buildSceneTableExtensionsString(cd.getClientSectionDescription()));
        
        return sb.append('\n').toString();
    }

    /**
     * One tab-indented revision per line. A null or empty array gives a single message instead.
     */
    public static String buildClusterRevisionString(int[] revisions){
        final StringBuilder sb = new StringBuilder();

        if (revisions == null || revisions.length == 0) {
            sb.append("No available cluster revisions!");
        } else {
            for (int i = 0; i < revisions.length; i++) {
                sb.append('\t');
                sb.append(revisions[i]);
                sb.append('\n');
            }
        }

        return sb.toString();
    }

    /**
     * Each extension ID is shown by the name of the matching attribute in the same section, or as
     * hex when there is no attribute description. It returns null for a null section or no
     * extensions.
     */
    private static String buildSceneTableExtensionsString(ClusterSectionDescription clusterSectionDescription){
        if (clusterSectionDescription == null) {
            return null;
        }
        int[] sceneTableExtensions = clusterSectionDescription.getSceneTableExtensions();
        if (sceneTableExtensions == null || sceneTableExtensions.length == 0) {
            return null;
        }

        final StringBuilder sb = new StringBuilder();
        for (int i= 0; i < sceneTableExtensions.length; i++) {
            sb.append("\n\t\t");
            AttributeDescription ad = clusterSectionDescription.getAttributeDescription(sceneTableExtensions[i]);
            String name;
            if (ad == null) {
                name = Util.hexInt(sceneTableExtensions[i], 6);
            } else {
                name = ad.getName();
            }
            sb.append(name);
        }

        return sb.toString();
    }

    /**
     * Returns null for a null description. The identifier after the name is printed in decimal,
     * while the data type code is shown in hex next to its name.
     */
    public static String buildAttributeDescriptionString(AttributeDescription attributeDescription){
        if (attributeDescription == null) {
            return null;
        }

        String indent = "\t";
        final StringBuilder sb = new StringBuilder();

        appendIfNotNull(sb, indent + "Attribute: ",  attributeDescription.getName() + " (" + attributeDescription.getIdentifier() + ")");
        appendIfNotNull(sb, indent,  attributeDescription.getDescription() == null ? null : formatTextParagraph("Description: " + attributeDescription.getDescription(), PARAGRAPH_LENGTH, indent));
        appendIfNotNull(sb, indent + "Data type: ",  DataTypes.typeToString(attributeDescription.getType()) + " (" + Util.hexInt(attributeDescription.getType(), 4) + ")");

        final StringBuilder sbAccess = new StringBuilder();
        final int adAccessInt = attributeDescription.getAccess();
        // Access bits 1, 2 and 4 map to R, W and E, so an access value of 3 prints "RW". A value
        // of 0 gives an empty, non-null string, so the "Access: " label still appears with nothing
        // after it.
        if ((adAccessInt & 1) != 0) {
            sbAccess.append('R');
        }
        if ((adAccessInt & 2) != 0) {
            sbAccess.append('W');
        }
        if ((adAccessInt & 4) != 0) {
            sbAccess.append('E');
        }
        appendIfNotNull(sb, indent + "Access: ", sbAccess.toString());

        appendIfNotNull(sb, indent + "Is optional: ", Boolean.toString(attributeDescription.isOptional()));
        // A default value is shown only when it is non-null and its text is non-empty.
        Object attributeDefaultValue = attributeDescription.getDefault();
        appendIfNotNull(sb, indent + "Default value: ",  attributeDefaultValue != null && attributeDefaultValue.toString().length() > 0 ? attributeDefaultValue.toString() : null);

        return sb.append('\n').toString();
    }

    /**
     * Command name with hex ID, optional wrapped description, optional flag, and parameters one
     * TAB deeper. A null parameter array drops the Parameters label, while an empty array still
     * prints it.
     */
    public static String buildCommandDescriptionString(CommandDescription commandDescription){
        final StringBuilder sb = new StringBuilder();
        String indent = "\t";

        appendIfNotNull(sb, indent + "Command: ",  commandDescription.getName() + " (" + Util.hexInt(commandDescription.getIdentifier(), 4) + ")");
        appendIfNotNull(sb, indent,  commandDescription.getDescription() == null ? null : formatTextParagraph("Description: " + commandDescription.getDescription(), PARAGRAPH_LENGTH, indent));
        appendIfNotNull(sb, indent + "Is optional: ", Boolean.toString(commandDescription.isOptional()));
        // The public buildParametersString renders metadata only. It does not touch
        // dependencyValues, unlike the private overload used for decoded frames.
        appendIfNotNull(sb, indent + "Parameters: ", buildParametersString(commandDescription.getParameterDescriptions(), indent + TAB));
        
        return sb.append('\n').toString();
    }
    
    /**
     * Constructs a string representation of the subscription data 
     * suitable for writting to a stream.
     * 
     * @param idToHandler subscription ids mapped to their event handlers
     * @param handlerToRegistration event handlers mapped to their service registrations
     * @return the subscription data formatted for writting
     */
    public static String buildSubscriptions(Map idToHandler, Map handlerToRegistration) {
        // Returns a fixed message when there are no subscriptions. Otherwise each subscription
        // gets a separator row, its ID, its first topic's short name and its filter, with any
        // further topics on their own lines below.
        StringBuilder sb = new StringBuilder();
        if (idToHandler.isEmpty()) {
            return "No subscriptions";
        }
        sb.append("#" + 
                  "   " + 
                  "Topics" + 
                  "              " + 
                  "Filter" + 
                  "                        " + 
        "\n");
        
        // Sorts a copy of the IDs with IntegerComparator so the original map is left unchanged.
        List keys = new ArrayList(idToHandler.keySet());
        Collections.sort(keys, new IntegerComparator());
        for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
            sb.append("----------------------------------------------------------\n");
            Object next = iterator.next();
            ZigBeeEventHandler eventHandler = (ZigBeeEventHandler) idToHandler.get(next);
            
            
            sb.append(Util.ensureLength(next.toString(), 5));
            // Every handler must have a registration in the second map, or getReference is called
            // on null. "event.topics" and "event.filter" are the OSGi Event Admin property names
            // for a handler's topics and filter.
            ServiceReference sRef = ((ServiceRegistration) handlerToRegistration.get(eventHandler)).getReference();
            String[] topics = (String[]) sRef.getProperty("event.topics");
            String filter = (String) sRef.getProperty("event.filter");
    
            // Assumes at least one topic. The first topic shares the row with the ID and filter,
            // and the loop below lists the rest.
            String topic = Util.getTopicShortName(topics[0]);
            
            sb.append(Util.ensureLength(topic, 19));
            
            if (filter != null) {
                sb.append(Util.ensureLength(filter, 30));
            } else {
                
                sb.append(Util.ensureLength("", 30));
            }
                        
            // Extra topics start at index 1 and are indented five spaces, the width passed for the
            // ID column.
            for (int i = 1; i < topics.length; i++) {
                sb.append("\n     ");
                topic = Util.getTopicShortName(topics[i]);
                
                sb.append(Util.ensureLength(topic, 19));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Prints one listener key per line in the map's iteration order, or a fixed message when there
     * are none.
     */
    public static String buildRSSIListeners(Map<Integer, RSSIListener> listeners) {
        if (listeners.isEmpty()) {
            return "No RSSI listeners.";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("RSSI Listener indexes\n");
        Iterator<Integer> i = listeners.keySet().iterator();
        while (i.hasNext()) {
            sb.append(i.next()).append('\n');
        }
        return sb.toString();
    }

    /**
     * Plain report for one RSSI reading: listener index, both addresses in hex, and the raw RSSI
     * value.
     */
    public static String buildRSSIReport(byte[] nwkAddress, byte[] ieeeAddress, int rssi,
            int index) {
        StringBuilder sb = new StringBuilder();
        sb.append("RSSI Listener index: ");
        sb.append(index);
        sb.append("\nnetwork address: ");
        sb.append(ByteUtils.bytesToHexString(nwkAddress));
        sb.append("\nieee address: ");
        sb.append(ByteUtils.bytesToHexString(ieeeAddress));
        sb.append("\nRSSI: ");
        sb.append(rssi);
        return sb.toString();
    }

}
