package com.zalnoren.mbs.impl.services.zigbee.metadata.provider;

import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterSectionDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ParameterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ParameterEntryDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ParameterListDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ParameterRecordDescription;
import com.zalnoren.util.io.PDataStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * Inernal implementation of CommandDescription
 */
public class CommandDescriptionImpl extends ZCLExternalizable implements CommandDescription {

    /** Used to indicate that this command has the sam final state as Default response command */
    static final int DEFAULT_RESPONSE_RESULT = -2;

    /** Used to indicate that this command has no generated commands */
    static final int NONE_RESPONSE_RESULT = -3;

    /** The command id */
    private int id;

    /** The command name */
    private String name;

    /** Is the command optional */
    private boolean isOptional;

    /**
     * A flag that shows if the command must be removed from a child cluster or not if false - the command is from current
     * cluster
     */
    private boolean isRemoved;

    /** The description */
    private String description;

    /** The list of all parameters */
    private ParameterDescriptionImpl[] parameters;

    /** The array of ids of all possible generated commands */
    private int[] generatedCommandIDs;

    /**
     * The section this command belongs to; its role decides which side's commands are generated.
     */
    final private ClusterSectionDescriptionImpl clusterSection;

    /**
     * Reads the fields from the db at dbPath; the lookup code treats an IllegalArgumentException
     * from here as a missing entry.
     */
    CommandDescriptionImpl(String[] dbPath, ClusterSectionDescriptionImpl clusterSection) throws IOException {
        super(dbPath);
        this.clusterSection = clusterSection;
    }

    /**
     * Constructs the command description
     * 
     * @param id
     *            the command id
     * @param name
     *            the name of the command
     * @param isOptional
     *            flag if command is optional
     */
    CommandDescriptionImpl(int id, String name, boolean isOptional, ClusterSectionDescriptionImpl clusterSection) {
        this.id = id;
        this.name = name;
        this.isOptional = isOptional;
        this.clusterSection = clusterSection;
    }

    /**
     * Constructs the description of a command that is removed from this cluster
     * 
     * @param id
     *            the command id
     */
    CommandDescriptionImpl(int id, ClusterSectionDescriptionImpl clusterSection) {
        // A removal marker: it has no name, so it only hides the inherited command with this id.
        this.id = id;
        this.isRemoved = true;
        this.clusterSection = clusterSection;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription#getIdentifier()
     */
    public int getIdentifier() {
        return id;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription#getName()
     */
    public String getName() {
        return name;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription#isOptional()
     */
    public boolean isOptional() {
        return isOptional;
    }

    /**
     * Detrmines if command must be removed in this cluster or not
     * 
     * @return true if command must be removed, false otherwice
     */
    boolean isRemoved() {
        return isRemoved;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription#getDescription()
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the command description
     * 
     * @param description
     *            the description
     */
    void setDescription(String description) {
        this.description = description;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription#getParameterDescriptions()
     */
    public ParameterDescription[] getParameterDescriptions() {
        return parameters;
    }

    /**
     * Sets the command parameter descriptions
     * 
     * @param parameters
     *            the command parameters.
     */
    void setParameterDescriptions(ParameterDescriptionImpl[] parameters) {
        this.parameters = parameters;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription#getGeneratedCommandDescription()
     */
    public CommandDescription[] getGeneratedCommandDescription() {
        // Returns null when no generated ids were set. Each slot matches the id at the same index.
        CommandDescription[] generatedCommands = null;
        if (generatedCommandIDs != null) {
            generatedCommands = new CommandDescription[generatedCommandIDs.length];
            ClusterSectionDescription genSection;
            // Generated commands are received by the opposite section of the same cluster.
            if (clusterSection.isServer()) {
                genSection = clusterSection.getCluster().getClientSectionDescription();
            } else {
                genSection = clusterSection.getCluster().getServerSectionDescription();
            }
            for (int i = 0; i < generatedCommandIDs.length; i++) {
                int generatedCommandId = generatedCommandIDs[i];
                // The -2 marker resolves to command 0xB, received by the client section of the
                // cluster returned for arguments (-1, 0, true); failures here become unchecked
                // exceptions.
                if (generatedCommandId == DEFAULT_RESPONSE_RESULT) {
                    try {
                        // final value of this command is the other default response
                        ClusterDescriptionImpl generalCmdsDescription = ZCLMetaDataManager
                                .get().getPublicClusterDescription(-1, 0, true);
                        generatedCommands[i] = generalCmdsDescription.getClientSectionDescription()
                                .getReceivedCommandDescription(0xB);

                    } catch (Exception ex) {
                        throw new RuntimeException("Can't get default response command.", ex);
                    }
                } else if (generatedCommandId == NONE_RESPONSE_RESULT) {
                    // means that there will be no response at all
                    generatedCommands[i] = CommandDescription.NONE;
                } else {
                    // Unknown ids give a null slot, not an exception.
                    generatedCommands[i] = genSection.getReceivedCommandDescription(generatedCommandId);
                }
            }
        }
        return generatedCommands;
    }

    /**
     * Sets the ids of all possible commands that will be generated as result of this command.
     * <code>DEFAULT_RESPONSE_RESULT</code> indicates that it should return Default Response. For more information see
     * {@link CommandDescription#getGeneratedCommandDescription()}
     * 
     * @param commandIDs
     *            in the command description
     */
    void setGeneratedCommandIDs(int[] commandIDs) {
        this.generatedCommandIDs = commandIDs;
    }

    /**
     * Searches by the parameter name in the parameters of this command and their children
     * 
     * @param parName
     *            the parameter name
     * @return the parameter description
     */
    ParameterDescription findParameterDescription(String parName) {
        return findParameterDescription(parName, parameters);
    }

    /**
     * Searches by the parameter name in the given parameters
     * 
     * @param parName
     *            the parameter name
     * @param parameters
     *            the parameters to search in
     * @return the parameter description
     */
    private ParameterDescription findParameterDescription(String parName, ParameterDescription[] parameters) {
        // Depth-first search; the first match in declaration order wins, and a parent is checked
        // before its children.
        if (parameters != null) {
            for (int i = 0; i < parameters.length; i++) {
                if (parameters[i].getName().equals(parName)) {
                    return parameters[i];
                } else {
                    // Check children parameters
                    int parType = parameters[i].getParameterType();
                    ParameterDescription parameter = null;
                    switch (parType) {
                        // Type 1 casts to a list with a single item, type 2 to a record with
                        // several items, and types 3 and 4 to an entry with child entries.
                        case 1:
                            ParameterDescription parItem = ((ParameterListDescription) parameters[i]).getParameterItem();
                            parameter = findParameterDescription(parName, new ParameterDescription[] { parItem });
                            break;
                        case 2:
                            parameter = findParameterDescription(parName,
                                    ((ParameterRecordDescription) parameters[i]).getParameterItems());
                            break;
                        case 3:
                        case 4:
                            parameter = findParameterDescription(parName,
                                    (ParameterDescription[]) ((ParameterEntryDescription) parameters[i])
                                            .getChildEntries());
                            break;
                    }
                    if (parameter != null) {
                        return parameter;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The field order must match writeObject. A parameter count of zero restores parameters as
     * null.
     */
    public void readObject(InputStream is) throws Exception {
        id = PDataStream.readInt(is);
        name = PDataStream.readString(is);
        isOptional = PDataStream.readBoolean(is);
        isRemoved = PDataStream.readBoolean(is);
        generatedCommandIDs = ZCLUtils.readIntArray(is);
        description = PDataStream.readString(is);

        int parSize = PDataStream.readInt(is);
        if (parSize != 0) {
            parameters = new ParameterDescriptionImpl[parSize];
            for (int i = 0; i < parameters.length; i++) {
                parameters[i] = ZCLUtils.readParameter(this, is);
            }
        } else {
            parameters = null;
        }
    }

    public void writeObject(OutputStream os) throws Exception {
        PDataStream.writeInt(id, os);
        PDataStream.writeString(name, os);
        PDataStream.writeBoolean(isOptional, os);
        PDataStream.writeBoolean(isRemoved, os);
        ZCLUtils.writeIntArray(generatedCommandIDs, os);
        PDataStream.writeString(description, os);

        // Null and empty parameter arrays are both written as a count of 0 and both read back as
        // null.
        if (parameters == null) {
            PDataStream.writeInt(0, os);
        } else {
            PDataStream.writeInt(parameters.length, os);
            for (int i = 0; i < parameters.length; i++) {
                // The type is written before each parameter, so readParameter can pick the class
                // when reading.
                PDataStream.writeInt(parameters[i].getParameterType(), os);
                parameters[i].writeObject(os);
            }
        }
    }
}
